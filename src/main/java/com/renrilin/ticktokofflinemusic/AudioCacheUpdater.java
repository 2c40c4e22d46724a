package com.renrilin.ticktokofflinemusic;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.renrilin.ticktokofflinemusic.CacheItem.Status;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;

/**
 * SET_DOWNLOADED: records KEY as downloaded to PATH in the cache file AUDIO_CACHE_FILENAME, which
 * is no longer the active one: in its map in AudioCacheService's collection when there is one,
 * else in the file's content, then writes the file. Answers SAVED, ERROR, or CANCELLED when the
 * service was destroyed before the update. The answer carries the request's extras.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super(AudioCacheUpdater.class.getSimpleName());
    }

    private volatile boolean cancelled;

    @Override
    public void onCreate() {
        super.onCreate();
        // Started with startForegroundService. The channel is registered by AudioCacheService.
        startForeground(R.id.audio_cache_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download).build());
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.renrilin.ticktokofflinemusic.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.renrilin.ticktokofflinemusic.extra.KEY");
        File file = getFileStreamPath(filename);
        String action = "com.renrilin.ticktokofflinemusic.AudioCacheUpdater.broadcast.ERROR";
        if (cancelled) {
            action = "com.renrilin.ticktokofflinemusic.AudioCacheUpdater.broadcast.CANCELLED";
        } else {
            try {
                AudioCacheMap map = AudioCacheService.getCache(filename);
                if (map == null) {
                    map = file.exists() ? AudioCacheMap.read(file) : new AudioCacheMap(null);
                }
                map.setPath(key, intent.getStringExtra("com.renrilin.ticktokofflinemusic.extra.PATH"));
                map.setSaved(key, true);
                map.setStatus(key, Status.DOWNLOADED);
                map.write(file);
                action = "com.renrilin.ticktokofflinemusic.AudioCacheUpdater.broadcast.SAVED";
            } catch (IOException | JSONException e) {
                e.printStackTrace();
            }
        }
        Intent localIntent = new Intent(action);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);
    }
}

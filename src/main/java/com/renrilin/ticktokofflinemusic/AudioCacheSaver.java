package com.renrilin.ticktokofflinemusic;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map AudioCacheService published under FILENAME to that file in the app's private
 * files and answers SAVED, ERROR, or CANCELLED when the service was destroyed before the write.
 * The answer carries the request's extras.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super(AudioCacheSaver.class.getSimpleName());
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
        String filename = intent.getStringExtra("com.renrilin.ticktokofflinemusic.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCache(filename);
        String action = "com.renrilin.ticktokofflinemusic.AudioCacheSaver.broadcast.ERROR";
        if (cancelled) {
            action = "com.renrilin.ticktokofflinemusic.AudioCacheSaver.broadcast.CANCELLED";
        } else if (map != null) {
            try {
                map.write(getFileStreamPath(filename));
                action = "com.renrilin.ticktokofflinemusic.AudioCacheSaver.broadcast.SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent localIntent = new Intent(action);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);
    }
}

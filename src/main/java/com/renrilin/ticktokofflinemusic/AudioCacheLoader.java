package com.renrilin.ticktokofflinemusic;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads the cache file FILENAME from the app's private files in the background, hands the map to
 * AudioCacheService.putCache and answers LOADED, FILE_NOT_FOUND, ERROR, or CANCELLED when the
 * service was destroyed during the load. The answer carries the request's extras.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super(AudioCacheLoader.class.getSimpleName());
    }

    private volatile boolean cancelled;

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.renrilin.ticktokofflinemusic.extra.FILENAME");
        String action;
        try {
            AudioCacheMap map = AudioCacheMap.read(getFileStreamPath(filename));
            if (cancelled) {
                action = "com.renrilin.ticktokofflinemusic.AudioCacheLoader.broadcast.CANCELLED";
            } else {
                AudioCacheService.putCache(filename, map);
                action = "com.renrilin.ticktokofflinemusic.AudioCacheLoader.broadcast.LOADED";
            }
        } catch (FileNotFoundException e) {
            action = "com.renrilin.ticktokofflinemusic.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        } catch (IOException | JSONException e) {
            action = "com.renrilin.ticktokofflinemusic.AudioCacheLoader.broadcast.ERROR";
        }
        Intent localIntent = new Intent(action);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);
    }
}

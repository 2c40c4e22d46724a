package com.renrilin.ticktokofflinemusic;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.renrilin.ticktokofflinemusic.CacheItem.Status;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements CacheManager by delegating item queries and updates to cacheMap, with neutral
 * fallbacks once onDestroy has cleared it.
 */
public class AudioCacheService
        extends Service
        implements CacheManager {

    /**
     * Millisecond time of the last map change, set by status changes and by completed loads and
     * merges; hasPendingChanges compares it with lastSaveTime.
     */
    private long lastChangeTime;
    /**
     * Set only when the saver reports SAVED for the file in savingFilename, so a cancelled or
     * failed save leaves the changes pending.
     */
    private long lastSaveTime;
    /**
     * A cache file whose load waits for the save in flight; each saver reply for that save starts
     * it and clears it, and loading or adopting that file also clears it.
     */
    private String pendingFilename = "";
    /**
     * Name of the cache file cacheMap belongs to; empty until setActiveCache or setCurrentCache
     * assigns one. It is sent with each download and cancel so that replies can be matched to it.
     */
    private String currentFilename = "";
    /**
     * File of the plain load in flight; loader replies for other files are mostly ignored, and
     * loadCache skips a new request for this same file.
     */
    private String loadingFilename;
    /**
     * File of the save in flight; saver replies for other names are ignored, and startSave skips a
     * second save of this name.
     */
    private String savingFilename;

    /**
     * Active map; replaced by setCurrentCache and mergeAndDelete, detached and set to null in
     * onDestroy.
     */
    AudioCacheMap cacheMap;
    LocalBroadcastManager broadcaster;

    /**
     * Field initializers run before this body, so mapListener is already set when the first map is
     * created; the status listener is attached later, in onCreate.
     */
    public AudioCacheService() {
        super();
        cacheMap = new AudioCacheMap(mapListener);
    }

    /*
     * Broadcasts status changes of cache items.
     * Data: file, status
     */
    private CacheEventListener mapStatusListener = new CacheEventListener() {
        @Override
        public void onStatusChanged(String uri, Status status) {
            // Any reported status change counts as an unsaved change, so hasPendingChanges stays
            // true until the next confirmed save.
            lastChangeTime = System.currentTimeMillis();

            // The status is sent as its enum name, so a receiver can rebuild it with
            // Status.valueOf.
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.renrilin.ticktokofflinemusic.AudioCache.broadcast.STATUS_CHANGE");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra("com.renrilin.ticktokofflinemusic.extra.STATUS", status.name());
            broadcastIntent.putExtra("com.renrilin.ticktokofflinemusic.extra.FILE", uri);
            broadcaster.sendBroadcast(broadcastIntent);

            // listener is an extra observer that gets each change after the broadcast, when one is
            // set.
            if (listener != null) {
                listener.onStatusChanged(uri, status);
            }
        }
    };

    // FileDownloader BroadcastReceiver
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // The cache file the download was started for; download and cancelDownload put
            // currentFilename in this extra.
            String onBehalfOf = intent.getStringExtra("com.renrilin.ticktokofflinemusic.extra.AUDIO_CACHE_FILENAME");
            // Decides whether a reply may touch cacheMap: a download for the active file is
            // applied even when its URI is unknown to cacheMap, and one for another file only when
            // the URI is also an item of cacheMap.
            boolean sameAsCurrent = onBehalfOf != null && onBehalfOf.equals(currentFilename);
            boolean isDownloading;

            // DOWNLOADING
            if("com.renrilin.ticktokofflinemusic.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra("com.renrilin.ticktokofflinemusic.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && (sameAsCurrent || cacheMap.hasItem(uri))) {
                    String path = intent.getStringExtra("com.renrilin.ticktokofflinemusic.extra.TO_PATH");
                    // Set the status, add to downloading set
                    cacheMap.setStatus(uri, Status.DOWNLOADING);
                    // Adding to the set is idempotent, so a URI already added by download stays a
                    // single entry; activeDownloads is not raised here.
                    addDownloading(uri);
                    sendDownloading(uri, path);
                }
            }

            // DOWNLOADED
            if("com.renrilin.ticktokofflinemusic.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String uri = intent.getStringExtra("com.renrilin.ticktokofflinemusic.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (sameAsCurrent || cacheMap.hasItem(uri)) {
                        String path = intent.getStringExtra("com.renrilin.ticktokofflinemusic.extra.TO_PATH");
                        // Set the status
                        cacheMap.setSaved(uri, true);
                        cacheMap.setStatus(uri, Status.DOWNLOADED);
                        // Check if we should run an autoplay intent
                        boolean autoplay = intent.getBooleanExtra("com.renrilin.ticktokofflinemusic.extra.AUTOPLAY", false);
                        if (autoplay) {
                            // The PendingIntent travels with the download; a cancelled one is
                            // skipped and the completion is still processed.
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.renrilin.ticktokofflinemusic.extra.AUTOPLAY_INTENT");
                            // Send it
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // Cannot autoplay
                                }
                            }
                        }
                        // Read before the set entry is removed below; a reply for the active file
                        // always counts as a tracked download.
                        isDownloading = sameAsCurrent || isDownloading(uri);

                        // Remove from the set
                        if (downloadingSet != null) {
                            downloadingSet.remove(uri);
                            // The set is dropped when it empties, which is why isDownloading
                            // checks for null.
                            if (downloadingSet.isEmpty()) downloadingSet = null;
                        }
                        // Send the broadcast
                        sendDownloaded(uri, path);
                        // Decrement active downloads and check if we've finished all downloads
                        if (isDownloading) {
                            // Worked example: two queued downloads raise the count to 2; the first
                            // reply leaves 1 and the notification stays, the second reaches 0,
                            // requests a save of pending changes, and stopForeground(true) removes
                            // the notification. The clamp keeps a reply for an uncounted download
                            // from driving the count below zero.
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                // Save if changed
                                saveIfChanged();
                                // Stop the service
                                stopForeground(true);
                            }
                        }
                    }
                    // Update the cache file the download was made for
                    if (!sameAsCurrent) {
                        String path = intent.getStringExtra("com.renrilin.ticktokofflinemusic.extra.TO_PATH");
                        startUpdater(onBehalfOf, uri, path, intent);
                    }
                }
            }

            // PROGRESS
            if("com.renrilin.ticktokofflinemusic.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri = intent.getStringExtra("com.renrilin.ticktokofflinemusic.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && (sameAsCurrent || cacheMap.hasItem(uri))) {
                    // Missing byte counts default to 0.
                    long progressBytes = intent.getLongExtra("com.renrilin.ticktokofflinemusic.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.renrilin.ticktokofflinemusic.extra.TOTAL_BYTES", 0);
                    String toPath = intent.getStringExtra("com.renrilin.ticktokofflinemusic.extra.TO_PATH");
                    String text = "";
                    if (toPath != null) {
                        // Only the last path segment is shown; for a/b/song.mp3 the text is
                        // song.mp3.
                        text = fileNameOf(toPath);
                    }
                    // The builder is shared, so the text and progress set here stay on it for
                    // later builds until they are overwritten.
                    Notification notification = getNotificationBuilder()
                            .setContentText(text)
                            .setProgress((int)totalBytes, (int)progressBytes, false)
                            .build();
                    // Uses the id given to startForeground, so this replaces the foreground
                    // notification instead of adding a second one.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }

            // CANCELLED
            if("com.renrilin.ticktokofflinemusic.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.renrilin.ticktokofflinemusic.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    // Set the status where the item is known; a tracked download releases its slot
                    // even after the active cache file switched.
                    if (sameAsCurrent || cacheMap.hasItem(uri)) {
                        cacheMap.setStatus(uri, Status.CANCELLED);
                    }

                    // No AudioCache broadcast is sent for a cancelled download here; the slot is
                    // released by the same rule as in DOWNLOADED.
                    isDownloading = sameAsCurrent || isDownloading(uri);

                    if (isDownloading) {
                        // Remove from the set
                        if (downloadingSet != null) {
                            downloadingSet.remove(uri);
                            if (downloadingSet.isEmpty()) downloadingSet = null;
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            // Save if changed
                            saveIfChanged();
                            // Stop the service
                            stopForeground(true);
                        }
                    }
                }
            }

            // ERROR
            if("com.renrilin.ticktokofflinemusic.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.renrilin.ticktokofflinemusic.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    // As for CANCELLED, the slot below is released even for an item of another map.
                    if (sameAsCurrent || cacheMap.hasItem(uri)) {
                        // Set the status
                        cacheMap.setStatus(uri, Status.ERROR);
                        // Send an Error
                        String errorMessage = intent.getStringExtra("com.renrilin.ticktokofflinemusic.extra.ERROR_MESSAGE");
                        // A non-empty message is broadcast with the URI as FILE. Otherwise
                        // sendError sends an empty FILE.
                        if (errorMessage != null && errorMessage.length() > 0) {
                            sendErrorMessage(uri, errorMessage);
                        } else {
                            sendError();
                        }
                    }

                    isDownloading = sameAsCurrent || isDownloading(uri);

                    if (isDownloading) {
                        // Remove from the set
                        if (downloadingSet != null) {
                            downloadingSet.remove(uri);
                            if (downloadingSet.isEmpty()) downloadingSet = null;
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            // Save if changed
                            saveIfChanged();
                            // Stop the service
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Starts AudioCacheUpdater as a foreground service to record a finished download in the cache
     * file named filename. All extras of the downloader's broadcast are copied first, so the
     * updater also receives AUTOPLAY and AUTOPLAY_INTENT; the three extras put afterwards
     * overwrite any copied value with the same key. Returns without starting anything if filename,
     * key or path is null or empty.
     */
    private void startUpdater(String filename, String key, String path, Intent sourceIntent) {
        if (filename == null || filename.isEmpty()) return;
        if (key == null || key.isEmpty()) return;
        if (path == null || path.isEmpty()) return;
        // Start the AudioCacheUpdater service
        Intent updaterIntent = new Intent("com.renrilin.ticktokofflinemusic.AudioCacheUpdater.action.SET_DOWNLOADED",null, getApplicationContext(), AudioCacheUpdater.class);
        if (sourceIntent != null) {
            updaterIntent.putExtras(sourceIntent.getExtras());
        }
        updaterIntent.putExtra("com.renrilin.ticktokofflinemusic.extra.AUDIO_CACHE_FILENAME", filename);
        updaterIntent.putExtra("com.renrilin.ticktokofflinemusic.extra.KEY", key);
        updaterIntent.putExtra("com.renrilin.ticktokofflinemusic.extra.PATH", path);
        ContextCompat.startForegroundService(this, updaterIntent);
    }

    // AudioCacheUpdater BroadcastReceiver
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // Updater replies are matched only by key against downloadingSet; they carry no check
            // against the active cache file.
            boolean isDownloading;

            // SAVED
            if("com.renrilin.ticktokofflinemusic.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.renrilin.ticktokofflinemusic.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.renrilin.ticktokofflinemusic.extra.PATH");
                    // Check if we should run an autoplay intent
                    boolean autoplay = intent.getBooleanExtra("com.renrilin.ticktokofflinemusic.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.renrilin.ticktokofflinemusic.extra.AUTOPLAY_INTENT");
                        // Send it
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // Cannot autoplay
                            }
                        }
                    }
                    // By the time the updater replies, the DOWNLOADED handler may already have
                    // removed this key, for example when the URI was also an item of cacheMap;
                    // then only the DOWNLOADED broadcast is sent and the count is left alone.
                    isDownloading = isDownloading(key);

                    if (isDownloading) {
                        // Remove from the set
                        if (downloadingSet != null) {
                            downloadingSet.remove(key);
                            if (downloadingSet.isEmpty()) downloadingSet = null;
                        }
                        // Send the broadcast
                        sendDownloaded(key, path);
                        // Decrement active downloads and check if we've finished all downloads
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            // Save if changed
                            saveIfChanged();
                            // Stop the service
                            stopForeground(true);
                        }
                    } else {
                        sendDownloaded(key, path);
                    }

                }
            }

            // CANCELLED
            if("com.renrilin.ticktokofflinemusic.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.renrilin.ticktokofflinemusic.extra.KEY");
                // A cancelled or failed update only releases its download slot; no status is set
                // and no broadcast is sent.
                if (key != null && key.length() > 0 && isDownloading(key)) {
                    // Remove from the set
                    if (downloadingSet != null) {
                        downloadingSet.remove(key);
                        if (downloadingSet.isEmpty()) downloadingSet = null;
                    }

                    --activeDownloads;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        // Save if changed
                        saveIfChanged();
                        // Stop the service
                        stopForeground(true);
                    }
                }
            }

            // ERROR
            if("com.renrilin.ticktokofflinemusic.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.renrilin.ticktokofflinemusic.extra.KEY");
                if (key != null && key.length() > 0 && isDownloading(key)) {
                    // Remove from the set
                    if (downloadingSet != null) {
                        downloadingSet.remove(key);
                        if (downloadingSet.isEmpty()) downloadingSet = null;
                    }

                    --activeDownloads;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        // Save if changed
                        saveIfChanged();
                        // Stop the service
                        stopForeground(true);
                    }
                }
            }
        }
    }

    // AUDIOCACHELOADER BroadcastReceiver
    /**
     * Extras: FILENAME, MERGE_AND_DELETE
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // LOADED
            if("com.renrilin.ticktokofflinemusic.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.renrilin.ticktokofflinemusic.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    // With MERGE_AND_DELETE, the loaded map absorbs the active one through
                    // mergeAndDelete; loadingFilename is neither consulted nor cleared on that
                    // path.
                    boolean mergeAndDelete = intent.getBooleanExtra("com.renrilin.ticktokofflinemusic.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        if (mergeAndDelete(filename)) {
                            // Stamped only when mergeAndDelete succeeded, so the merged map is
                            // written under currentFilename at the next saveIfChanged.
                            lastChangeTime = System.currentTimeMillis();
                            sendLoaded(filename);
                        }
                    } else {
                        // A plain load is applied only while it is still for the active file; a
                        // load for a file that is no longer active only clears loadingFilename.
                        if (filename.equals(currentFilename)) {
                            // When the load was started by loadCache, loadingFilename still names
                            // this file here, so if no map is registered, the fresh map
                            // setCurrentCache creates does not start a second load. Either way,
                            // the previously active map is merged into the map that becomes
                            // active.
                            setCurrentCache(filename, true);
                            if (filename.equals(pendingFilename)) pendingFilename = "";
                            // Marks the merged result as unsaved, so it is written back later.
                            lastChangeTime = System.currentTimeMillis();
                            sendLoaded(filename);
                            loadingFilename = "";
                        } else if (filename.equals(loadingFilename)) {
                            // Ends the load, so a later request for this file is not ignored.
                            loadingFilename = "";
                        }
                    }
                }
            }

            // FILE_NOT_FOUND
            if("com.renrilin.ticktokofflinemusic.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.renrilin.ticktokofflinemusic.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.renrilin.ticktokofflinemusic.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    // Records the missing file, so mergeCache will not ask to merge it again.
                    setNotFound(AudioCacheService.this, filename);
                } else {
                    // Send an Error
                    if (filename != null && filename.equals(loadingFilename)) {
                        sendError();
                        loadingFilename = "";
                    }
                }
            }

            // CANCELLED
            if("com.renrilin.ticktokofflinemusic.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.renrilin.ticktokofflinemusic.extra.FILENAME");
                // Cancellation is reported for merge and plain loads alike, but only when the name
                // matches the plain load in flight.
                if (filename != null && filename.equals(loadingFilename)) {
                    sendCancelled(filename);
                    loadingFilename = "";
                }
            }

            // ERROR
            if("com.renrilin.ticktokofflinemusic.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.renrilin.ticktokofflinemusic.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.renrilin.ticktokofflinemusic.extra.MERGE_AND_DELETE", false);
                // Errors of merge loads are dropped without a broadcast.
                if (!mergeAndDelete) {
                    // Send an Error
                    if (filename != null && filename.equals(loadingFilename)) {
                        sendError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    // AUDIOCACHESAVER BroadcastReceiver
    /**
     * Extras: FILENAME
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // SAVED
            if("com.renrilin.ticktokofflinemusic.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.renrilin.ticktokofflinemusic.extra.FILENAME");
                // Replies for any other file, including an earlier save that a later startSave
                // replaced, are ignored.
                if (filename != null && filename.equals(savingFilename)) {
                    // Example: a change at 1000 ms and this reply at 1200 ms make lastSaveTime the
                    // later value, so hasPendingChanges is false until the next change.
                    lastSaveTime = System.currentTimeMillis();
                    // Broadcast it
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.renrilin.ticktokofflinemusic.AudioCache.broadcast.SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.renrilin.ticktokofflinemusic.extra.FILENAME", filename);
                    broadcaster.sendBroadcast(broadcastIntent);
                    // Clearing the name lets startSave accept this file again.
                    savingFilename = "";

                    // The deferred load runs once the save has ended; loadCache clears
                    // pendingFilename when it starts, and the next line clears it even when
                    // loadCache skipped a load already in flight.
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadCache(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }

            // CANCELLED
            if("com.renrilin.ticktokofflinemusic.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.renrilin.ticktokofflinemusic.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // A cancelled save leaves lastSaveTime unchanged, so the changes stay pending.
                    sendCancelled(filename);
                    savingFilename = "";

                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadCache(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }

            // ERROR
            if("com.renrilin.ticktokofflinemusic.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.renrilin.ticktokofflinemusic.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // Send an Error
                    sendError();
                    savingFilename = "";

                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadCache(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * True only when the last change is strictly newer than the last confirmed save; both start at
     * 0, so a fresh service has no pending changes until a status changes or a load completes.
     */
    private boolean hasPendingChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Saves the active map under currentFilename; startSave ignores an empty name, a null map, or
     * a save of the same file already in flight.
     */
    private void saveIfChanged() {
        if (hasPendingChanges()) {
            startSave(currentFilename, cacheMap);
        }
    }

    /**
     * Folds the active map into the map registered under filename and makes that map active under
     * currentFilename. It then removes filename as a separate cache: its file in the app's private
     * files directory is deleted in the background, it is flagged as not found in preferences, and
     * it is dropped from the registry. Returns false, changing nothing, when filename is empty, is
     * the active file, or has no registered map. Example: with active file a and loaded file b,
     * the merged map ends up registered under a and b is deleted.
     */
    private boolean mergeAndDelete(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(currentFilename)) {
            AudioCacheMap map = getCache(filename);
            if (map != null) {
                // The map is wired to this service's listeners before it becomes active, so its
                // later changes are stamped and broadcast.
                map.mapListener = mapListener;
                map.statusListener = mapStatusListener;
                if (map != cacheMap && cacheMap != null) {
                    map.mergeFrom(cacheMap);
                }
                cacheMap = map;
                // Save the current map
                putCache(currentFilename, cacheMap);
                // getFileStreamPath resolves the bare name inside the app's private files
                // directory.
                File destinationFile = getFileStreamPath(filename);
                final String path = destinationFile.getAbsolutePath();
                if (destinationFile.exists()) {
                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public void onResult(boolean result) {
                            // The result of the deletion is ignored
                        }
                    });
                    task.execute(path);
                }

                // Save that this file was not found (usually means that the file has been deleted)
                setNotFound(this, filename);

                // Remove the map from the static collection
                removeCache(filename);

                return true;
            }
        }
        return false;
    }

    /**
     * Returns the text after the last slash, or after the last backslash when there is no slash,
     * and an empty string for null; for a/b/song.mp3 it returns song.mp3, and a name without
     * separators is returned whole.
     */
    private static String fileNameOf(String uri) {
        if (uri == null) return "";
        int ix = uri.lastIndexOf('/');
        if (ix < 0) ix = uri.lastIndexOf('\\');
        if (ix >= 0) {
            uri = uri.substring(ix + 1);
        }
        return uri;
    }

    /**
     * Static registry of maps by cache file name, shared by every instance and created on the
     * first put; ConcurrentHashMap rejects null keys and values, and putCache's checks keep both
     * out.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Registers map under uri, or removes the entry when map is null; an empty or null uri is
     * ignored.
     */
    public static void putCache(String uri, AudioCacheMap map) {
        if (uri == null || uri.length() <= 0) return;
        if (cacheMaps == null) {
            cacheMaps = new ConcurrentHashMap<>();
        }
        if (cacheMaps != null) {
            if (map != null) {
                cacheMaps.put(uri, map);
            } else {
                cacheMaps.remove(uri);
            }
        }
    }

    /**
     * Flags uri in the AudioCacheService preferences under notfound_ plus the name, for example
     * notfound_b for file b; mergeCache reads the same key. apply writes asynchronously.
     */
    private static void setNotFound(Context context, String uri) {
        if (uri != null && uri.length() > 0) {
            String name = "AudioCacheService";
            String key = "notfound_" + uri;
            SharedPreferences prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean(key, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Drops uri from the registry; does nothing before any map has been registered.
     */
    private void removeCache(String uri) {
        if (uri != null && uri.length() > 0) {
            if (cacheMaps != null) {
                cacheMaps.remove(uri);
            }
        }
    }

    /**
     * Returns null for an empty name, an empty registry, or a name that is not registered.
     */
    public static AudioCacheMap getCache(String uri) {
        if (uri != null && uri.length() > 0) {
            if (cacheMaps != null) {
                return cacheMaps.get(uri);
            }
        }
        return null;
    }

    /**
     * Starts the saver for filename after registering map under that name in the static registry,
     * since the intent carries only the name. A second request for the file already being saved
     * does nothing. A request for another file replaces savingFilename, so the reply to the
     * earlier save is then ignored.
     */
    private void startSave(String filename, AudioCacheMap map) {
        if (filename == null || filename.length() <= 0 || map == null || filename.equals(savingFilename)) return;

        Intent saverIntent = new Intent(this, AudioCacheSaver.class);
        // Put the current map to the collection
        putCache(filename, map);
        saverIntent.putExtra("com.renrilin.ticktokofflinemusic.extra.FILENAME", filename);
        savingFilename = filename;
        ContextCompat.startForegroundService(this, saverIntent);
    }

    /**
     * When no map is registered under uri, a fresh map becomes active and a load is started to
     * fill it. When one exists, it becomes active. Either way, with mergeLoadedAndActive the
     * previous active map is merged into it first.
     */
    private void setCurrentCache(String uri, boolean mergeLoadedAndActive) {
        AudioCacheMap map = getCache(uri);
        if (map == null) {
            map = new AudioCacheMap(mapListener);
            if (mergeLoadedAndActive && cacheMap != null) {
                map.mergeFrom(cacheMap);
            }
            cacheMap = map;
            cacheMap.statusListener = mapStatusListener;
            putCache(uri, cacheMap);

            // loadCache skips this when the same file is already loading, as it is during a LOADED
            // reply for that file.
            loadCache(uri);
        } else {
            // Both listeners are reattached, so the adopted map reports to this service.
            map.mapListener = mapListener;
            map.statusListener = mapStatusListener;
            if (mergeLoadedAndActive && cacheMap != null && map != cacheMap) {
                map.mergeFrom(cacheMap);
            }
            cacheMap = map;
        }

        // Set last, after cacheMap has been replaced, so both branches change the name and the map
        // together.
        currentFilename = uri;
    }

    /**
     * Starts AudioCacheLoader for uri with a plain start, not a foreground start, recording uri in
     * loadingFilename first. A request for the load already in flight is ignored. A request for
     * another file replaces loadingFilename, after which only a LOADED reply for the active file
     * is still applied to the earlier load.
     */
    final void loadCache(String uri) {
        if (uri == null || uri.length() <= 0 || uri.equals(loadingFilename)) return;

        Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
        loaderIntent.putExtra("com.renrilin.ticktokofflinemusic.extra.FILENAME", uri);
        loadingFilename = uri;
        startService(loaderIntent);

        if (uri.equals(pendingFilename)) {
            pendingFilename = "";
        }
    }

    /**
     * Saves the active map under filename, whatever file the map was loaded from.
     */
    private void saveCache(String filename) {
        startSave(filename, cacheMap);
    }

    /**
     * URIs with a download in flight, added by download and by DOWNLOADING replies; set back to
     * null whenever it empties.
     */
    private Set<String> downloadingSet;
    private void addDownloading(String uri) {
        if (downloadingSet == null) {
            downloadingSet = new android.support.v4.util.ArraySet<>();
        }
        downloadingSet.add(uri);
    }

    /**
     * False for a null uri or when no download is tracked.
     */
    final boolean isDownloading(String uri) {
        return downloadingSet != null && uri != null && downloadingSet.contains(uri);
    }

    private NotificationManager notificationManager;
    /**
     * Downloads started by download and not yet ended; each end reply decrements it, and it is
     * clamped at zero.
     */
    private int activeDownloads;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Built once and reused for every download and progress notification on the audio_cache
     * channel; the title is fixed, while the content text and progress are changed on the shared
     * builder.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new binder wrapping this service.
        return new ServiceBinder<>(this);
    }

    /**
     * Turns file deletions reported by an AudioCacheMap into DELETED or ERROR broadcasts; the
     * error text is the unable_to_delete_file string filled with the path.
     */
    private AudioCacheMap.MapListener mapListener = new AudioCacheMap.MapListener() {
        @Override
        public void onFileDeleted(String uri, String path, boolean success) {
            if (success) {
                sendDeleted(uri, path);
            } else {
                String errorMessage = getString(R.string.unable_to_delete_file, path);
                sendErrorMessage(uri, errorMessage);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // Sets static state used by other classes: the connectivity checker's context, and the
        // cache directory audio_cache under the app's files directory.
        broadcaster = LocalBroadcastManager.getInstance(this);
        ConnectionChecker.context = getApplicationContext();
        AudioCacheMap.cacheDirectory = new File(getFilesDir(), "audio_cache").getPath();

        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26; this one has low importance, is hidden on
        // the lock screen, and shows no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= 26) {
            // Register the notification channel
            CharSequence name = getString(R.string.audio_manager_notification_channel);
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel("audio_cache", name, importance);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            // Register the channel
            notificationManager.createNotificationChannel(channel);
        }

        // A null map or the shared emptyMap is replaced, so the status listener is not attached to
        // the shared instance.
        if (cacheMap == null || cacheMap == AudioCacheMap.emptyMap) {
            cacheMap = new AudioCacheMap(mapListener);
        }
        cacheMap.statusListener = mapStatusListener;

        // BroadcastReceivers
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.renrilin.ticktokofflinemusic.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.renrilin.ticktokofflinemusic.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.renrilin.ticktokofflinemusic.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.renrilin.ticktokofflinemusic.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.renrilin.ticktokofflinemusic.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcaster.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.renrilin.ticktokofflinemusic.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.renrilin.ticktokofflinemusic.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.renrilin.ticktokofflinemusic.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcaster.registerReceiver(saverReceiver, filter);
                // The save and load trackers are reset together with registering their receivers.
                savingFilename = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.renrilin.ticktokofflinemusic.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.renrilin.ticktokofflinemusic.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.renrilin.ticktokofflinemusic.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.renrilin.ticktokofflinemusic.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcaster.registerReceiver(loaderReceiver, filter);
                loadingFilename = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.renrilin.ticktokofflinemusic.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.renrilin.ticktokofflinemusic.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.renrilin.ticktokofflinemusic.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcaster.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START and SET_ITEM only start the service; every other recognised action calls its
        // method, and an unknown action does nothing.
        String action = intent.getAction();
        if (action.equals("com.renrilin.ticktokofflinemusic.AudioCache.action.START")) {

        } else if (action.equals("com.renrilin.ticktokofflinemusic.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.renrilin.ticktokofflinemusic.extra.FILENAME");
            // An empty FILENAME falls back to the active file; if both are empty, startSave does
            // nothing.
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.renrilin.ticktokofflinemusic.extra.ONLY_IF_CHANGED", false);
            // ONLY_IF_CHANGED makes the save depend on hasPendingChanges; without it, the save is
            // requested unconditionally.
            if (!onlyIfChanged || hasPendingChanges() ) {
                saveCache(filename);
            }
        } else if (action.equals("com.renrilin.ticktokofflinemusic.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.renrilin.ticktokofflinemusic.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            // With both names empty, loadCache returns without starting anything.
            loadCache(filename);
        } else if (action.equals("com.renrilin.ticktokofflinemusic.AudioCache.action.SET_ITEM")) {

        } else if (action.equals("com.renrilin.ticktokofflinemusic.AudioCache.action.DOWNLOAD")) {
            String from = intent.getStringExtra("com.renrilin.ticktokofflinemusic.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.renrilin.ticktokofflinemusic.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.renrilin.ticktokofflinemusic.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.renrilin.ticktokofflinemusic.extra.AUTOPLAY_INTENT");
            // Same as queueDownload, but with the caller's overwrite and autoplay settings; the
            // result is discarded here.
            download(from, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.renrilin.ticktokofflinemusic.AudioCache.action.DELETE")) {
            String from = intent.getStringExtra("com.renrilin.ticktokofflinemusic.extra.FROM_URI");
            deleteCache(from);
        }

        // The system is not asked to recreate the service after it is killed.
        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return true; // Enable the onRebind method
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcaster.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcaster.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcaster.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcaster.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Save if changed
        saveIfChanged();
        // saveIfChanged has just requested the save while the map is still attached;
        // savingFilename was reset above, so a save already in flight does not block it, and no
        // reply is received because the saver receiver is unregistered.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.mapListener = null;
        }
        // From here on, the public setters do nothing and the getters return empty values.
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Extra observer of status changes; mapStatusListener forwards to it when it is non-null.
     */
    private CacheEventListener listener;

    /**
     * Held so that onDestroy can unregister each receiver and onCreate can skip receivers already
     * registered.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Local broadcasts to the app: DOWNLOADING, DOWNLOADED and DELETED carry the source URI and
     * local path, ERROR carries FILE and optionally ERROR_MESSAGE, and CANCELLED and LOADED carry
     * FILENAME.
     */
    final void sendDownloading(String from, String to) {
        Intent intent = new Intent();
        intent.setAction("com.renrilin.ticktokofflinemusic.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.renrilin.ticktokofflinemusic.extra.FROM_URI", from);
        intent.putExtra("com.renrilin.ticktokofflinemusic.extra.TO_PATH", to);
        broadcaster.sendBroadcast(intent);
    }

    final void sendDownloaded(String from, String to) {
        Intent intent = new Intent();
        intent.setAction("com.renrilin.ticktokofflinemusic.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.renrilin.ticktokofflinemusic.extra.FROM_URI", from);
        intent.putExtra("com.renrilin.ticktokofflinemusic.extra.TO_PATH", to);
        broadcaster.sendBroadcast(intent);
    }

    final void sendDeleted(String from, String to) {
        Intent intent = new Intent();
        intent.setAction("com.renrilin.ticktokofflinemusic.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.renrilin.ticktokofflinemusic.extra.FROM_URI", from);
        intent.putExtra("com.renrilin.ticktokofflinemusic.extra.TO_PATH", to);
        broadcaster.sendBroadcast(intent);
    }

    final void sendErrorMessage(String filename, String message) {
        Intent intent = new Intent();
        intent.setAction("com.renrilin.ticktokofflinemusic.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.renrilin.ticktokofflinemusic.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.renrilin.ticktokofflinemusic.extra.FILE", filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Carries an empty FILE, for failures that name no item.
     */
    final void sendError() {
        Intent intent = new Intent();
        intent.setAction("com.renrilin.ticktokofflinemusic.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.renrilin.ticktokofflinemusic.extra.FILE", "");
        broadcaster.sendBroadcast(intent);
    }

    final void sendCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.renrilin.ticktokofflinemusic.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.renrilin.ticktokofflinemusic.extra.FILENAME", filename);
        broadcaster.sendBroadcast(intent);
    }

    final void sendLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.renrilin.ticktokofflinemusic.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.renrilin.ticktokofflinemusic.extra.FILENAME", filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Asks AudioCacheLoader to load path in merge mode, unless path is the active file or was
     * flagged by setNotFound; a LOADED reply in merge mode goes through mergeAndDelete. Nothing is
     * recorded in loadingFilename, so a merge load neither blocks nor replaces a plain load.
     */
    @Override
    public final void mergeCache(String path) {
        if (path.length() > 0) {

            // Check if that map is not registered in preferences as 'not found'
            boolean notFound = false;
            if (path.length() > 0) {
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
                if (prefs != null) {
                    notFound = prefs.getBoolean("notfound_" + path, false);
                }
            }
            if (!notFound && !path.equals(currentFilename)) {
                Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
                loaderIntent.putExtra("com.renrilin.ticktokofflinemusic.extra.FILENAME", path);
                loaderIntent.putExtra("com.renrilin.ticktokofflinemusic.extra.MERGE_AND_DELETE", true);
                startService(loaderIntent);
            }
        }
    }

    /**
     * Switches the active cache to path. When no file is current yet, the current map is merged
     * into path's map, so the items already in it are kept. Otherwise the current map is
     * registered and saved under its own name before switching without a merge. Example: with a
     * active and a call for b, a is saved, then b's registered map, or a fresh map that is loaded
     * from b, becomes active.
     */
    @Override
    public final void setActiveCache(String path) {
        if (path.length() > 0) {
            if (cacheMap != null) {
                // If the new cache is the same as the old cache, do nothing
                if (path.equals(currentFilename)) {
                    return;
                }
                // If current cache is not set, set it and merge with loaded cache
                if (currentFilename == null || currentFilename.length() <= 0) {
                    setCurrentCache(path, true);
                    return;
                }
                // Put the current cache
                putCache(currentFilename, cacheMap);
                // Make sure the current cache is saved
                saveCache(currentFilename);
            }
            setCurrentCache(path, false);
        }
    }

    /**
     * Plain download without overwrite or autoplay.
     */
    @Override
    public final boolean queueDownload(String from) {
        return download(from, false, false, null);
    }

    /**
     * A URI already in downloadingSet returns true without being counted again. Otherwise the
     * counter is raised and the service goes foreground only when the download is started, after
     * the cached and offline checks below. Returns false only when no download was started and
     * the item was not already cached.
     */
    public final boolean download(String from, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isDownloading(from)) {
            return true;
        }

        if (cacheMap != null && from != null && from.length() > 0) {
            if (!overwrite && cacheMap.isCached(from)) {
                // Get the absolute path where it's saved
                String path = cacheMap.getPath(from);
                // A cached entry whose file is gone falls through to a new download.
                if (new File(path).exists()) {
                    // Set the status
                    cacheMap.setStatus(from, Status.READY);
                    // Broadcast that it's downloaded and READY
                    Intent intent = new Intent();
                    intent.setAction("com.renrilin.ticktokofflinemusic.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.renrilin.ticktokofflinemusic.extra.FROM_URI", from);
                    intent.putExtra("com.renrilin.ticktokofflinemusic.extra.TO_PATH", path);
                    broadcaster.sendBroadcast(intent);
                    return true;
                }
            }
            // Without a connection nothing is queued and the method returns false, even for a
            // known item.
            if ( ConnectionChecker.isConnected()) {
                // Set the status
                cacheMap.setStatus(from, Status.QUEUED);

                // Start downloading
                // Make sure the cache dir exists
                (new File(cacheMap.getCacheDirectory())).mkdirs();
                // The generated path is stored on the item, and the stored path is what the
                // downloader receives.
                String toPath = cacheMap.generatePath(from);
                cacheMap.setPath(from, toPath);
                // Start the downloader
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.renrilin.ticktokofflinemusic.extra.FROM_URI", from);
                intent.putExtra("com.renrilin.ticktokofflinemusic.extra.TO_PATH", cacheMap.getPath(from));
                intent.putExtra("com.renrilin.ticktokofflinemusic.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.renrilin.ticktokofflinemusic.extra.AUTOPLAY", autoplay);
                // Names the cache file the download is for; a successful reply carrying a
                // different name is routed to AudioCacheUpdater.
                intent.putExtra("com.renrilin.ticktokofflinemusic.extra.AUDIO_CACHE_FILENAME", currentFilename);
                intent.putExtra("com.renrilin.ticktokofflinemusic.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra("com.renrilin.ticktokofflinemusic.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                // The downloader always gets OVERWRITE false; the overwrite argument only bypasses
                // the cached-file check above.
                intent.putExtra("com.renrilin.ticktokofflinemusic.extra.OVERWRITE", false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.renrilin.ticktokofflinemusic.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                // Show the notification
                Notification notification = getNotificationBuilder()
                        .setContentText("")
                        .build();
                // The count is raised before each startForeground call, which reuses the same
                // notification id; the matching decrement comes from a DOWNLOADED, CANCELLED or
                // ERROR reply.
                ++activeDownloads;
                startForeground(R.id.audio_download_notification, notification);
                startService(intent);
                // Add to downloading set
                addDownloading(from);
                // Return
                return true;
            }
        }
        // Downloading was not initiated
        return false;
    }

    @Override
    public final void cancelDownload(String uri) {
        // Only QUEUED or DOWNLOADING items get a cancel request; the slot is released later by the
        // CANCELLED reply, not here.
        if (cacheMap != null && uri != null && uri.length() > 0) {
            CacheItem.Status status = cacheMap.getStatus(uri);
            if (status == Status.QUEUED || status == Status.DOWNLOADING) {
                Intent cancelIntent = new Intent("com.renrilin.ticktokofflinemusic.FileDownloader.action.CANCEL",null, getApplicationContext(), FileDownloader.class);
                cancelIntent.putExtra("com.renrilin.ticktokofflinemusic.extra.FROM_URI", uri);
                cancelIntent.putExtra("com.renrilin.ticktokofflinemusic.extra.TIMESTAMP", System.currentTimeMillis());
                cancelIntent.putExtra("com.renrilin.ticktokofflinemusic.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(cancelIntent);
            }
        }
    }

    @Override
    public final boolean deleteCache(final String uri) {
        // Requires a connection, like download; returns false when disconnected, when the map is
        // gone, or when the item is not cached.
        if (cacheMap != null && uri != null && uri.length() > 0 && ConnectionChecker.isConnected()) {
            if (cacheMap.isCached(uri) ) {
                final String path = cacheMap.getPath(uri);
                if (path != null && path.length() > 0) {
                    // An existing file is deleted in the background and the callback updates the
                    // item; a missing file is marked unsaved and READY at once, and a cached item
                    // with an empty path returns true unchanged.
                    if (new File(path).exists()) {
                        FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                            @Override
                            public void onResult(boolean result) {
                                if (result) {
                                    // Through the service's own setters, which skip a cacheMap
                                    // that onDestroy has cleared.
                                    setSaved(uri, false);
                                    setStatus(uri, Status.READY);
                                    sendDeleted(uri, path);
                                } else {
                                    String errorMessage = getString(R.string.unable_to_delete_file, path);
                                    sendErrorMessage(uri, errorMessage);
                                }
                            }
                        });
                        task.execute(path);
                        // The deletion task will take care of this
                        return true;
                    }
                    cacheMap.setSaved(uri, false);
                    cacheMap.setStatus(uri, Status.READY);
                }
                return true;
            }
        }
        return false;
    }

    @Override
    public final void setProgress(String uri, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(uri, progress);
        }
    }

    @Override
    public final void setStatus(String uri, Status status) {
        if (cacheMap != null) {
            cacheMap.setStatus(uri, status);
        }
    }

    /**
     * Returns CacheItem.empty() rather than null once cacheMap has been cleared.
     */
    @Override
    public final CacheItem getCacheItem(String uri) {
        if (cacheMap != null) {
            return cacheMap.getItem(uri);
        }
        return CacheItem.empty();
    }

    @Override
    public final boolean hasItem(String uri) {
        if (cacheMap != null) {
            return cacheMap.hasItem(uri);
        }
        return false;
    }

    @Override
    public final boolean isInCache(String uri) {
        if (cacheMap != null) {
            return cacheMap.isCached(uri);
        }
        return false;
    }

    @Override
    public final String getCachePath(String uri) {
        if (cacheMap != null) {
            return cacheMap.getPath(uri);
        }
        return "";
    }

    @Override
    public final void setSaved(String uri, boolean saved) {
        if (cacheMap != null) {
            cacheMap.setSaved(uri, saved);
        }
    }
}

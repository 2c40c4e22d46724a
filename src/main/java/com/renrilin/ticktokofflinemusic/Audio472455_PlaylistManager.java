/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread, with
 * the intent action choosing the job and the extras carrying the file name, age limit and resource
 * array ids. Each job records progress through setStatus, which writes both a volatile field and a
 * SharedPreferences entry so the static helpers can report it to other components. Each job ends
 * with a local broadcast naming the outcome, or an ERROR broadcast carrying the status name. A
 * loaded or expanded playlist becomes the static current playlist, so EXPAND and SAVE need a prior
 * LOAD or setCurrentPlaylist call.
 */
package com.renrilin.ticktokofflinemusic;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Handles loading, saving, and expanding playlists.
 */
public class Audio472455_PlaylistManager extends IntentService {
    /**
     * Intent extra keys used both in requests and in outgoing broadcasts; STATUS always carries a
     * PlaylistStatus constant name.
     */
    private static class Extras {
        public static final String FILENAME = "com.renrilin.ticktokofflinemusic.PlaylistManager.extra.FILENAME";
        public static final String MAX_AGE_MILLISECS = "com.renrilin.ticktokofflinemusic.PlaylistManager.extra.MAX_AGE_MILLISECS";
        public static final String PLAYLIST_ID = "com.renrilin.ticktokofflinemusic.PlaylistManager.extra.PLAYLIST_ID";
        public static final String FILES_RES_ID = "com.renrilin.ticktokofflinemusic.PlaylistManager.extra.FILES_RES_ID";
        public static final String TITLES_RES_ID = "com.renrilin.ticktokofflinemusic.PlaylistManager.extra.TITLES_RES_ID";
        public static final String DESCRIPTIONS_RES_ID = "com.renrilin.ticktokofflinemusic.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
        public static final String TRACK_TYPES_RES_ID = "com.renrilin.ticktokofflinemusic.PlaylistManager.extra.TRACK_TYPES_RES_ID";
        public static final String SAVE_AFTER_EXPANDING = "com.renrilin.ticktokofflinemusic.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
        public static final String STATUS = "com.renrilin.ticktokofflinemusic.PlaylistManager.extra.STATUS";
        private Extras() {}
    }
    /**
     * Request actions built from getActionPrefix; onHandleIntent and onStartCommand match them by
     * string equality, so senders must use these exact values.
     */
    private static class Actions {
        public static final String LOAD = getActionPrefix() + "action.LOAD";
        public static final String EXPAND = getActionPrefix() + "action.EXPAND";
        public static final String SAVE = getActionPrefix() + "action.SAVE";
        public static final String CANCEL = getActionPrefix() + "action.CANCEL";
        private Actions() {}
    }
    /**
     * Outcome actions sent through LocalBroadcastManager, so only receivers registered in this
     * process see them; each one also carries CATEGORY_DEFAULT.
     */
    private static class Broadcasts {
        public static final String PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
        public static final String PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
        public static final String PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
        public static final String PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
        public static final String ERROR = getActionPrefix() + "broadcast.ERROR";
        private Broadcasts() {}
    }

    /**
     * Preference file holding the last status, written by setStatus and read by readStatus.
     */
    static private final String PREFS_NAME = "com.renrilin.ticktokofflinemusic.Audio472455.PlaylistManager";
    static private final String PREFS_KEY_STATUS = "STATUS";
    /**
     * Static, so it outlives each service instance: LOAD and EXPAND replace it, and EXPAND and
     * SAVE read it.
     */
    static private Playlist currentPlaylist = null;

    // member fields
    private volatile boolean cancelled;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and flag these objects
     * while onHandleIntent is using them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader store;
    private volatile Playlist.PlaylistExpander builder;
    /**
     * Mirrors the persisted status; broadcastError reads it, so each failure path calls setStatus
     * before broadcasting.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager broadcastManager;


    /**
     * Passes a max age of 0, which turns off the staleness check in loadPlaylist, because that
     * check only applies when the limit is above zero.
     */
    static Intent loadIntent(Context context, String filename) {
        Intent intent = new Intent(Actions.LOAD, null, context, Audio472455_PlaylistManager.class);
        intent.putExtra(Extras.FILENAME, filename);
        intent.putExtra(Extras.MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * These queries read the persisted status rather than the instance field, so any component
     * holding a context can call them, even when no service instance is running.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING counts here because an expand can end with a save when SAVE_AFTER_EXPANDING is
     * set.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }



    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }


    /**
     * Returns UNKNOWN until setStatus has stored something; otherwise it maps the stored name back
     * through valueOf.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus plistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREFS_KEY_STATUS)) {
                String status = prefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
                plistStatus = PlaylistStatus.valueOf(status);
            }
        }
        return plistStatus;
    }

    public static String getActionPrefix() {
        return "com.renrilin.ticktokofflinemusic.Audio472455.PlaylistManager.";
    }


    /**
     * Creates the playlist manager service.
     */
    public Audio472455_PlaylistManager() {
        super("Audio472455_PlaylistManager");
    }


    /** Load a serialized playlist. */
    private Playlist loadPlaylist(String filename, long maxAgeInMillisecs) {
        // Assigned to the shared field before loading, so a CANCEL or onDestroy on the main thread
        // can flag this loader mid-load.
        store = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (store != null) {
            PlaylistStatus status;
            try {
                // The start time is taken before reading, so the age is measured from when the
                // load began, not from when it finished.
                long timeLoadStarted = System.currentTimeMillis();
                store.load(this, filename);
                // A cancelled load returns null without setting a status, so the status set by the
                // caller stays; a failed one sets ERROR_LOADING.
                boolean loadCancelled = store.isCancelled() || store.hasFailed();
                if (store.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                if (!loadCancelled) {
                    // With the 24-hour default of 86,400,000 ms, a file saved 90,000,000 ms before
                    // the start gives STALE and a null result; a savedAt later than the start
                    // gives a negative age, which is also STALE.
                    long ageInMillisecs = timeLoadStarted - store.savedAt;
                    if (maxAgeInMillisecs > 0L && (ageInMillisecs < 0L || ageInMillisecs > maxAgeInMillisecs)) {
                        status = PlaylistStatus.STALE;
                        setStatus(status);
                        return null;
                    }
                    // AudioService hears of the playlist here, before onHandleIntent makes it
                    // current and broadcasts PLAYLIST_LOADED.
                    playlist = store.getPlaylist(this);
                    status = PlaylistStatus.FRESH;
                    setStatus(status);
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException e) {
                // Kept apart from ERROR_LOADING so receivers can tell a missing file from a read
                // failure.
                status = PlaylistStatus.NOT_FOUND;
                setStatus(status);
            } catch (IOException e) {
                e.printStackTrace();
                status = PlaylistStatus.ERROR_LOADING;
                setStatus(status);
            }
        }
        return playlist;
    }

    /** Saves a playlist to a file. */
    private void savePlaylist(Playlist playlist, String filename) {
        // A missing current playlist or file name fails without touching storage and reports
        // ERROR_SAVING with whatever name was given.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Stored in the shared field where onDestroy can see it; onDestroy leaves the loader
            // alone while the status is SAVING.
            store = new Playlist.PlaylistLoader(playlist);
            if (store != null) {
                try {
                    store.save(this, filename);
                    // SAVED is set before PLAYLIST_SAVED goes out, so a receiver calling
                    // readStatus already sees it.
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcast = new Intent();
                    broadcast.setAction(Broadcasts.PLAYLIST_SAVED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(Extras.FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcast);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /** Broadcasts an error, w/ optional filename and/or playlist id */
    private void broadcastError(String filename, String playlistId) {
        // The STATUS extra is the current status name, which is why each caller sets the failure
        // status first.
        Intent broadcast = new Intent();
        broadcast.setAction(Broadcasts.ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(Extras.STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(Extras.FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(Extras.PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Updates the field and the preference together; commit writes synchronously, so a readStatus
     * from another component right afterwards sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                String statusStr = status.name();
                edit.putString(PREFS_KEY_STATUS, statusStr);
                edit.commit();
            }
        }
    }


    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained here because the service's context is only usable from onCreate onward, not
        // from the constructor.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While a save is in progress the loader is not cancelled, so the write can finish; a
        // running or pending expander is cancelled whatever the status.
        if (status != PlaylistStatus.SAVING) {
            if (store != null && (store.isLoading() || store.isSaving())) {
                store.loadState = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if (builder != null && (builder.isRunning() || builder.isPending())) {
            builder.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so CANCEL reaches
        // the job already running instead of waiting behind it.
        if (intent != null && Actions.CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (store != null) {
                store.loadState = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (builder != null) {
                builder.cancel();
            }
            // cancelled is never cleared on this instance; super still queues the CANCEL intent,
            // which reaches the empty branch in onHandleIntent.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (Actions.LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(Extras.FILENAME);
                // When the extra is absent the limit is 24 × 3,600,000 = 86,400,000 ms; loadIntent
                // always passes 0 instead.
                long maxAgeInMillisecs = intent.getLongExtra(Extras.MAX_AGE_MILLISECS, 24 * 3600000L);
                boolean ok = (filename != null && !"".equals(filename));
                if (!ok) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeInMillisecs);
                    // Cancellation wins over the result: even a loaded playlist is not made
                    // current, and receivers get ERROR with CANCELLED_LOADING.
                    if (cancelled || (store != null && store.isCancelled()) || (builder != null && builder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist == null) {
                        // STATUS tells receivers why nothing loaded: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        Intent broadcast = new Intent();
                        broadcast.setAction(Broadcasts.PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(Extras.STATUS, status.name());
                        broadcast.putExtra(Extras.FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcast);
                    } else if (playlist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(Broadcasts.PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Made current before the broadcast, so receivers that call
                        // getCurrentPlaylist get the new playlist.
                        setCurrentPlaylist(playlist);
                        broadcast.putExtra(Extras.FILENAME, filename);
                        broadcast.putExtra(Extras.PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                }
            }
            else if (Actions.EXPAND.equals(action)) {
                Playlist playlist = null;
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion starts from the current playlist; without one it goes to the outer
                // else and reports ERROR_EXPANDING with no id.
                Playlist origPlaylist = getCurrentPlaylist();
                if (origPlaylist != null) {
                    final String playlistId = origPlaylist.id;
                    // Each resource id defaults to 0 when missing, and getStringArray throws
                    // Resources.NotFoundException for an id that is not a string array, so callers
                    // must pass all four.
                    final int filesResId = intent.getIntExtra(Extras.FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(Extras.TITLES_RES_ID, 0);
                    final int descsResId = intent.getIntExtra(Extras.DESCRIPTIONS_RES_ID, 0);
                    final int typesResId = intent.getIntExtra(Extras.TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(Extras.FILENAME);
                    // A null filename makes "".equals false, so the boolean extra alone decides,
                    // and savePlaylist then rejects the null name with ERROR_SAVING; an empty name
                    // turns saving off.
                    final boolean saveAfterExpand = (!"".equals(filename) && intent.getBooleanExtra(Extras.SAVE_AFTER_EXPANDING, false));
                    // A CANCEL that lands before the work starts ends the job here, before any
                    // resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, origPlaylist.id);
                        return;
                    } else {
                        if (origPlaylist != null) {
                            Resources r = getResources();
                            if (r != null) {
                                // Stored in the field before expand runs, so CANCEL and onDestroy
                                // can reach it during expansion.
                                this.builder = new Playlist.PlaylistExpander(origPlaylist.id, origPlaylist.name);
                                if (builder != null) {
                                    String[] absPaths = r.getStringArray(filesResId);
                                    String[] titles = r.getStringArray(titlesResId);
                                    String[] descriptions = r.getStringArray(descsResId);
                                    String[] trackTypes = r.getStringArray(typesResId);
                                    // The metadata carries over from the original
                                    // playlist to the expanded one.
                                    builder.description = origPlaylist.description;
                                    builder.category = origPlaylist.category;
                                    builder.version = origPlaylist.version;
                                    builder.language = origPlaylist.language;
                                    playlist = builder.expand(absPaths, titles, descriptions, trackTypes).toPlaylist();
                                }
                            }
                        }
                    }
                    // Checked before the result, so a cancelled expansion reports
                    // CANCELLED_EXPANDING even if a playlist was built.
                    if (builder != null && builder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist, before the current one is
                        // replaced.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(Broadcasts.PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(playlist);
                            broadcast.putExtra(Extras.PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        // The save runs after the EXPANDED broadcast and moves the status on to
                        // SAVING, then to SAVED or ERROR_SAVING.
                        if (saveAfterExpand) {
                            savePlaylist(playlist, filename);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (Actions.SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(Extras.FILENAME);
                // Saves whatever playlist is current; if there is none, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(getCurrentPlaylist(), filename);
            }
            else if (Actions.CANCEL.equals(action)) {
            }
        }
    }


}

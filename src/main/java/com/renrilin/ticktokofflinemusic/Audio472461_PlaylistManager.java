/*
 * Runs playlist loading, expanding and saving one request at a time on the IntentService worker
 * thread. Results and failures go out as local broadcasts. A LOAD reads a saved file, rejects it
 * if too old and publishes it as the current playlist. An EXPAND builds a larger playlist from the
 * current one plus string-array resources, and can then save it. A SAVE writes the current
 * playlist to a file. Each step records a PlaylistStatus in both a field and shared preferences,
 * so the static isLoading/isSaving/isExpanding helpers can query progress from any Context. A
 * CANCEL intent is caught in onStartCommand before it is queued and flags the running loader or
 * expander.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 *
 */
public class Audio472461_PlaylistManager extends IntentService {
	// Action types handled via onHandleIntent
	private static final String ACTION_LOAD = "com.renrilin.ticktokofflinemusic.Audio472461.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.renrilin.ticktokofflinemusic.Audio472461.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.renrilin.ticktokofflinemusic.Audio472461.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.renrilin.ticktokofflinemusic.Audio472461.PlaylistManager.action.CANCEL";

	// Broadcasts sent out via LocalBroadcastManager
	private static final String PLAYLIST_LOADED_BROADCAST = "com.renrilin.ticktokofflinemusic.Audio472461.PlaylistManager.broadcast.PLAYLIST_LOADED";
	/**
	 * Sent after a successful save, with the filename; sent from both the SAVE path and the save
	 * that can follow an EXPAND.
	 */
	private static final String PLAYLIST_SAVED_BROADCAST = "com.renrilin.ticktokofflinemusic.Audio472461.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String PLAYLIST_EXPANDED_BROADCAST = "com.renrilin.ticktokofflinemusic.Audio472461.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	/**
	 * Sent when a LOAD ends without a playlist but was not cancelled; EXTRA_STATUS then tells
	 * NOT_FOUND, STALE and ERROR_LOADING apart.
	 */
	private static final String PLAYLIST_NOT_LOADED_BROADCAST = "com.renrilin.ticktokofflinemusic.Audio472461.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ERROR_BROADCAST = "com.renrilin.ticktokofflinemusic.Audio472461.PlaylistManager.broadcast.ERROR";

	// Intent extras read and sent by PlaylistManager actions
	private static final String EXTRA_FILENAME = "com.renrilin.ticktokofflinemusic.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_STATUS = "com.renrilin.ticktokofflinemusic.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.renrilin.ticktokofflinemusic.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.renrilin.ticktokofflinemusic.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.renrilin.ticktokofflinemusic.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.renrilin.ticktokofflinemusic.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.renrilin.ticktokofflinemusic.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.renrilin.ticktokofflinemusic.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.renrilin.ticktokofflinemusic.PlaylistManager.extra.MAX_AGE_MILLISECS";

	// Shared preferences file holding the last status
	private static final String PREFS_NAME = "com.renrilin.ticktokofflinemusic.Audio472461.PlaylistManager";

	/**
	 * Mirrors the value last written by setStatus; broadcastError and the not-loaded broadcast
	 * copy it into EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so the playlist survives across service instances and is what EXPAND and SAVE
	 * operate on; getCurrentPlaylist and setCurrentPlaylist expose it.
	 */
	private static Playlist currentPlaylist = null;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while the worker thread
	 * replaces and uses these objects.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile boolean cancelled = false;

	static Intent createLoadIntent(Context context, String filename) {
		Intent newIntent = new Intent(ACTION_LOAD, null, context, Audio472461_PlaylistManager.class);
		newIntent.putExtra(EXTRA_FILENAME, filename);
		// A maximum age of 0 disables the freshness check in loadPlaylist, so loads started
		// through this helper accept a saved file of any age.
		newIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return newIntent;
	}

	/**
	 * Returns null for every outcome other than success; the reason is left in status (NOT_FOUND,
	 * STALE, ERROR_LOADING), except after a cancel, where status stays LOADING and onHandleIntent
	 * detects the cancel itself.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (null == playlistLoader) {
			return playlist;
		}
		try {
			long now = System.currentTimeMillis();
			// First check if the file was saved recently.
			playlistLoader.load(this, filename);
			// A cancel leaves the status at LOADING for the caller; a failure sets ERROR_LOADING.
			if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
				// Reading was cancelled or did not succeed.
				if (playlistLoader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return playlist;
			}
			// Worked example: with maxAgeMillisecs 3600000 and savedAt two hours before now,
			// ageMillisecs is 7200000, which exceeds the limit, so the result is STALE. A savedAt
			// later than now gives a negative age, which is also treated as stale.
			long ageMillisecs = now - playlistLoader.savedAt;
			if (maxAgeMillisecs > 0) {
				// The file is already too old to be used.
				if ((ageMillisecs < 0) || (ageMillisecs > maxAgeMillisecs)) {
					setStatus(PlaylistStatus.STALE);
                    return null;
                }
			}
			// If we didn't get cancelled, and the file is fresh enough, load the playlist
            playlist = playlistLoader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService receives the playlist before the LOADED broadcast goes out from
            // onHandleIntent.
            AudioService.onPlaylistLoaded(playlist);
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException ioException) {
			ioException.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	/**
	 * Falls back to UNKNOWN when no status was ever written; a stored name that matches no
	 * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (null != prefs) {
			if (prefs.contains("STATUS")) {
				String statusString = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				playlistStatus = PlaylistStatus.valueOf(statusString);
			}
		}

		return playlistStatus;
	}

	static public String getPrefix() {
		return "com.renrilin.ticktokofflinemusic.Audio472461.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	public Audio472461_PlaylistManager() {
		// The name given to super is the one IntentService uses for its worker thread.
		super("Audio472461_PlaylistManager");
	}

	/**
	 * EXPANDING counts as loading here and also as saving in isSaving, because an expand may end
	 * with a save.
	 */
	static boolean isLoading(ContextWrapper context) {
		boolean loading = false;
		PlaylistStatus status = readStatus(context);
		if ((PlaylistStatus.LOADING == status) || (PlaylistStatus.EXPANDING == status)){
			loading = true;
		}
		return loading;
	}

	static boolean isSaving(ContextWrapper context) {
		boolean saving = false;
		PlaylistStatus status = readStatus(context);
		if ((PlaylistStatus.SAVING== status) || (PlaylistStatus.EXPANDING == status)){
			saving = true;
		}
		return saving;
	}

	static boolean isExpanding(ContextWrapper context) {
		boolean expanding = false;
		PlaylistStatus status = readStatus(context);
		if (PlaylistStatus.EXPANDING == status) {
			expanding = true;
		}
		return expanding;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader flagged while the status is SAVING is left alone, so an in-progress save is not
		// marked cancelled when the service is destroyed.
		if ((status != PlaylistStatus.SAVING) &&
			(playlistLoader != null) && (playlistLoader.isLoading() || playlistLoader.isSaving())) {
			playlistLoader.loadState = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Should not be called except via an intent using startService
	 * @param intent
	 * Must be one of:
	 *  ACTION_LOAD: EXTRA_FILENAME, EXTRA_MAX_AGE_MILLISECS
	 *  ACTION_EXPAND: EXTRA_FILES_RES_ID, EXTRA_TITLES_RES_ID, EXTRA_DESCRIPTIONS_RES_ID,
	 *                 EXTRA_TRACK_TYPES_RES_ID, EXTRA_FILENAME, EXTRA_SAVE_AFTER_EXPANDING
	 *  ACTION_SAVE: EXTRA_FILENAME (saves the current playlist)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
                // If the extra is absent the limit defaults to 86400000 ms, one day;
                // createLoadIntent always supplies 0 instead.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if ((null == filename) || ("".equals(filename))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					// setStatus runs first because broadcastError reads the status field into the
					// broadcast.
					broadcastError(filename, null);
					return;
				}

				Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                // This check comes before the playlist test, so a load cancelled from
                // onStartCommand reports CANCELLED_LOADING rather than a not-loaded or loaded
                // result.
                if ((cancelled) || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (playlist != null) {
					if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(PLAYLIST_LOADED_BROADCAST);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static playlist is replaced before the broadcast is sent, so
                        // receivers calling getCurrentPlaylist see the loaded one.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        localBroadcastManager.sendBroadcast(broadcastIntent);
					}
					return;
				}

                Intent notLoadedBroadcastIntent = new Intent();
				notLoadedBroadcastIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
				notLoadedBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                notLoadedBroadcastIntent.putExtra(EXTRA_STATUS, status.name());
                notLoadedBroadcastIntent.putExtra(EXTRA_FILENAME, filename);
				localBroadcastManager.sendBroadcast(notLoadedBroadcastIntent);
				return;
            }
			if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Work on a local copy, the static one may be replaced meanwhile
				Playlist originalPlaylist = currentPlaylist;
				if (originalPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				boolean saveAfterExpand = false;
				Playlist playlist = null;
                String oldId = originalPlaylist.id;

				// A missing resource id extra becomes 0; getStringArray rejects 0 with
				// Resources.NotFoundException.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);

				// A null filename also passes this test, so the flag is still read; savePlaylist
				// then rejects the null name and reports ERROR_SAVING.
				if (!"".equals(filename)){
					saveAfterExpand = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				}

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, originalPlaylist.id);
                    return;
                } else if (originalPlaylist != null) {
					Resources res = getResources();
					if (null != res) {
						playlistExpander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.name);
						if (null != playlistExpander) {
							String files[] = res.getStringArray(filesResId);
							String titles[] = res.getStringArray(titlesResId);
							String descriptions[] = res.getStringArray(descriptionsResId);
							String trackTypes[] = res.getStringArray(trackTypesResId);
							// These fields are copied from the source playlist so that the
							// expanded playlist keeps its metadata; only the tracks come from the
							// resource arrays.
							playlistExpander.description = originalPlaylist.description;
							playlistExpander.category = originalPlaylist.category;
							playlistExpander.version = originalPlaylist.version;
							playlistExpander.language = originalPlaylist.language;

							playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).toPlaylist();
						}
					}
				}
				// The expander may have been cancelled from the main thread while expand ran; the
				// id captured before expanding is reported because currentPlaylist is left
				// unchanged.
				if (null != playlistExpander && (playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, oldId);
					return;
				}

				if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// Receives the expanded playlist. currentPlaylist is replaced only afterwards.
					AudioService.onPlaylistExpanded(playlist);
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(PLAYLIST_EXPANDED_BROADCAST);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						localBroadcastManager.sendBroadcast(broadcastIntent);
					}
					if (saveAfterExpand) {
						// The save uses the new playlist directly, and it runs after
						// currentPlaylist has already been replaced.
						savePlaylist(playlist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, oldId);
				}

				return;
			}
			if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever is current when this intent is handled, which may be a playlist
                // loaded or expanded by an earlier queued intent.
                Playlist playlist = currentPlaylist;

				savePlaylist(playlist, filename);

				return;
			}
            if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Shared by SAVE and by EXPAND with save-after-expanding. A null playlist, or a null or empty
	 * filename, skips the write but still ends in ERROR_SAVING with an error broadcast. An
	 * IOException from save takes the same path.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (null != playlist && (null != filename) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);

			// Storing the save-mode loader in the field lets onStartCommand and onDestroy reach it
			// while the save runs.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (null == playlistLoader) {
				return;
			}
			try {
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction(PLAYLIST_SAVED_BROADCAST);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				localBroadcastManager.sendBroadcast(intent);
				return;
			} catch (IOException ioException) {
				ioException.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent joins the worker queue, so a
        // cancel takes effect while an earlier request is still being handled rather than after
        // it.
        if (null != intent && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistLoader != null) {
                playlistLoader.loadState = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            stopSelf();
        }
        // The cancel intent is still passed on and later reaches onHandleIntent, where it does
        // nothing.
        return super.onStartCommand(intent, flags, startId);

	}

	/**
	 * Called from both threads. commit writes synchronously, so a readStatus call made right after
	 * this returns sees the new value.
	 */
	private void setStatus(PlaylistStatus playlistStatus) {
		status = playlistStatus;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (null != prefs) {
			SharedPreferences.Editor editor = prefs.edit();
			if (null != editor) {
				editor.putString("STATUS", playlistStatus.name());
				editor.commit();
			}
		}

	}

	/**
	 * Filename and playlist id are attached only when non-null, so receivers must allow either
	 * extra to be missing.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ERROR_BROADCAST);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (null != filename) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (null != playlistId) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
}

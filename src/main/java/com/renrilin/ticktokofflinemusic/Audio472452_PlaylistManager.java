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
 * <p>
 * Handles requests to load, expand, save and cancel playlists on a background thread.
 * </p>
 * <p>
 * The status of the last operation is stored in shared preferences and can be read with readStatus.
 * </p>
 * <p>
 * Results are reported through local broadcasts carrying the file name and the playlist ID where they apply.
 * </p>
 */
public class Audio472452_PlaylistManager extends IntentService {
	/**
	 * Load a playlist.
	 */
	private static final String ACTION_LOAD = "com.renrilin.ticktokofflinemusic.Audio472452.PlaylistManager.action.LOAD";
	/**
	 * Expand the previously-loaded playlist.
	 */
	private static final String ACTION_EXPAND = "com.renrilin.ticktokofflinemusic.Audio472452.PlaylistManager.action.EXPAND";
	/**
	 * Save the previously-loaded playlist.
	 */
	private static final String ACTION_SAVE = "com.renrilin.ticktokofflinemusic.Audio472452.PlaylistManager.action.SAVE";
	/**
	 * Cancel the operation currently in process.
	 */
	private static final String ACTION_CANCEL = "com.renrilin.ticktokofflinemusic.Audio472452.PlaylistManager.action.CANCEL";
	/**
	 * Event broadcast when the playlist specified in the last ACTION_LOAD has been successfully loaded into memory.
	 */
	private static final String ACTION_PLAYLIST_LOADED = "com.renrilin.ticktokofflinemusic.Audio472452.PlaylistManager.broadcast.PLAYLIST_LOADED";
	/**
	 * Event broadcast when an ACTION_LOAD command did not produce a playlist.
	 */
	private static final String ACTION_PLAYLIST_NOT_LOADED = "com.renrilin.ticktokofflinemusic.Audio472452.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	/**
	 * Event broadcast when the loaded playlist has been successfully expanded in memory.
	 */
	private static final String ACTION_PLAYLIST_EXPANDED = "com.renrilin.ticktokofflinemusic.Audio472452.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	/**
	 * Event broadcast when a playlist has been successfully saved.
	 */
	private static final String ACTION_PLAYLIST_SAVED = "com.renrilin.ticktokofflinemusic.Audio472452.PlaylistManager.broadcast.PLAYLIST_SAVED";
	/**
	 * Error broadcast when an operation fails or is cancelled.
	 */
	private static final String ACTION_ERROR = "com.renrilin.ticktokofflinemusic.Audio472452.PlaylistManager.broadcast.ERROR";
	private static final String EXTRA_FILENAME = "com.renrilin.ticktokofflinemusic.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = "com.renrilin.ticktokofflinemusic.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.renrilin.ticktokofflinemusic.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.renrilin.ticktokofflinemusic.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.renrilin.ticktokofflinemusic.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_PLAYLIST_ID = "com.renrilin.ticktokofflinemusic.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * Contains the status value that caused an ACTION_ERROR or ACTION_PLAYLIST_NOT_LOADED broadcast.
	 * @see #ACTION_ERROR
	 */
	private static final String EXTRA_STATUS = "com.renrilin.ticktokofflinemusic.PlaylistManager.extra.STATUS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.renrilin.ticktokofflinemusic.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.renrilin.ticktokofflinemusic.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String PREFS_NAME = "com.renrilin.ticktokofflinemusic.Audio472452.PlaylistManager";

	/**
	 * Written by onStartCommand on the main thread and read by the worker thread in
	 * onHandleIntent, so each must be volatile for a cancel to be seen.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile boolean cancelled;
	/**
	 * The playlist loaded by the most recent ACTION_LOAD, as possibly expanded by ACTION_EXPAND.
	 */
	private static Playlist loadedPlaylist;
	/**
	 * Returns the currently loaded playlist.
	 */
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	/**
	 * The status of the last operation issued to this service.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Creates an Intent that asks this service to load a playlist from the given file, whatever its age.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audio472452_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// Must be passed explicitly: without this extra, onHandleIntent falls back to a one-day
		// limit.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // no age limit
		return intent;
	}

	/**
	 * Loads the playlist from the given file, unless it is older than maxAgeMilliSecs (when that is positive).
	 * @return the loaded playlist, or null if none was loaded
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMilliSecs) {
		Playlist newPlaylist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// The age is measured from before the load starts. With maxAgeMilliSecs 86,400,000
				// and savedAt 90,000,000 ms earlier, howMuch exceeds the limit and the status is
				// STALE.
				final long when = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				// A cancelled load sets no status here, so it stays as the caller left it (LOADING)
				// and null is returned; a failed one sets ERROR_LOADING.
				if (playlistLoader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				} else if (!playlistLoader.isCancelled()) {
					long howMuch = when - playlistLoader.savedAt;
					// A negative age (savedAt later than now) counts as stale unless there is no
					// limit.
					if (maxAgeMilliSecs <= 0 || (howMuch >= 0 && howMuch <= maxAgeMilliSecs)) { // the saved playlist is recent enough
						newPlaylist = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before the loaded broadcast goes out.
						AudioService.onPlaylistLoaded(newPlaylist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException ex) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return newPlaylist;
	}

	/**
	 * Reads the last stored status of the playlist manager.
	 * @param context calling context
	 * @return the stored status, or UNKNOWN if none was stored
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus retval = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			// Must match the key written in setStatus.
			final String key = "STATUS";
			if (prefs.contains(key)) {
				// The stored name must be a PlaylistStatus constant; valueOf throws
				// IllegalArgumentException otherwise, for example after a constant is renamed.
				retval = PlaylistStatus.valueOf(prefs.getString(key, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return retval;
	}
	/**
	 * @return the prefix shared by this service's action names
	 */
	public static String getActionPrefix() {
		// Matches PREFS_NAME plus a dot and starts every action name; the extra names use a
		// different prefix.
		return "com.renrilin.ticktokofflinemusic.Audio472452.PlaylistManager.";
	}
	/**
	 * Sets the currently loaded playlist.
	 */
	static void setLoadedPlaylist(final Playlist value) {
		loadedPlaylist = value;
	}

	/**
	 * Saves a playlist to the given file and broadcasts the result.
	 * @param playlistToSave the playlist to save
	 * @param filename the file to save to
	 */
	private void savePlaylist(final Playlist playlistToSave, final String filename) {
		// A null playlist, or a null or empty filename, falls through to ERROR_SAVING and an error
		// broadcast.
		if (playlistToSave != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlistToSave);
			if (playlistLoader == null) {
				return;
			}
			try {
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				final Intent broadcast = new Intent();
				broadcast.setAction(ACTION_PLAYLIST_SAVED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcast);
				return;
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		// Reached both for invalid arguments and after an IOException while writing.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Sets the current status and stores it in shared preferences.
	 */
	private void setStatus(final PlaylistStatus value) {
		status = value;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			android.content.SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", value.name()); 
				// commit writes synchronously, so readStatus from another component sees the new
				// status as soon as this returns.
				editor.commit();
			}
		}
	}

	/**
	 * Convenience method for broadcasting playlist errors.
	 * @param filenameOrNull use null if not appropriate
	 * @param playlistIdOrNull use null if not appropriate
	 */
	private void broadcastError(final String filenameOrNull, final String playlistIdOrNull) {
		final Intent broadcast = new Intent();
		broadcast.setAction(ACTION_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends the current status, so callers must call setStatus before broadcastError.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filenameOrNull != null) {
			broadcast.putExtra(EXTRA_FILENAME, filenameOrNull);
		}
		if (playlistIdOrNull != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistIdOrNull);
		}
		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * @return true if the stored status is EXPANDING
	 */
	static boolean isExpanding(final ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	/**
	 * @param context calling context
	 * @return true if the stored status is LOADING or EXPANDING
	 */
	static boolean isLoading(final ContextWrapper context) {
		final PlaylistStatus currentStatus = readStatus(context);
		// EXPANDING counts as both loading and saving.
		return currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING;
	}
	/**
	 * @return true if the stored status is SAVING or EXPANDING
	 */
	static boolean isSaving(final ContextWrapper context) {
		final PlaylistStatus currentStatus = readStatus(context);
		return currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// onCreate runs before any request reaches onHandleIntent, so every broadcast can use
		// this.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isLoading() || playlistLoader.isSaving())) { // a save is left to complete
			// Only marks the loader state; it does not stop work already under way.
			playlistLoader.loadState = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}
	public Audio472452_PlaylistManager() {
		// The name is given to the worker thread that runs onHandleIntent.
		super("Audio472452_PlaylistManager");
	}

	/**
	 * Handles the load, expand and save requests on the worker thread.
	 */
	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				// Stored before the filename is checked, so readers see LOADING for the whole
				// request.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// One day, 24*60*60*1000 = 86,400,000 ms, applies only when the extra is absent.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*60*60*1000); // a day
				if (filename != null && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename, maxAge);
					// A cancel flagged on any of the three discards even a successful load.
					if (!cancelled && (playlistLoader == null || !playlistLoader.isCancelled()) && (playlistExpander == null || !playlistExpander.isCancelled())) {
						if (playlist != null) {
							if (playlist != null) {
								final Intent broadcast = new Intent();
								broadcast.setAction(ACTION_PLAYLIST_LOADED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// Static, so the playlist outlives this service instance and is
								// what getLoadedPlaylist returns.
								loadedPlaylist = playlist;
								broadcast.putExtra(EXTRA_FILENAME, filename);
								broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(broadcast);
							}
						} else {
							final Intent broadcast = new Intent();
							broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Here the status is STALE, NOT_FOUND or ERROR_LOADING.
							broadcast.putExtra(EXTRA_STATUS, status.name());
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcast);
						}
						return;
					} else { // the load was cancelled
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist playlist = loadedPlaylist;
				if (playlist != null) {
					final String sourcePlaylistId = playlist.id;
					// A missing ID gives 0, which is never a valid resource, so getStringArray
					// throws Resources.NotFoundException.
					final int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionResIDs = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypeResIDs = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes the empty check; savePlaylist then rejects it with
					// ERROR_SAVING.
					final boolean saveAfterExpansion = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					Playlist expandedPlaylist = null;
					final Resources resources;

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylistId);
						return;
					} else if (playlist != null && (resources = getResources()) != null) {
						playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
						if (playlistExpander != null) {
							final String[] files = resources.getStringArray(filesResID);
							final String[] titles = resources.getStringArray(titlesResID);
							final String[] descriptions = resources.getStringArray(descriptionResIDs);
							final String[] trackTypes = resources.getStringArray(trackTypeResIDs);

							// The expanded playlist keeps the source playlist's metadata.
							playlistExpander.description = playlist.description;
							playlistExpander.category = playlist.category;
							playlistExpander.version = playlist.version;
							playlistExpander.language = playlist.language;

							expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).toPlaylist();
						}
					}
					// An expansion cancelled while running discards its result.
					if (playlistExpander == null || !playlistExpander.isCancelled()) {
						if (expandedPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							AudioService.onPlaylistExpanded(expandedPlaylist);
							if (expandedPlaylist != null) {
								final Intent broadcast = new Intent();
								broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// Replaced before the broadcast, so receivers calling
								// getLoadedPlaylist get the expanded playlist.
								loadedPlaylist = expandedPlaylist;
								broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
								broadcastManager.sendBroadcast(broadcast);
							}
							// Saving follows the EXPANDED broadcast and moves the status on to
							// SAVING, then SAVED or ERROR_SAVING.
							if (saveAfterExpansion) {
								savePlaylist(expandedPlaylist, filename);
							}
							return;
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, sourcePlaylistId);
							return;
						}
					} else { // the expansion was cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylistId);
						return;
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// With no loaded playlist this ends in ERROR_SAVING.
				savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
				return;
			} else if (ACTION_CANCEL.equals(action)) {
				// Handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// Cancel is handled here on the main thread because the worker is busy with the
				// current request, and a queued cancel would only run after it.
				cancelled = true; // seen by the worker thread
				if (playlistLoader != null) {
					playlistLoader.loadState = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// When the service is destroyed, requests still queued are dropped.
				stopSelf();
			}
		}
		// The cancel intent is still queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}

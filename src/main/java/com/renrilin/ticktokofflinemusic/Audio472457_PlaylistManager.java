/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Every step writes its PlaylistStatus to private
 * SharedPreferences, and other components read it back through readStatus, isLoading, isExpanding
 * and isSaving. Work passes between actions through the static loadedPlaylist: a successful load
 * stores it, expand reads and replaces it, and save writes whatever it holds, so expand and save
 * only work after a load. Cancel is handled in onStartCommand on the main thread, which sets flags
 * that the worker thread checks after loading and around expanding.
 */
package com.renrilin.ticktokofflinemusic;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio472457_PlaylistManager extends IntentService {

	/**
	 * Both the request actions and the broadcast actions are built from this prefix. Extra keys
	 * use the separate EXTRA_PREFIX instead.
	 */
	private static final String ACTION_PREFIX
	                                                              = "com.renrilin.ticktokofflinemusic.Audio472457.PlaylistManager.";
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	private static final String ACTION_LOAD
	                                                              = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_CANCEL
	                                                              = ACTION_PREFIX + "action.CANCEL";
	private static final String ACTION_EXPAND
	                                                              = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE
	                                                              = ACTION_PREFIX + "action.SAVE";
	private static final String EXTRA_PREFIX
	                                                              = "com.renrilin.ticktokofflinemusic.PlaylistManager.extra.";
	private static final String EXTRA_FILENAME
	                                                              = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS
	                                                              = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID
	                                                              = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID
	                                                              = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID
	                                                              = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID
	                                                              = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING
	                                                              = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	/**
	 * Assigned in onCreate. Every broadcast path dereferences it, so no broadcast can be sent
	 * before onCreate has run.
	 */
	private android.support.v4.content.LocalBroadcastManager
	                    broadcaster                            = null;

	public Audio472457_PlaylistManager() {
		super("Audio472457_PlaylistManager");
	}

	/**
	 * Volatile because onStartCommand and onDestroy read and mark it on the main thread while
	 * onHandleIntent uses it on the worker thread. Each load or save replaces it.
	 */
	private volatile Playlist.PlaylistLoader
	                    playlistLoader                         = null;

	private volatile Playlist.PlaylistExpander
	                    playlistExpander                       = null;

	/**
	 * A max age of 0 turns off the staleness check, because loadPlaylist only tests age when
	 * maxAgeMillis > 0. An intent built without this extra gets the one-day default in
	 * onHandleIntent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent loadIntent = new Intent(Audio472457_PlaylistManager.ACTION_LOAD,
		        null, context, Audio472457_PlaylistManager.class);
		loadIntent.putExtra(Audio472457_PlaylistManager.EXTRA_FILENAME, filename);
		loadIntent.putExtra(Audio472457_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}

	/**
	 * Returns null when the file is missing, unreadable or stale, or when load leaves the loader
	 * failed or cancelled. A failure sets ERROR_LOADING; after a cancel the status is not changed
	 * here and stays as the caller set it.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader == null) { return playlist;}
		// Taken before load runs, so the time spent reading the file is not counted in the age.
		long now = System.currentTimeMillis();
		PlaylistStatus status = null;
		try {
			// A FileNotFoundException ends as NOT_FOUND and any other IOException as
			// ERROR_LOADING. Both reach the setStatus call after the catch blocks and return null.
			playlistLoader.load(this, filename);
			if (playlistLoader.hasFailed()) { setStatus(PlaylistStatus.ERROR_LOADING);}
			if (playlistLoader.hasFailed() || playlistLoader.isCancelled()) { return playlist;}
			// A negative age, with savedAt later than now, also counts as stale. Example: maxAge
			// 1000 and savedAt = now - 1500 give age 1500, which is STALE.
			long age = now - playlistLoader.savedAt;
			if (maxAgeMillis > 0L
			        && (age < 0L || age > maxAgeMillis)) {
				status = PlaylistStatus.STALE;
				setStatus(status);
				return playlist;
			}
			// Only the fresh path notifies AudioService. The caller then stores the result in
			// loadedPlaylist and broadcasts it.
			playlist = playlistLoader.getPlaylist(this);
			status = PlaylistStatus.FRESH;
			setStatus(status);
			AudioService.onPlaylistLoaded(playlist);
			return playlist;
		}
		catch (FileNotFoundException e) {
			status = PlaylistStatus.NOT_FOUND;
		}
		catch (IOException e) {
			e.printStackTrace();
			status = PlaylistStatus.ERROR_LOADING;
		}
		setStatus(status);
		return playlist;
	}

	/**
	 * Reads the same preferences file and "STATUS" key that setStatus writes, and returns UNKNOWN
	 * when nothing is stored. A stored string that names no PlaylistStatus constant makes valueOf
	 * throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(
		        "com.renrilin.ticktokofflinemusic.Audio472457.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences == null) { return status;}
		if (!preferences.contains("STATUS")) { return status;}
		String statusName = preferences.getString("STATUS",
		        PlaylistStatus.UNKNOWN.name());
		status = PlaylistStatus.valueOf(statusName);
		return status;
	}
	/**
	 * In-memory copy of the last status set. broadcastError and the not-loaded broadcast send its
	 * name, and onDestroy checks it.
	 */
	private volatile PlaylistStatus
	                    status                                 = PlaylistStatus.UNKNOWN;

	/**
	 * Set only by onStartCommand on a cancel request and never cleared afterwards.
	 */
	private volatile boolean
	                    cancelled                              = false;

	/**
	 * Static, so it is shared by every instance of this service in the process and outlives a
	 * single service run.
	 */
	private static Playlist
	                    loadedPlaylist                         = null;

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	/**
	 * A null playlist, or a null or empty filename, skips straight to ERROR_SAVING and an error
	 * broadcast. An IOException from save ends the same way after its stack trace is printed. On
	 * success it broadcasts PLAYLIST_SAVED with the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		PlaylistStatus status = null;
		if (playlist != null && filename != null && !"".equals(filename)) {
			status = PlaylistStatus.SAVING;
			setStatus(status);
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null) { return;}
			try {
				playlistLoader.save(this, filename);
				status = PlaylistStatus.SAVED;
				setStatus(status);
				Intent intent = new Intent();
				intent.setAction(Audio472457_PlaylistManager.ACTION_PREFIX
				                 + "broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(Audio472457_PlaylistManager.EXTRA_PREFIX
				                + "FILENAME",
				        filename);
				broadcaster.sendBroadcast(intent);
				return;
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		status = PlaylistStatus.ERROR_SAVING;
		setStatus(status);
		broadcastError(filename, null);
	}

	// Persists the status so that readStatus can report it to other components.
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences preferences = getSharedPreferences(
		        "com.renrilin.ticktokofflinemusic.Audio472457.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences == null) { return;}
		SharedPreferences.Editor editor = preferences.edit();
		if (editor == null) { return;}
		editor.putString("STATUS", status.name());
		// commit writes synchronously on the calling thread, so the stored status is already in
		// place when the broadcast that follows is sent.
		editor.commit();
	}

	/**
	 * Callers set the failure status first, because the broadcast carries the current status name.
	 * The filename and playlist id are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(Audio472457_PlaylistManager.ACTION_PREFIX
		                 + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Audio472457_PlaylistManager.EXTRA_PREFIX + "STATUS",
		        status.name());
		if (filename != null) {
			intent.putExtra(Audio472457_PlaylistManager.EXTRA_FILENAME,
			        filename);
		}
		if (playlistId != null) {
			intent.putExtra(Audio472457_PlaylistManager.EXTRA_PREFIX
			                + "PLAYLIST_ID",
			        playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}

	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * EXPANDING also counts as loading.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING
		        || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * EXPANDING also counts as saving, so this is true for the whole of an expand, not only when
	 * it ends with a save.
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING
		        || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While a save is in progress the loader is not marked cancelled, so the save can finish.
		// A running or pending expander is always cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null
			        && (playlistLoader.isLoading() || playlistLoader
			        .isSaving())) {
				playlistLoader.loadState = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if (playlistExpander != null
		        && (playlistExpander.isRunning() || playlistExpander
		        .isPending())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) { return;}
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			PlaylistStatus status = PlaylistStatus.LOADING;
			setStatus(status);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// The default of 86400000 ms, one day, applies only when the extra is absent.
			// createLoadIntent sends 0, which turns the age check off.
			long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
			        86400000L);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist playlist = loadPlaylist(filename, maxAgeMillis);
			// Checked after loadPlaylist returns. A cancel therefore replaces whatever status
			// loadPlaylist set, such as FRESH or STALE, with CANCELLED_LOADING.
			if (cancelled
			        || (playlistLoader != null && playlistLoader.isCancelled())
			        || (playlistExpander != null && playlistExpander
			        .isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			if (playlist != null) {
				if (playlist != null) {
					Intent playlistLoadedIntent = new Intent();
					playlistLoadedIntent
					.setAction(ACTION_PREFIX
					           + "broadcast.PLAYLIST_LOADED");
					playlistLoadedIntent
					.addCategory(Intent.CATEGORY_DEFAULT);
					loadedPlaylist = playlist;
					playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
					playlistLoadedIntent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID",
					        playlist.id);
					broadcaster.sendBroadcast(playlistLoadedIntent);
				}
				return;
			}
			// Reached for NOT_FOUND, STALE or ERROR_LOADING. The broadcast sends whichever status
			// loadPlaylist left in this.status.
			Intent playlistNotLoadedIntent = new Intent();
			playlistNotLoadedIntent.setAction(ACTION_PREFIX
			                               + "broadcast.PLAYLIST_NOT_LOADED");
			playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			playlistNotLoadedIntent.putExtra(EXTRA_PREFIX + "STATUS",
			        this.status.name());
			playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);
			broadcaster.sendBroadcast(playlistNotLoadedIntent);
			return;
		}
		if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Expand works only on a playlist that an earlier load or expand has stored.
			Playlist playlist = loadedPlaylist;
			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String origPlaylistId = playlist.id;
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A null filename passes the empty-string test here. If the save flag is set,
			// savePlaylist then rejects it with ERROR_SAVING.
			boolean saveAfterExpanding = !"".equals(filename)
			                             && intent
			                             .getBooleanExtra(
			                                     EXTRA_SAVE_AFTER_EXPANDING,
			                                     false);
			Playlist result = null;
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				return;
			} else {
				Resources resources = getResources();
				if (resources != null) {
					playlistExpander = new Playlist.PlaylistExpander(playlist.id,
					        playlist.name);
					if (playlistExpander != null) {
						String[] files = resources.getStringArray(filesResId);
						String[] titles = resources.getStringArray(titlesResId);
						String[] desc = resources.getStringArray(descResId);
						String[] types = resources.getStringArray(typesResId);
						// The expander's constructor takes only the id and name, so the remaining
						// metadata is copied from the loaded playlist by hand.
						playlistExpander.description = playlist.description;
						playlistExpander.category = playlist.category;
						playlistExpander.version = playlist.version;
						playlistExpander.language = playlist.language;
						result = playlistExpander
						         .expand(files, titles, desc, types).toPlaylist();
					}
				}
			}
			// A cancel that arrives during expand is reported with the id captured before
			// expansion began.
			if (playlistExpander != null && playlistExpander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, origPlaylistId);
				return;
			}
			// The expanded playlist replaces loadedPlaylist before the broadcast, so a later SAVE
			// writes the expanded version. The optional save runs after the EXPANDED broadcast on
			// the same worker thread.
			if (result != null) {
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(result);
				if (result != null) {
					Intent playlistExpandedIntent = new Intent();
					playlistExpandedIntent
					.setAction(ACTION_PREFIX
					           + "broadcast.PLAYLIST_EXPANDED");
					playlistExpandedIntent
					.addCategory(Intent.CATEGORY_DEFAULT);
					loadedPlaylist = result;
					playlistExpandedIntent.putExtra(EXTRA_PREFIX
					                                + "PLAYLIST_ID",
					        result.id);
					broadcaster.sendBroadcast(playlistExpandedIntent);
				}
				if (saveAfterExpanding) {
					savePlaylist(result, filename);
				}
				return;
			}
			setStatus(PlaylistStatus.ERROR_EXPANDING);
			broadcastError(null, origPlaylistId);
			return;
		}
		if (ACTION_SAVE.equals(action)) {
			// savePlaylist sets SAVING again itself. Setting it here covers the case where
			// savePlaylist fails its checks and goes straight to ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			Playlist playlist = loadedPlaylist;
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(playlist, filename);
			return;
		}
		// The cancel work already happened in onStartCommand, so the queued cancel intent has
		// nothing left to do when it reaches the worker.
		if (ACTION_CANCEL.equals(action)) {
			return;
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (playlistLoader != null) {
				playlistLoader.loadState = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}

/*
 * Each test picks a manager class and screen number (by default the 472452 manager) and builds
 * request intents for it from prefix() and the shared EXTRA keys. start() creates the
 * IntentService once with Robolectric and registers for its broadcasts. run() delivers a request
 * with startCommand, and next() idles the main looper until a broadcast is queued. check()
 * compares that broadcast's action, its STATUS extra, and the status the manager's static
 * readStatus reports. assertJoined swaps type, screen, readStatus and current before the first
 * start(), because the receiver's filter is built from prefix() only once.
 */
package com.renrilin.ticktokofflinemusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

/**
 * Drives the playlist managers as Android does, through their intents, and reads back their
 * broadcasts and stored status. Audio472452_PlaylistManager is tested in full, the other five are
 * shown to be joined to Playlist by one run each.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	/**
	 * Extra keys share one prefix for every manager, while action and broadcast names come from
	 * prefix() per screen.
	 */
	private static final String EXTRA = "com.renrilin.ticktokofflinemusic.PlaylistManager.extra.";
	/**
	 * Every answer start() registers for; any other broadcast is not seen.
	 */
	private static final String[] BROADCASTS = {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"};
	/**
	 * This order is the field order in arrays(), and it must match the path, title, description,
	 * type order in tracks().
	 */
	private static final String[] ARRAYS = {"files", "titles", "descriptions", "track_types"};

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * A blocking queue lets next() wait with a timeout between looper idles.
	 */
	private final BlockingQueue<Intent> broadcasts = new LinkedBlockingQueue<>();
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			broadcasts.add(intent);
		}
	};
	/**
	 * Defaults for the fully tested manager; assertJoined replaces these four fields.
	 */
	private Class<? extends IntentService> type = Audio472452_PlaylistManager.class;
	private String screen = "472452";
	/**
	 * Reads the status the manager stored, through the app context.
	 */
	private Function<ContextWrapper, PlaylistStatus> readStatus = Audio472452_PlaylistManager::readStatus;
	/**
	 * The managers name this accessor differently (getLoadedPlaylist or getCurrentPlaylist), so it
	 * is passed in.
	 */
	private Supplier<Playlist> current = Audio472452_PlaylistManager::getLoadedPlaylist;
	private ServiceController<? extends IntentService> manager;
	/**
	 * Raised for each startCommand, so each request gets its own start id.
	 */
	private int startId;

	@After
	public void tearDown() {
		LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
		if (manager != null) {
			// Destroying the service ends its worker looper between tests.
			manager.destroy();
		}
	}

	@Test
	public void loadOfAShippedDefinitionGivesItsId() throws Exception {
		assertEquals("audio472452", check(run(load(asset(), 0)), "PLAYLIST_LOADED", PlaylistStatus.FRESH).getStringExtra(EXTRA + "PLAYLIST_ID"));
	}

	@Test
	public void loadOfAMissingFileIsNotFound() throws Exception {
		check(run(load("missing.json", 0)), "PLAYLIST_NOT_LOADED", PlaylistStatus.NOT_FOUND);
	}

	@Test
	public void loadOlderThanTheMaxAgeIsStale() throws Exception {
		// 60 * 60 * 1000 is 3,600,000 ms, one hour, and the shipped definition counts as older
		// than that.
		check(run(load(asset(), 60 * 60 * 1000)), "PLAYLIST_NOT_LOADED", PlaylistStatus.STALE);
	}

	@Test
	public void loadOfAnEmptyFileNameIsAnError() throws Exception {
		// An empty name answers with ERROR, unlike the broken file below, which answers with
		// PLAYLIST_NOT_LOADED.
		check(run(load("", 0)), "ERROR", PlaylistStatus.ERROR_LOADING);
	}

	@Test
	public void loadOfAFileThatIsNotAPlaylistIsAnError() throws Exception {
		try (FileOutputStream out = new FileOutputStream(new File(app.getFilesDir(), "broken.json"))) {
			// Writes a truncated JSON object, so the file exists but cannot be parsed.
			out.write("{\"id\": ".getBytes("UTF-8"));
		}
		check(run(load("broken.json", 0)), "PLAYLIST_NOT_LOADED", PlaylistStatus.ERROR_LOADING);
	}

	@Test
	public void expandMakesTheScreensTracks() throws Exception {
		// Expansion works on the loaded playlist, so a load always comes first.
		run(load(asset(), 0));
		assertEquals("audio472452", check(run(expand()), "PLAYLIST_EXPANDED", PlaylistStatus.EXPANDED).getStringExtra(EXTRA + "PLAYLIST_ID"));
		assertEquals(arrays(), tracks(current.get()));
	}

	@Test
	public void expandOfArraysOfDifferentLengthsIsAnError() throws Exception {
		run(load(asset(), 0));
		// Only the files array is swapped for screen 472455's; the other three stay 472452's.
		check(run(expand().putExtra(EXTRA + "FILES_RES_ID", R.array.audio472455_files)), "ERROR", PlaylistStatus.ERROR_EXPANDING);
	}

	@Test
	public void saveThenLoadGivesTheSameTracksBack() throws Exception {
		run(load(asset(), 0));
		run(expand());
		final Playlist expanded = current.get();
		check(run(request("SAVE", "saved.json")), "PLAYLIST_SAVED", PlaylistStatus.SAVED);
		check(run(load("saved.json", 0)), "PLAYLIST_LOADED", PlaylistStatus.FRESH);
		// assertNotSame shows the load built a new Playlist rather than keeping the expanded one.
		assertNotSame(expanded, current.get());
		assertEquals(arrays(), tracks(current.get()));
	}

	@Test
	public void saveThatCannotWriteIsAnError() throws Exception {
		run(load(asset(), 0));
		// The folder does not exist under the working directory, so the write fails.
		check(run(request("SAVE", "no-such-folder/saved.json")), "ERROR", PlaylistStatus.ERROR_SAVING);
	}

	@Test
	public void cancelStopsALoadThatIsWaitingToRun() throws Exception {
		// The service and its looper must exist before work can be posted to them.
		start();
		// Holds the worker thread, so the load is still queued when the cancel arrives.
		final Semaphore worker = new Semaphore(0);
		// mServiceLooper is IntentService's private worker looper, read by reflection; the posted
		// task blocks the worker until the release.
		new Handler(ReflectionHelpers.<Looper>getField(manager.get(), "mServiceLooper")).post(worker::acquireUninterruptibly);
		manager.withIntent(load(asset(), 0)).startCommand(0, ++startId);
		// Both requests are delivered while the worker is still blocked.
		manager.withIntent(request("CANCEL", null)).startCommand(0, ++startId);
		worker.release();
		// The answer only comes after the release, so next() waits for it instead of run().
		check(next(), "ERROR", PlaylistStatus.CANCELLED_LOADING);
	}

	@Test
	public void manager471013IsJoined() throws Exception {
		assertJoined(Audio471013_PlaylistManager.class, "471013", Audio471013_PlaylistManager::readStatus, Audio471013_PlaylistManager::getCurrentPlaylist);
	}

	@Test
	public void manager472455IsJoined() throws Exception {
		assertJoined(Audio472455_PlaylistManager.class, "472455", Audio472455_PlaylistManager::readStatus, Audio472455_PlaylistManager::getCurrentPlaylist);
	}

	@Test
	public void manager472457IsJoined() throws Exception {
		assertJoined(Audio472457_PlaylistManager.class, "472457", Audio472457_PlaylistManager::readStatus, Audio472457_PlaylistManager::getLoadedPlaylist);
	}

	@Test
	public void manager472459IsJoined() throws Exception {
		assertJoined(Audio472459_PlaylistManager.class, "472459", Audio472459_PlaylistManager::readStatus, Audio472459_PlaylistManager::getLoadedPlaylist);
	}

	@Test
	public void manager472461IsJoined() throws Exception {
		assertJoined(Audio472461_PlaylistManager.class, "472461", Audio472461_PlaylistManager::readStatus, Audio472461_PlaylistManager::getCurrentPlaylist);
	}

	/**
	 * Runs a missing load, a load, an expansion saved on the way, and a load of what was saved.
	 */
	private void assertJoined(final Class<? extends IntentService> type, final String screen,
			final Function<ContextWrapper, PlaylistStatus> readStatus, final Supplier<Playlist> current) throws Exception {
		// These are set before the first run(), since start() builds the filter from prefix()
		// once.
		this.type = type;
		this.screen = screen;
		this.readStatus = readStatus;
		this.current = current;
		check(run(load("missing.json", 0)), "PLAYLIST_NOT_LOADED", PlaylistStatus.NOT_FOUND);
		assertEquals("audio" + screen, check(run(load(asset(), 0)), "PLAYLIST_LOADED", PlaylistStatus.FRESH).getStringExtra(EXTRA + "PLAYLIST_ID"));
		final Intent expandAndSave = expand().putExtra(EXTRA + "FILENAME", "joined.json").putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
		// SAVE_AFTER_EXPANDING yields two broadcasts: PLAYLIST_EXPANDED first, then
		// PLAYLIST_SAVED, fetched by next().
		assertEquals(prefix() + "broadcast.PLAYLIST_EXPANDED", run(expandAndSave).getAction());
		check(next(), "PLAYLIST_SAVED", PlaylistStatus.SAVED);
		check(run(load("joined.json", 0)), "PLAYLIST_LOADED", PlaylistStatus.FRESH);
		assertEquals(arrays(), tracks(current.get()));
	}

	private String prefix() {
		// Screen "472452" gives "com.renrilin.ticktokofflinemusic.Audio472452.PlaylistManager.".
		return "com.renrilin.ticktokofflinemusic.Audio" + screen + ".PlaylistManager.";
	}

	private String asset() {
		// Screen "472452" gives "audio472452_playlist.json".
		return "audio" + screen + "_playlist.json";
	}

	private Intent request(final String action, final String filename) {
		// EXPAND and CANCEL pass a null file name, which is stored as a null extra.
		return new Intent(prefix() + "action." + action).setClass(app, type).putExtra(EXTRA + "FILENAME", filename);
	}

	private Intent load(final String filename, final long maxAgeMillis) {
		return request("LOAD", filename).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAgeMillis);
	}

	/**
	 * @return an expand request naming the screen's four string-arrays
	 */
	private Intent expand() {
		final Intent intent = request("EXPAND", null);
		for (final String array : ARRAYS) {
			// "track_types" gives the key EXTRA + "TRACK_TYPES_RES_ID", holding the id of
			// audio<screen>_track_types.
			intent.putExtra(EXTRA + array.toUpperCase() + "_RES_ID", arrayId(array));
		}
		return intent;
	}

	private int arrayId(final String array) {
		// getIdentifier returns 0 when the screen has no such array.
		return app.getResources().getIdentifier("audio" + screen + "_" + array, "array", app.getPackageName());
	}

	/**
	 * @return the screen's tracks as read from its string-arrays, one "path title description type" each
	 */
	private List<String> arrays() {
		final Resources resources = app.getResources();
		final List<String> tracks = new ArrayList<>();
		final String[] files = resources.getStringArray(arrayId("files"));
		// The other arrays are indexed by the files positions; a shorter one throws
		// ArrayIndexOutOfBoundsException.
		for (int i = 0; i < files.length; i++) {
			final StringBuilder track = new StringBuilder(files[i]);
			for (final String array : ARRAYS) {
				// files already starts the string.
				if (!array.equals("files")) {
					track.append(' ').append(resources.getStringArray(arrayId(array))[i]);
				}
			}
			tracks.add(track.toString());
		}
		return tracks;
	}

	private static List<String> tracks(final Playlist playlist) {
		// Uses the same layout as arrays(), so the lists are equal only when every field of every
		// track matches in order.
		return playlist.tracks.stream().map(track -> track.path + " " + track.title + " " + track.description + " " + track.type)
				.collect(Collectors.toList());
	}

	private void start() {
		// Only the first call creates the service and registers the receiver; later calls reuse
		// them.
		if (manager == null) {
			final IntentFilter filter = new IntentFilter();
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			for (final String broadcast : BROADCASTS) {
				filter.addAction(prefix() + "broadcast." + broadcast);
			}
			LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
			// create() runs onCreate, which starts the IntentService's worker looper.
			manager = Robolectric.buildService(type, null).create();
		}
	}

	/**
	 * Starts the manager with the request and waits for the broadcast that answers it.
	 */
	private Intent run(final Intent request) throws InterruptedException {
		start();
		manager.withIntent(request).startCommand(0, ++startId);
		return next();
	}

	/**
	 * The worker thread broadcasts through the main looper, so this runs that until a broadcast
	 * arrives, for 10 s at most.
	 */
	private Intent next() throws InterruptedException {
		Intent broadcast = null;
		// 1000 rounds of a 10 ms poll gives about 10 s, plus the time spent idling.
		for (int i = 0; i < 1000 && broadcast == null; i++) {
			// Idling runs the main-thread work posted so far, including delivery of local
			// broadcasts.
			shadowOf(Looper.getMainLooper()).idle();
			broadcast = broadcasts.poll(10, TimeUnit.MILLISECONDS);
		}
		assertNotNull("no broadcast", broadcast);
		return broadcast;
	}

	/**
	 * Asserts the broadcast, its status extra where it has one, and the status readStatus reads.
	 */
	private Intent check(final Intent broadcast, final String name, final PlaylistStatus status) {
		assertEquals(prefix() + "broadcast." + name, broadcast.getAction());
		// Only ERROR and PLAYLIST_NOT_LOADED carry STATUS; for the others the extra must be
		// absent.
		final boolean carriesStatus = name.equals("ERROR") || name.equals("PLAYLIST_NOT_LOADED");
		assertEquals(carriesStatus ? status.name() : null, broadcast.getStringExtra(EXTRA + "STATUS"));
		// The stored status must agree with the broadcast.
		assertEquals(status, readStatus.apply(app));
		return broadcast;
	}
}

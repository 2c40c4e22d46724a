/*
 * Each test starts a loopback HTTP server whose answer depends on the request path, binds
 * AudioCacheService through ServicePump, and registers for the service's local broadcasts. The
 * paths work like this: ".html" gives an HTML page, "/missing" gives a 404, "/slow" gives a 3 MiB
 * body that stalls part way until the test releases it, and any other path gives the 100,000-byte
 * tone. Tests act through the bound CacheManager or by starting the service with action intents.
 * They then wait in await(), which consumes the first matching broadcast, so a later await for the
 * same action needs a new one. Cache files are app-private files named after the cache, each
 * holding a JSON object from URI to local path.
 */
package com.renrilin.ticktokofflinemusic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import com.renrilin.ticktokofflinemusic.CacheItem.Status;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

/**
 * The offline cache as Android runs it: AudioCacheService, bound and started, drives FileDownloader
 * against an HTTP server on 127.0.0.1 and the loader, saver and updater against the app's files.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Every action and extra key is built from this, e.g. PREFIX + "extra.FROM_URI".
     */
    private static final String PREFIX = "com.renrilin.ticktokofflinemusic.";
    /**
     * Body for any ordinary path; at 100,000 bytes it is far below one progress chunk, and the
     * test checks that the progress shown for it is its full length.
     */
    private static final byte[] TONE = new byte[100_000];
    /**
     * 3 << 20 is 3,145,728 bytes; only the length matters, so it is never filled.
     */
    private static final byte[] SLOW = new byte[3 << 20];

    static {
        // The fixed seed gives the same bytes on every run, so the downloaded file can be compared
        // byte for byte.
        new Random(4).nextBytes(TONE);
    }

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Binds the services and runs until a condition holds; destroyAll in tearDown ends them.
     */
    private final ServicePump host = new ServicePump();
    /**
     * Broadcasts not yet consumed by await(); statuses() reads it without removing anything.
     */
    private final List<Intent> received = new ArrayList<>();
    /**
     * Holds back the rest of the /slow body; it is released by a test or by tearDown, and the
     * server gives up waiting after 10 s.
     */
    private final CountDownLatch releaseSlow = new CountDownLatch(1);
    /**
     * Counts every HTTP exchange, so a test can prove a cached track was not fetched again.
     */
    private final AtomicInteger requests = new AtomicInteger();
    /**
     * Snapshot of the download notification taken at a PROGRESS broadcast; a non-null value means
     * at least one chunk was reported.
     */
    private Notification progressShown;
    private HttpServer server;
    private String base;
    private CacheManager cache;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
            // Only PROGRESS takes a snapshot; every other action is just queued in received.
            if (intent.getAction().endsWith("PROGRESS")) {
                progressShown = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(R.id.audio_download_notification);
            }
        }
    };

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the OS pick a free port; base records the one chosen.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            String path = exchange.getRequestURI().getPath();
            // ".html" is checked before "/slow", so "/slow.html" would get the HTML page;
            // "/tone-a.wav" matches neither and gets TONE.
            byte[] body = path.endsWith(".html") ? "<html></html>".getBytes() : path.startsWith("/slow") ? SLOW : TONE;
            exchange.getResponseHeaders().add("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/x-wav");
            // A length of -1 tells HttpServer that the 404 has no body, so nothing is written for
            // /missing.
            exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, path.startsWith("/missing") ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                // Identity comparison works because body was assigned the very SLOW array.
                if (body == SLOW) {
                    // Past FileDownloader's 2 MiB progress chunk, then waits for the test.
                    out.write(body, 0, (2 << 20) + 1024);
                    // Flushing pushes the first 2,098,176 bytes ((2 << 20) + 1024) to the client
                    // while the response stays open, so the downloader passes its first progress
                    // point and then blocks.
                    out.flush();
                    // Whether released or timed out, the remaining 1,047,552 bytes are written
                    // afterwards.
                    releaseSlow.await(10, TimeUnit.SECONDS);
                    out.write(body, (2 << 20) + 1024, body.length - (2 << 20) - 1024);
                } else if (!path.startsWith("/missing")) {
                    out.write(body);
                }
            } catch (InterruptedException e) {
                // The handler may only throw IOException, so the interruption is wrapped.
                throw new RuntimeException(e);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();

        host.bind(AudioCacheService.class);
        app.bindService(new Intent(app, AudioCacheService.class), new ServiceConnection() {
            @Override
            @SuppressWarnings("unchecked")
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // The cast cannot be checked for its generic type at run time, hence the
                // suppressed warning.
                cache = ((ServiceBinder<CacheManager>) binder).getService();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        // Every test uses cache, so setUp waits until onServiceConnected has set it.
        host.runUntil("bound", () -> cache != null);

        // After the service's own receivers, so PROGRESS finds the notification already updated.
        IntentFilter filter = new IntentFilter(PREFIX + "FileDownloader.broadcast.PROGRESS");
        filter.addAction(PREFIX + "FileDownloader.broadcast.CANCELLED");
        // The AudioCache broadcasts the tests await; each full name is PREFIX +
        // "AudioCache.broadcast." + the action.
        for (String action : new String[] {"STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "LOADED", "SAVED"}) {
            filter.addAction(PREFIX + "AudioCache.broadcast." + action);
        }
        // An intent matches only if each of its categories is in the filter, so this lets
        // broadcasts that carry CATEGORY_DEFAULT through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        // Opens the gate first, so a stalled /slow handler finishes instead of holding the
        // transfer for up to 10 s while services are destroyed.
        releaseSlow.countDown();
        host.destroyAll();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        // Delay 0 stops the server without waiting for open exchanges.
        server.stop(0);
    }

    @Test
    public void downloadsATrackForOfflinePlayAndReportsItToTheBoundCaller() throws Exception {
        // The cache file is made active before queueing, so the finished download is saved into
        // "job1".
        cache.setActiveCache("job1");
        String uri = base + "/tone-a.wav";
        assertTrue(cache.queueDownload(uri));
        // The item is QUEUED as soon as queueDownload returns, before any transfer starts.
        assertEquals(Status.QUEUED, cache.getCacheItem(uri).status);
        assertEquals(uri, await("DOWNLOADING").getStringExtra(PREFIX + "extra.FROM_URI"));
        assertEquals(cache.getCachePath(uri), await("DOWNLOADED").getStringExtra(PREFIX + "extra.TO_PATH"));
        // STATUS_CHANGE broadcasts are never consumed by await, so all three are still in
        // received, in order.
        assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(uri));
        assertTrue(cache.isInCache(uri));
        assertArrayEquals(TONE, Files.readAllBytes(new File(cache.getCachePath(uri)).toPath()));
        // The snapshot taken at PROGRESS shows the whole 100,000 bytes.
        assertEquals(TONE.length, progressShown.extras.getInt(Notification.EXTRA_PROGRESS));
        assertNull(notification());
        assertEquals("job1", await("SAVED").getStringExtra(PREFIX + "extra.FILENAME"));
        // The saved cache file maps the URI to the same path the service reports.
        assertEquals(cache.getCachePath(uri), new JSONObject(read("job1")).getString(uri));

        app.startService(new Intent(PREFIX + "AudioCache.action.DOWNLOAD").setClass(app, AudioCacheService.class)
                .putExtra(PREFIX + "extra.FROM_URI", uri));
        assertEquals(uri, await("ALREADY_IN_CACHE").getStringExtra(PREFIX + "extra.FROM_URI"));
        // Still one request: the second DOWNLOAD was answered from the cache.
        assertEquals(1, requests.get());
        // Nothing was started, so the downloading notification does not come back.
        assertNull(notification());
    }

    @Test
    public void refusesAnHtmlAnswer() throws Exception {
        String uri = base + "/tone.html";
        cache.queueDownload(uri);
        // The ERROR extra FILE carries the URI that was refused.
        Intent error = await("ERROR");
        assertEquals("Unacceptable MIME type text/html: " + uri, error.getStringExtra(PREFIX + "extra.ERROR_MESSAGE"));
        assertEquals(uri, error.getStringExtra(PREFIX + "extra.FILE"));
        assertEquals(Status.ERROR, cache.getCacheItem(uri).status);
        // A refused answer leaves no file at the cache path.
        assertFalse(new File(cache.getCachePath(uri)).exists());
    }

    @Test
    public void reportsAnHttpErrorAnUnreachableHostAndMissingParameters() throws Exception {
        cache.queueDownload(base + "/missing.wav");
        assertEquals("HTTP 404 Not Found: " + base + "/missing.wav", await("ERROR").getStringExtra(PREFIX + "extra.ERROR_MESSAGE"));

        // Binding port 0 and closing it at once yields a loopback port that is very likely free,
        // so connecting to it is refused.
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        String unreachable = "http://127.0.0.1:" + closed.getLocalPort() + "/tone.wav";
        closed.close();
        cache.queueDownload(unreachable);
        assertTrue(await("ERROR").getStringExtra(PREFIX + "extra.ERROR_MESSAGE").contains("Connection refused"));
        assertEquals(Status.ERROR, cache.getCacheItem(unreachable).status);

        // FileDownloader is started directly with an empty cache file name, which it reports as
        // "Invalid parameters".
        app.startService(new Intent(app, FileDownloader.class).putExtra(PREFIX + "extra.FROM_URI", base + "/tone.wav")
                .putExtra(PREFIX + "extra.AUDIO_CACHE_FILENAME", ""));
        assertEquals("Invalid parameters", await("ERROR").getStringExtra(PREFIX + "extra.ERROR_MESSAGE"));
    }

    @Test
    public void cancelsARunningDownload() throws Exception {
        String uri = base + "/slow.wav";
        cache.queueDownload(uri);
        // The first PROGRESS only comes once more than 2 MiB has arrived, so the transfer is known
        // to be mid-stream here.
        host.runUntil("2 MiB read", () -> progressShown != null);
        cache.cancelDownload(uri);
        // The status becomes CANCELLED while the server is still holding back the rest of the
        // body.
        host.runUntil("cancelled", () -> cache.getCacheItem(uri).status == Status.CANCELLED);
        // Sends the rest, so the blocked transfer can return and see the cancel.
        releaseSlow.countDown();
        // The ".part" file next to the cache path is gone once the stopped transfer has cleaned
        // up.
        host.runUntil("transfer stopped", () -> !new File(cache.getCachePath(uri) + ".part").exists());
        assertFalse(new File(cache.getCachePath(uri)).exists());
        assertEquals(Status.CANCELLED, cache.getCacheItem(uri).status);
    }

    @Test
    public void aCancelAnsweredAfterTheActiveCacheSwitchedStillEndsTheDownload() throws Exception {
        cache.setActiveCache("first");
        String uri = base + "/slow.wav";
        cache.queueDownload(uri);
        await("DOWNLOADING");
        assertNotNull(notification());
        cache.cancelDownload(uri);
        cache.setActiveCache("second");
        releaseSlow.countDown();
        host.runUntil("the downloading notification removed", () -> notification() == null);
    }

    @Test
    public void deletesACachedTrack() throws Exception {
        String uri = download(base + "/tone.wav");
        String path = cache.getCachePath(uri);
        // The DELETE action is started as an intent, the way the notification or another component
        // would send it.
        app.startService(new Intent(PREFIX + "AudioCache.action.DELETE").setClass(app, AudioCacheService.class)
                .putExtra(PREFIX + "extra.FROM_URI", uri));
        assertEquals(path, await("DELETED").getStringExtra(PREFIX + "extra.TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(cache.isInCache(uri));
    }

    @Test
    public void reportsACachedFileThatCannotBeDeleted() throws Exception {
        String uri = download(base + "/tone.wav");
        File path = new File(cache.getCachePath(uri));
        // A folder that is not empty cannot be deleted, even by root.
        assertTrue(path.delete() && new File(path, "inside").mkdirs());
        // deleteCache returns true even though the deletion then fails and is reported by
        // broadcast.
        assertTrue(cache.deleteCache(uri));
        assertEquals("Unable to delete the file " + path, await("ERROR").getStringExtra(PREFIX + "extra.ERROR_MESSAGE"));
        // A failed deletion keeps the track listed in the cache.
        assertTrue(cache.isInCache(uri));
    }

    @Test
    public void loadsAndSavesTheActiveCacheFile() throws Exception {
        // The cache file is written before activation, so the LOADED broadcast comes from reading
        // it.
        write("job5", "{\"" + base + "/a.wav\": \"/music/a.wav\"}");
        cache.setActiveCache("job5");
        assertEquals("job5", await("LOADED").getStringExtra(PREFIX + "extra.FILENAME"));
        assertEquals("/music/a.wav", cache.getCachePath(base + "/a.wav"));
        assertTrue(cache.isInCache(base + "/a.wav"));

        // Marking the track unsaved and saving with ONLY_IF_CHANGED writes an empty object, so the
        // unsaved entry is left out.
        cache.setSaved(base + "/a.wav", false);
        app.startService(new Intent(PREFIX + "AudioCache.action.SAVE_CACHE").setClass(app, AudioCacheService.class)
                .putExtra(PREFIX + "extra.ONLY_IF_CHANGED", true));
        assertEquals("job5", await("SAVED").getStringExtra(PREFIX + "extra.FILENAME"));
        assertEquals("{}", read("job5"));
    }

    @Test
    public void recordsADownloadMadeForACacheFileNoLongerActive() throws Exception {
        cache.setActiveCache("first");
        String uri = base + "/slow.wav";
        cache.queueDownload(uri);
        await("DOWNLOADING");
        cache.setActiveCache("second");
        releaseSlow.countDown();
        assertEquals(uri, await("DOWNLOADED").getStringExtra(PREFIX + "extra.FROM_URI"));
        // The finished path is written into "first", the file active when the download began, and
        // the file there has the full 3,145,728 bytes.
        String path = new JSONObject(read("first")).getString(uri);
        assertEquals(SLOW.length, new File(path).length());
        // The active map ("second") does not gain the track; it reappears only when "first" is
        // loaded again.
        assertFalse(cache.hasItem(uri));
        cache.setActiveCache("first");
        assertTrue(cache.isInCache(uri));
        assertEquals(Status.DOWNLOADED, cache.getCacheItem(uri).status);
    }

    @Test
    public void theFirstActiveCacheFileKeepsTheTracksDownloadedBeforeIt() throws Exception {
        String uri = download(base + "/tone.wav");
        cache.setActiveCache("job6");
        assertTrue(cache.isInCache(uri));
    }

    @Test
    public void loadingAMissingCacheFileIsAnErrorAndAMissingMergeIsNotAskedAgain() throws Exception {
        app.startService(new Intent(PREFIX + "AudioCache.action.LOAD_CACHE").setClass(app, AudioCacheService.class)
                .putExtra(PREFIX + "extra.FILENAME", "missing"));
        // A LOAD_CACHE of a file that does not exist gives ERROR with an empty FILE extra.
        assertEquals("", await("ERROR").getStringExtra(PREFIX + "extra.FILE"));

        cache.mergeCache("gone");
        // The failed merge is remembered under "notfound_gone" in the "AudioCacheService"
        // preferences.
        host.runUntil("not found", () -> app.getSharedPreferences("AudioCacheService", 0).getBoolean("notfound_gone", false));
        cache.mergeCache("gone");
        // After the second merge of "gone" no service start is left queued.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void mergesACacheFileKeepingOneCopyOfATrack() throws Exception {
        File kept = new File(app.getFilesDir(), "kept.wav");
        File dropped = new File(app.getFilesDir(), "dropped.wav");
        // Both copies really exist, so the test can see which one the merge deletes.
        assertTrue(kept.createNewFile() && dropped.createNewFile());
        // Both cache files map a.wav, to different copies; "other" also adds b.wav.
        write("active", "{\"" + base + "/a.wav\": \"" + dropped + "\"}");
        write("other", "{\"" + base + "/a.wav\": \"" + kept + "\", \"" + base + "/b.wav\": \"/music/b.wav\"}");
        cache.setActiveCache("active");
        await("LOADED");
        cache.mergeCache("other");
        assertEquals("other", await("LOADED").getStringExtra(PREFIX + "extra.FILENAME"));
        // The active map's copy is the one deleted, and the copy named in "other" is kept.
        assertEquals(dropped.getPath(), await("DELETED").getStringExtra(PREFIX + "extra.TO_PATH"));
        assertFalse(dropped.exists());
        assertTrue(kept.exists());
        assertEquals(kept.getPath(), cache.getCachePath(base + "/a.wav"));
        assertEquals("/music/b.wav", cache.getCachePath(base + "/b.wav"));
        // The merged-from cache file itself is removed after the merge.
        host.runUntil("other deleted", () -> !app.getFileStreamPath("other").exists());
    }

    /**
     * Waits for DOWNLOADED and returns the URI so callers can chain on it.
     */
    private String download(String uri) throws Exception {
        cache.queueDownload(uri);
        await("DOWNLOADED");
        return uri;
    }

    /**
     * The current download notification, or null when none is shown.
     */
    private Notification notification() {
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(R.id.audio_download_notification);
    }

    /**
     * Runs until a broadcast with the full action name is in received, then removes and returns
     * the earliest such broadcast.
     */
    private Intent await(String action) throws Exception {
        String name = PREFIX + "AudioCache.broadcast." + action;
        host.runUntil(action, () -> received.stream().anyMatch(intent -> name.equals(intent.getAction())));
        Intent intent = received.stream().filter(i -> name.equals(i.getAction())).findFirst().get();
        received.remove(intent);
        return intent;
    }

    /**
     * STATUS extras of this URI's STATUS_CHANGE broadcasts, in arrival order; received is left as
     * is.
     */
    private List<String> statuses(String uri) {
        return received.stream().filter(intent -> intent.getAction().endsWith("STATUS_CHANGE") && uri.equals(intent.getStringExtra(PREFIX + "extra.FILE")))
                .map(intent -> intent.getStringExtra(PREFIX + "extra.STATUS")).collect(Collectors.toList());
    }

    /**
     * Mode 0 is MODE_PRIVATE, which replaces any existing content.
     */
    private void write(String cacheFile, String json) throws Exception {
        try (FileOutputStream out = app.openFileOutput(cacheFile, 0)) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * getFileStreamPath names the same file that openFileOutput writes.
     */
    private String read(String cacheFile) throws Exception {
        return new String(Files.readAllBytes(app.getFileStreamPath(cacheFile).toPath()), StandardCharsets.UTF_8);
    }
}

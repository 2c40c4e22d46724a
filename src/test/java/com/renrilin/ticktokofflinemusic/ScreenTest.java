/*
 * Each test binds AudioService and AudioCacheService through ServicePump, opens a screen activity
 * with Robolectric, and runs until its track list has rows. The list is measured and laid out at
 * 480×800 on every lookup, so the RecyclerView has child views to read and click. Playback and tag
 * reading are faked with Robolectric's media shadows, keyed by a track's URL or its offline path.
 * When a track is kept offline, a loopback HTTP server serves files from stubs/music on the port
 * the track URL names. controller holds the open screen and musicServer the music server, so
 * tearDown can destroy the screen before the services and stop the server last.
 */
package com.renrilin.ticktokofflinemusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;

/**
 * The screens as the app joins them: each starts its playlist manager, lists the tracks, plays a
 * tapped track through AudioService, shows track info and keeps tracks offline through
 * AudioCacheService. Audio472452 is tested in full; the other five are shown to be joined.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ServicePump host = new ServicePump();
    /**
     * Kept so tests can read its private player field.
     */
    private AudioService audioService;
    /**
     * The most recently opened screen; theOtherFiveScreensAreJoined clears it after destroying
     * each screen.
     */
    private ActivityController<? extends AudioPlaylistActivity> controller;
    private HttpServer musicServer;

    @Before
    public void setUp() {
        // The cache maps are static, so one test's downloads would otherwise carry over.
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        // bind returns the service instance, kept for inspection.
        audioService = host.bind(AudioService.class);
        host.bind(AudioCacheService.class);
    }

    @After
    public void tearDown() {
        if (controller != null) {
            // The screen is destroyed before its services.
            controller.destroy();
        }
        host.destroyAll();
        if (musicServer != null) {
            musicServer.stop(0);
        }
    }

    @Test
    public void opensWithItsPlaylistsTracks() throws Exception {
        AudioPlaylistActivity screen = open(Audio472452.class);
        assertEquals("Audio 472452", text(screen, R.id.playlist_name));
        String[] titles = app.getResources().getStringArray(R.array.audio472452_titles);
        // Every track must have a row in the 480×800 layout.
        assertEquals(titles.length, list(screen).getChildCount());
        assertEquals(titles[1], text(row(screen, 1), R.id.track_title));
        // A track with no offline copy shows "Online".
        assertEquals("Online", text(row(screen, 1), R.id.track_state));
        ImageView header = screen.findViewById(R.id.header_image);
        // The header image arrives later, so it is waited for instead of asserted.
        host.runUntil("the header image", () -> header.getDrawable() != null);
    }

    @Test
    public void anImageWhoseTargetViewIsNoAncestorMeasuresByItsSpec() throws Exception {
        AudioPlaylistActivity screen = open(Audio472452.class);
        // targetView names track_list, which is a sibling of the image once it is added to the
        // screen, not an ancestor.
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.targetView, "@id/track_list")
                .addAttribute(R.attr.heightRatio, "0.5").build();
        AspectRatioImageView image = new AspectRatioImageView(screen, attrs);
        ((ViewGroup) screen.findViewById(R.id.screen)).addView(image);
        // Width EXACTLY 480, height AT_MOST 800; the width must come out as the spec's 480.
        image.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.AT_MOST));
        assertEquals(480, image.getMeasuredWidth());
    }

    @Test
    public void tapPlaysTheTrackThroughAudioService() throws Exception {
        AudioPlaylistActivity screen = open(Audio472452.class);
        String url = url(0);
        // MediaInfo(1000, 0) is a 1000 ms track with no preparation delay, which lets the shadow
        // player open this URL.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(1000, 0));
        row(screen, 0).performClick();
        host.runUntil("playing", () -> text(screen, R.id.now_playing).equals("Playing Tone A"));
    }

    @Test
    public void aTrackThatCannotBeOpenedShowsTheRecordedError() throws Exception {
        Audio472452 screen = open(Audio472452.class);
        // Opening url(1) now throws this IOException.
        ShadowMediaPlayer.addException(DataSource.toDataSource(url(1)), new IOException("no such track"));
        row(screen, 1).performClick();
        // The error is checked right after the click with no waiting, so it is recorded
        // synchronously.
        assertEquals("Unable to open Tone B", screen.errorMessage);
        assertEquals("Unable to open Tone B", text(screen, R.id.now_playing));
    }

    @Test
    public void aNewTrackListStopsThePlayingTrackOfThatPlaylist() throws Exception {
        AudioPlaylistActivity screen = open(Audio472452.class);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url(0)), new ShadowMediaPlayer.MediaInfo(1000, 0));
        row(screen, 0).performClick();
        // AudioService holds a player only while a track is playing.
        host.runUntil("playing", () -> ReflectionHelpers.getField(audioService, "player") != null);
        // Loading the playlist again ends playback, which clears the player field.
        app.startService(Audio472452_PlaylistManager.createLoadIntent(app, "audio472452_playlist.json"));
        host.runUntil("stopped", () -> ReflectionHelpers.getField(audioService, "player") == null);
    }

    @Test
    public void keepOfflineDownloadsTheTrackAndASecondActionDeletesIt() throws Exception {
        AudioPlaylistActivity screen = open(Audio472452.class);
        File copy = download(screen, 0);
        assertTrue(copy.length() > 0);
        // A second tap on the offline button deletes the copy.
        row(screen, 0).findViewById(R.id.track_offline).performClick();
        host.runUntil("deleted", () -> text(row(screen, 0), R.id.track_state).equals("Online"));
        assertFalse(copy.exists());
    }

    @Test
    public void trackInfoShowsTheTagsOfTheOfflineCopy() throws Exception {
        AudioPlaylistActivity screen = open(Audio472452.class);
        String path = download(screen, 2).getPath();
        // Tags are keyed by the offline copy's path, so they can only come from that file.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Testers");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        row(screen, 2).findViewById(R.id.track_info).performClick();
        // A progress dialog shows while tags are read and is replaced by the info dialog.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        host.runUntil("track info", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertEquals("Tone C", shadowOf(ShadowDialog.getLatestDialog()).getTitle());
        // The message lists the artist, the album, then the track URL, one per line.
        assertEquals("The Testers\nTones\n" + url(2), message(ShadowDialog.getLatestDialog()));
    }

    @Test
    public void trackInfoThatCannotBeReadShowsAToast() throws Exception {
        AudioPlaylistActivity screen = open(Audio472452.class);
        String path = download(screen, 2).getPath();
        // The retriever throws when given this path.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(path), new IllegalArgumentException("bad file"));
        row(screen, 2).findViewById(R.id.track_info).performClick();
        host.runUntil("toast", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theOtherFiveScreensAreJoined() throws Exception {
        // Each screen is checked in turn in one test.
        Class<?>[] screens = {Audio471013.class, Audio472455.class, Audio472457.class, Audio472459.class, Audio472461.class};
        for (Class<?> type : screens) {
            @SuppressWarnings("unchecked")
            AudioPlaylistActivity screen = open((Class<? extends AudioPlaylistActivity>) type);
            // substring(5) drops "Audio" from the class name: "Audio471013" gives "Audio 471013".
            assertEquals("Audio " + type.getSimpleName().substring(5), text(screen, R.id.playlist_name));
            // Info on a track with no offline copy shows its title and where it is, without tags.
            row(screen, 0).findViewById(R.id.track_info).performClick();
            Dialog info = ShadowDialog.getLatestDialog();
            assertEquals(type.getSimpleName(), "Tone A", shadowOf(info).getTitle());
            // Audio472461 shows "Test tone A" for its first track where the others show url(0).
            String where = type == Audio472461.class ? "Test tone A" : url(0);
            assertEquals(type.getSimpleName(), where, message(info));
            // Row 1 of every screen uses url(1), so it fails to open.
            ShadowMediaPlayer.addException(DataSource.toDataSource(url(1)), new IOException("no such track"));
            row(screen, 1).performClick();
            assertEquals(type.getSimpleName(), "Unable to open Tone B", text(screen, R.id.now_playing));
            controller.destroy();
            // Cleared so tearDown does not destroy this screen a second time.
            controller = null;
        }
    }

    private <T extends AudioPlaylistActivity> T open(Class<T> type) throws Exception {
        // setup() takes the activity through create, start, resume and visible.
        ActivityController<T> screen = Robolectric.buildActivity(type).setup();
        controller = screen;
        // Rows appear only after the playlist manager has answered.
        host.runUntil("tracks", () -> list(screen.get()).getChildCount() > 0);
        return screen.get();
    }

    /**
     * Keeps the track offline, served from stubs/music on the port its URL names.
     */
    private File download(AudioPlaylistActivity screen, int position) throws Exception {
        URI url = URI.create(url(position));
        // Bound to the port in the track URL, so the screen's own URL reaches this server.
        musicServer = HttpServer.create(new InetSocketAddress("127.0.0.1", url.getPort()), 0);
        musicServer.createContext("/", exchange -> {
            // The request path is appended to "stubs/music", a path relative to the working
            // directory.
            byte[] body = Files.readAllBytes(new File("stubs/music" + exchange.getRequestURI().getPath()).toPath());
            exchange.getResponseHeaders().add("Content-Type", "audio/x-wav");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        musicServer.start();
        row(screen, position).findViewById(R.id.track_offline).performClick();
        // "Saved offline" shows once AudioCacheService has finished the download.
        host.runUntil("download", () -> text(row(screen, position), R.id.track_state).equals("Saved offline"));
        // Reads the screen's private cacheManager to find where the copy was saved.
        CacheManager cache = ReflectionHelpers.getField(screen, "cacheManager");
        return new File(cache.getCachePath(url.toString()));
    }

    private String url(int position) {
        // The tests of the other five screens depend on their first two tracks using these same
        // URLs.
        return app.getResources().getStringArray(R.array.audio472452_files)[position];
    }

    private static RecyclerView list(AudioPlaylistActivity screen) {
        RecyclerView list = screen.findViewById(R.id.track_list);
        // Measuring and laying out on every call keeps the RecyclerView's children in step with
        // its current data.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list;
    }

    private static View row(AudioPlaylistActivity screen, int position) {
        // Child index equals track position only while the list is not scrolled.
        return list(screen).getChildAt(position);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * Searches the whole screen, where the View overload searches one row.
     */
    private static String text(AudioPlaylistActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static String message(Dialog dialog) {
        // android.R.id.message is the dialog's message text view.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }
}

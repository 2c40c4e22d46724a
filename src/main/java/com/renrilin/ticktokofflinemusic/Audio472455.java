/*
 * Connects the shared playlist screen to Audio472455_PlaylistManager and the audio472455
 * resources, and makes a new listener or runnable for each play or info request. The static
 * helpers take the screen as an explicit owner and work on its fields. showTrackInfo(owner) copies
 * whatever the six text fields hold at that moment, so they must be filled first.
 */
package com.renrilin.ticktokofflinemusic;

import android.content.Intent;

/**
 * Audio screen 472455: its playlist, played online or from the offline cache.
 */
public class Audio472455 extends AudioPlaylistActivity {
    /**
     * Passed to the base when a play request does not start; if it is null, the base shows its own
     * unable-to-open text for the track.
     */
    String errorMessage;
    String itemName;
    String artist;
    String album;
    String genre;
    String notes;
    String itemPath;
    boolean infoReady;

    public Audio472455() {
        // The name audio472455 gives the files audio472455_playlist.json and
        // audio472455_cache.json. The four arrays must stay in the order files, titles,
        // descriptions, types, because the EXPAND request reads them by that position.
        super(Audio472455_PlaylistManager.class, Audio472455_PlaylistManager.getActionPrefix(), "audio472455", R.array.audio472455_files,
                R.array.audio472455_titles, R.array.audio472455_descriptions, R.array.audio472455_track_types);
    }

    @Override
    Intent createLoadIntent() {
        return Audio472455_PlaylistManager.loadIntent(this, playlistFile);
    }

    @Override
    Playlist getLoadedPlaylist() {
        return Audio472455_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    PlaybackCallbacks.Listener createPlaybackListener(AudioItem item) {
        return new PlaybackListener(this, item);
    }

    @Override
    TrackInfoCallback createTrackInfoCallback(AudioItem item) {
        return new TrackInfoListener(this, item);
    }

    @Override
    Runnable createNoTrackInfoRunnable(AudioItem item) {
        return new EmptyTrackInfoRunnable(this, item);
    }

    @Override
    Runnable createTrackInfoErrorRunnable() {
        return new ErrorToastRunnable(this);
    }

    static void handleResult(Audio472455 owner, AudioItem item, Result result) {
        owner.showPlaybackResult(item, result, owner.errorMessage);
    }

    static void resetTrackInfo(Audio472455 owner) {
        owner.cancelTrackInfoLookup();
    }

    /**
     * This overloads the base's showTrackInfo(AudioItem) and is chosen by parameter type. itemName
     * becomes the dialog title, and each non-empty field that follows takes its own line.
     */
    static void showTrackInfo(Audio472455 owner) {
        owner.setTrackInfoText(owner.itemName, owner.artist, owner.album, owner.genre, owner.notes, owner.itemPath);
    }

    static void refreshTrackInfo(Audio472455 owner) {
        // Removing dialog 2 makes the next showDialog(2) build it again through onCreateDialog.
        owner.removeDialog(2);
    }
}

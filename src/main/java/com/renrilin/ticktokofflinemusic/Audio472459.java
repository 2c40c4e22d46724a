/*
 * Connects the shared playlist screen to Audio472459_PlaylistManager and the audio472459
 * resources. The base gets a new callback object for every play or info request. The helpers
 * forward to the base. updateTrackInfoDialog reads the six text fields at call time, so they must
 * be assigned first.
 */
package com.renrilin.ticktokofflinemusic;

import android.content.Intent;

/**
 * Audio screen 472459: its playlist, played online or from the offline cache.
 */
public class Audio472459 extends AudioPlaylistActivity {
    String errorMessage;
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoPath;
    /**
     * Set here and read by the per-request callbacks, not by the base class.
     */
    boolean infoDialogOpen;

    public Audio472459() {
        // Names audio472459_playlist.json and audio472459_cache.json. The arrays go by position in
        // the order files, titles, descriptions, types.
        super(Audio472459_PlaylistManager.class, Audio472459_PlaylistManager.getActionPrefix(), "audio472459", R.array.audio472459_files,
                R.array.audio472459_titles, R.array.audio472459_descriptions, R.array.audio472459_track_types);
    }

    @Override
    Intent createLoadIntent() {
        return Audio472459_PlaylistManager.createLoadIntent(this, playlistFile);
    }

    @Override
    Playlist getLoadedPlaylist() {
        return Audio472459_PlaylistManager.getLoadedPlaylist();
    }

    @Override
    PlaybackCallbacks.Listener createPlaybackListener(AudioItem item) {
        return new Audio472459PlaybackListener(this, item);
    }

    @Override
    TrackInfoCallback createTrackInfoCallback(AudioItem item) {
        return new Audio472459TrackInfoCallback(this, item);
    }

    @Override
    Runnable createNoTrackInfoRunnable(AudioItem item) {
        return new Audio472459ClearInfoRunnable(this, item);
    }

    @Override
    Runnable createTrackInfoErrorRunnable() {
        return new Audio472459ErrorToastRunnable(this);
    }

    void handleResult(AudioItem item, Result result) {
        showPlaybackResult(item, result, errorMessage);
    }

    void stopTrackInfoLookup() {
        cancelTrackInfoLookup();
    }

    void updateTrackInfoDialog() {
        setTrackInfoText(infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoPath);
    }

    void refreshTrackList() {
        // This rebinds every list row instead of removing dialog 2. The dialog still gets new text
        // each time it is shown, through the base's onPrepareDialog.
        refreshList();
    }
}

/*
 * Connects the shared playlist screen to Audio472461_PlaylistManager, which supplies the action
 * prefix through getPrefix. The base gets a new callback object for every play or info request.
 * applyTrackInfo copies the six text fields into dialog 2's text when it is called, so they must
 * be filled first.
 */
package com.renrilin.ticktokofflinemusic;

import android.content.Intent;

/**
 * Audio screen 472461: its playlist, played online or from the offline cache.
 */
public class Audio472461 extends AudioPlaylistActivity {
    String errorMessage;
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    /**
     * Passed last to setTrackInfoText, so when it is non-empty it appears after the comment line.
     */
    String infoDescription;
    boolean trackInfoReady;

    public Audio472461() {
        // Names audio472461_playlist.json and audio472461_cache.json. The arrays are read by
        // position: files, titles, descriptions, types.
        super(Audio472461_PlaylistManager.class, Audio472461_PlaylistManager.getPrefix(), "audio472461", R.array.audio472461_files,
                R.array.audio472461_titles, R.array.audio472461_descriptions, R.array.audio472461_track_types);
    }

    @Override
    Intent createLoadIntent() {
        return Audio472461_PlaylistManager.createLoadIntent(this, playlistFile);
    }

    @Override
    Playlist getLoadedPlaylist() {
        return Audio472461_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    PlaybackCallbacks.Listener createPlaybackListener(AudioItem item) {
        return new ItemPlaybackListener(this, item);
    }

    @Override
    TrackInfoCallback createTrackInfoCallback(AudioItem item) {
        return new ItemTrackInfoCallback(this, item);
    }

    @Override
    Runnable createNoTrackInfoRunnable(AudioItem item) {
        return new ItemDialogRunnable(this, item);
    }

    @Override
    Runnable createTrackInfoErrorRunnable() {
        return new TrackInfoErrorRunnable(this);
    }

    void handlePlaybackResult(AudioItem item, Result result) {
        showPlaybackResult(item, result, errorMessage);
    }

    void cancelTrackInfoRequest() {
        cancelTrackInfoLookup();
    }

    void applyTrackInfo() {
        setTrackInfoText(infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoDescription);
    }

    void refreshViews() {
        // Rebinds all rows so that each one shows its current cache state again.
        refreshList();
    }
}

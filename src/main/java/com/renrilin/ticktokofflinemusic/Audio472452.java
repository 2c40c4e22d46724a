package com.renrilin.ticktokofflinemusic;

import android.content.Intent;

/**
 * Audio screen 472452: its playlist, played online or from the offline cache.
 */
public class Audio472452 extends AudioPlaylistActivity {
    String errorMessage;
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoLocation;
    boolean showingTrackInfo;

    public Audio472452() {
        super(Audio472452_PlaylistManager.class, Audio472452_PlaylistManager.getPrefsPrefix(), "audio472452", R.array.audio472452_files,
                R.array.audio472452_titles, R.array.audio472452_descriptions, R.array.audio472452_track_types);
    }

    @Override
    Intent createLoadIntent() {
        return Audio472452_PlaylistManager.createLoadIntent(this, playlistFile);
    }

    @Override
    Playlist getLoadedPlaylist() {
        return Audio472452_PlaylistManager.getLoadedPlaylist();
    }

    @Override
    PlaybackCallbacks.Listener createPlaybackListener(AudioItem item) {
        return new Audio472452$16(this, item);
    }

    @Override
    TrackInfoCallback createTrackInfoCallback(AudioItem item) {
        return new Audio472452$17(this, item);
    }

    @Override
    Runnable createNoTrackInfoRunnable(AudioItem item) {
        return new Audio472452$18(this, item);
    }

    @Override
    Runnable createTrackInfoErrorRunnable() {
        return new Audio472452$19(this);
    }

    void onItemResult(AudioItem item, Result result) {
        showPlaybackResult(item, result, errorMessage);
    }

    void clearPendingRequest() {
        cancelTrackInfoLookup();
    }

    void refreshTrackInfo() {
        setTrackInfoText(infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoLocation);
    }

    void prepareInfoDialog() {
        removeDialog(2);
    }
}

package com.renrilin.ticktokofflinemusic;

import android.content.Intent;

/**
 * Audio screen 471013: its playlist, played online or from the offline cache.
 */
public class Audio471013 extends AudioPlaylistActivity {
    String errorMessage;
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoLocation;
    boolean showingTrackInfo;

    public Audio471013() {
        super(Audio471013_PlaylistManager.class, Audio471013_PlaylistManager.getPrefix(), "audio471013", R.array.audio471013_files,
                R.array.audio471013_titles, R.array.audio471013_descriptions, R.array.audio471013_track_types);
    }

    @Override
    Intent createLoadIntent() {
        return Audio471013_PlaylistManager.createLoadIntent(this, playlistFile);
    }

    @Override
    Playlist getLoadedPlaylist() {
        return Audio471013_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    PlaybackCallbacks.Listener createPlaybackListener(AudioItem item) {
        return new Audio471013$16(this, item);
    }

    @Override
    TrackInfoCallback createTrackInfoCallback(AudioItem item) {
        return new Audio471013$17(this, item);
    }

    @Override
    Runnable createNoTrackInfoRunnable(AudioItem item) {
        return new Audio471013$18(this, item);
    }

    @Override
    Runnable createTrackInfoErrorRunnable() {
        return new Audio471013$19(this);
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

/*
 * Connects the shared playlist screen to Audio472457_PlaylistManager and the audio472457
 * resources. The base gets a new playback listener, info callback or runnable for each request.
 * The instance helpers forward to the base and read the seven fields, so those must be set before
 * applyTrackInfo for dialog 2 to show them.
 */
package com.renrilin.ticktokofflinemusic;

import android.content.Intent;

/**
 * Audio screen 472457: its playlist, played online or from the offline cache.
 */
public class Audio472457 extends AudioPlaylistActivity {
    String errorMessage;
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    /**
     * Goes in the slot where the other screens pass genre. setTrackInfoText treats every field the
     * same, so the year shows between album and comment.
     */
    String trackYear;
    String trackComment;
    String trackPath;
    boolean showingTrackInfo;

    public Audio472457() {
        // Builds the definition name audio472457_playlist.json and the cache name
        // audio472457_cache.json. The arrays must stay in the order files, titles, descriptions,
        // types.
        super(Audio472457_PlaylistManager.class, Audio472457_PlaylistManager.getActionPrefix(), "audio472457", R.array.audio472457_files,
                R.array.audio472457_titles, R.array.audio472457_descriptions, R.array.audio472457_track_types);
    }

    @Override
    Intent createLoadIntent() {
        return Audio472457_PlaylistManager.createLoadIntent(this, playlistFile);
    }

    @Override
    Playlist getLoadedPlaylist() {
        return Audio472457_PlaylistManager.getLoadedPlaylist();
    }

    @Override
    PlaybackCallbacks.Listener createPlaybackListener(AudioItem item) {
        return new Audio472457_PlaybackListener(this, item);
    }

    @Override
    TrackInfoCallback createTrackInfoCallback(AudioItem item) {
        return new Audio472457_TrackInfoCallback(this, item);
    }

    @Override
    Runnable createNoTrackInfoRunnable(AudioItem item) {
        return new Audio472457_ShowTrackDialog(this, item);
    }

    @Override
    Runnable createTrackInfoErrorRunnable() {
        return new Audio472457_TrackInfoErrorRunnable(this);
    }

    void onResult(AudioItem item, Result result) {
        showPlaybackResult(item, result, errorMessage);
    }

    void stopTrackInfoLookup() {
        cancelTrackInfoLookup();
    }

    void applyTrackInfo() {
        setTrackInfoText(trackTitle, trackArtist, trackAlbum, trackYear, trackComment, trackPath);
    }

    void prepareTrackDialog() {
        // Removing dialog 2 first means the next showDialog(2) creates it anew from the current
        // title and text.
        removeDialog(2);
    }
}

/*
 * Binds the shared playlist screen to one playlist: the manager class, its action prefix, an id
 * and four resource arrays go to AudioPlaylistActivity. The overrides return the manager's load
 * intent and loaded playlist, plus new callback objects per item. Error messages from onStatus
 * wait in errorMessage until the item's result is shown. Each track info handler first removes
 * dialog 3; on success the info fields are filled, written to the view, and dialog 2 is rebuilt
 * and shown.
 */
package com.renrilin.ticktokofflinemusic;

import android.content.Intent;
import android.widget.Toast;

/**
 * Audio screen 472452: its playlist, played online or from the offline cache.
 */
public class Audio472452 extends AudioPlaylistActivity {
    /**
     * Assigned only in PlaybackResultListener.onStatus for the player and source error codes, and
     * read by onItemResult.
     */
    String errorMessage;
    /**
     * Filled as a set by TrackInfoDialogCallback or NoTrackInfoRunnable, then read as a set by
     * refreshTrackInfo. Comment is left "" and location holds the item's path.
     */
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoLocation;
    /**
     * Becomes true right before showDialog(2); this class never reads it.
     */
    boolean showingTrackInfo;

    public Audio472452() {
        super(Audio472452_PlaylistManager.class, Audio472452_PlaylistManager.getActionPrefix(), "audio472452", R.array.audio472452_files,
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
        return new PlaybackResultListener(this, item);
    }

    @Override
    TrackInfoCallback createTrackInfoCallback(AudioItem item) {
        return new TrackInfoDialogCallback(this, item);
    }

    @Override
    Runnable createNoTrackInfoRunnable(AudioItem item) {
        return new NoTrackInfoRunnable(this, item);
    }

    @Override
    Runnable createTrackInfoErrorRunnable() {
        return new TrackInfoErrorToast(this);
    }

    /**
     * AudioService reports onStatus before onResult(FAILED), so a failure's message is stored by
     * the time this runs.
     */
    void onItemResult(AudioItem item, Result result) {
        showPlaybackResult(item, result, errorMessage);
    }

    void clearPendingRequest() {
        cancelTrackInfoLookup();
    }

    void refreshTrackInfo() {
        setTrackInfoText(infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoLocation);
    }

    /**
     * Discards the managed dialog so that showDialog(2) creates it anew with the current fields.
     */
    void prepareInfoDialog() {
        removeDialog(2);
    }

    /**
     * Forwards results for one item to the owner. Only the status codes STATUS_PLAYER_ERROR and
     * STATUS_SOURCE_ERROR keep the message in errorMessage; other codes are dropped.
     */
    static final class PlaybackResultListener implements PlaybackCallbacks.Listener {
        final Audio472452 audio;
        final AudioItem item;

        PlaybackResultListener(Audio472452 audio, AudioItem item) {
            this.audio = audio;
            this.item = item;
        }

        @Override
        public final void onResult(Result result) {
            audio.onItemResult(item, result);
        }

        @Override
        public final void onStatus(String message, int code) {
            // Codes other than the two error codes fall to the default and are ignored.
            switch (code) {
            default:
                return;

            case PlaybackCallbacks.STATUS_PLAYER_ERROR:
            case PlaybackCallbacks.STATUS_SOURCE_ERROR:
                audio.errorMessage = message;
                return;
            }
        }
    }

    static final class TrackInfoDialogCallback implements TrackInfoCallback {
        final Audio472452 audio;
        final AudioItem item;

        TrackInfoDialogCallback(Audio472452 audio, AudioItem item) {
            this.audio = audio;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            // With trackInfo null, artist, album and genre become "". Title and path come from the
            // item either way, and refreshTrackInfo runs before the dialog is shown.
            audio.removeDialog(3);
            audio.clearPendingRequest();
            audio.infoTitle = item.title;
            if (trackInfo != null) {
                audio.infoArtist = trackInfo.artist;
                audio.infoAlbum = trackInfo.album;
                audio.infoGenre = trackInfo.genre;
            } else {
                audio.infoArtist = "";
                audio.infoAlbum = "";
                audio.infoGenre = "";
            }
            audio.infoComment = "";
            audio.infoLocation = item.path;
            audio.refreshTrackInfo();
            audio.showingTrackInfo = true;
            audio.prepareInfoDialog();
            audio.showDialog(2);
        }
    }

    static final class NoTrackInfoRunnable implements Runnable {
        final Audio472452 audio;
        final AudioItem item;

        NoTrackInfoRunnable(Audio472452 audio, AudioItem item) {
            this.audio = audio;
            this.item = item;
        }

        @Override
        public final void run() {
            // Has the same effect as a null trackInfo in the callback. Dialog 2 is removed earlier
            // in the sequence here, but still before it is shown.
            audio.removeDialog(3);
            audio.clearPendingRequest();
            audio.prepareInfoDialog();
            audio.infoTitle = item.title;
            audio.infoArtist = "";
            audio.infoAlbum = "";
            audio.infoGenre = "";
            audio.infoComment = "";
            audio.infoLocation = item.path;
            audio.refreshTrackInfo();
            audio.showingTrackInfo = true;
            audio.showDialog(2);
        }
    }

    /**
     * Closes dialog 3 and shows a long toast.
     */
    static final class TrackInfoErrorToast implements Runnable {
        final Audio472452 audio;

        TrackInfoErrorToast(Audio472452 audio) {
            this.audio = audio;
        }

        @Override
        public final void run() {
            // Leaves the pending lookup and the info fields as they were and only reports the
            // failure.
            audio.removeDialog(3);
            Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}

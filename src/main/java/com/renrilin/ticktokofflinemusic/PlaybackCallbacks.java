package com.renrilin.ticktokofflinemusic;

/**
 * Callbacks from AudioService while it opens and plays a track.
 */
final class PlaybackCallbacks {
    /** The player reported an error. */
    static final int STATUS_PLAYER_ERROR = -1;
    /** The track's source could not be opened. */
    static final int STATUS_SOURCE_ERROR = -3;

    private PlaybackCallbacks() {
    }

    interface Listener {
        void onResult(Result result);

        void onStatus(String message, int code);
    }
}

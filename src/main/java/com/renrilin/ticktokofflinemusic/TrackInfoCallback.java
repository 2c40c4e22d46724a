package com.renrilin.ticktokofflinemusic;

/**
 * Receives, on the main thread, the tags read for a track.
 */
interface TrackInfoCallback {
    void onTrackInfo(TrackInfo trackInfo);
}

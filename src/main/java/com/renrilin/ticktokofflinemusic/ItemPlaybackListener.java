package com.renrilin.ticktokofflinemusic;

/**
 * Passes playback results for one item to the audio object. Errors set its errorMessage only for
 * source and player errors; other codes are dropped.
 */
final class ItemPlaybackListener implements PlaybackCallbacks.Listener {
    final Audio472461 audio;
    final AudioItem item;

    ItemPlaybackListener(Audio472461 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    /* (non-Javadoc)
     * @see com.renrilin.ticktokofflinemusic.PlaybackCallbacks.Listener#onResult(com.renrilin.ticktokofflinemusic.Result)
     */
    @Override
    public final void onResult(Result result) {
        audio.handlePlaybackResult(item, result);
    }

    /* (non-Javadoc)
     * @see com.renrilin.ticktokofflinemusic.PlaybackCallbacks.Listener#onStatus(java.lang.String, int)
     */
    @Override
    public final void onStatus(String message, int errCode) {
        if (errCode == PlaybackCallbacks.STATUS_SOURCE_ERROR || errCode == PlaybackCallbacks.STATUS_PLAYER_ERROR)
            audio.errorMessage = message;
    }
}

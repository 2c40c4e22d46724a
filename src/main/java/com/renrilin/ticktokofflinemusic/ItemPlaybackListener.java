package com.renrilin.ticktokofflinemusic;

/**
 * Passes playback results for one item to the audio object. Errors set its errorMessage only for
 * codes -3 and -1; other codes are dropped.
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
        if (errCode == -3 || errCode == -1)
            audio.errorMessage = message;
    }
}

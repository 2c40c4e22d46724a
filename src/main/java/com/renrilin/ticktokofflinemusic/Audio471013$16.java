package com.renrilin.ticktokofflinemusic;

/**
 * Forwards results for one item to the owner. Only status codes -1 and -3 keep the message in
 * errorMessage; other codes are dropped.
 */
final class Audio471013$16
    implements PlaybackCallbacks.Listener
{
    final Audio471013 audio;
    final AudioItem item;

    Audio471013$16(Audio471013 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(Result result)
    {
        audio.onItemResult(item, result);
    }

    @Override
    public final void onStatus(String message, int code)
    {
        switch (code)
        {
        default:
            return;

        case -1: 
        case -3: 
            audio.errorMessage = message;
            return;
        }
    }
}

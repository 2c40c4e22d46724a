package com.renrilin.ticktokofflinemusic;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a toast; duration 1 is Toast.LENGTH_LONG.
 */
final class Audio471013$19
    implements Runnable
{
    final Audio471013 audio;

    Audio471013$19(Audio471013 audio)
    {
        this.audio = audio;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }
}

package com.renrilin.ticktokofflinemusic;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a toast; duration 1 is Toast.LENGTH_LONG.
 */
final class Audio472452$19
    implements Runnable
{
    final Audio472452 audio;

    Audio472452$19(Audio472452 audio)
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

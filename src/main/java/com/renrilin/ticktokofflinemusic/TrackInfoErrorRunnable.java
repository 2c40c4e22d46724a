package com.renrilin.ticktokofflinemusic;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Audio472461 audio;

    TrackInfoErrorRunnable(Audio472461 audio) {
        this.audio = audio;
    }

    /* (non-Javadoc)
     * @see java.lang.Runnable#run()
     */
    @Override
    public final void run() {
        audio.removeDialog(3);
        // A duration of 1 equals Toast.LENGTH_LONG.
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }
}

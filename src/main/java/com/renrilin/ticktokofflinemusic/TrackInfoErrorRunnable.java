/*
 * Removes dialog 3 and shows a long toast saying track info could not be fetched; the audio object
 * serves as the toast's context.
 */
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
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

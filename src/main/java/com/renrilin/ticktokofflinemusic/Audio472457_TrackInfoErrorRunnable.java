/*
 * Removes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.renrilin.ticktokofflinemusic;

import android.widget.Toast;

final class Audio472457_TrackInfoErrorRunnable implements Runnable {
  final Audio472457 activity;

  Audio472457_TrackInfoErrorRunnable(Audio472457 activity) {
    this.activity = activity;
  }

  @Override
  public final void run() {
    activity.removeDialog(3);
    Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}

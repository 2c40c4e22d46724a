/*
 * Pairs playback callbacks with one AudioItem, so the activity's onResult learns which item each
 * result belongs to; selected error messages are stored on the activity.
 */
package com.renrilin.ticktokofflinemusic;

final class Audio472457_PlaybackListener implements PlaybackCallbacks.Listener {
  final Audio472457 activity;
  final AudioItem item;

  Audio472457_PlaybackListener(Audio472457 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onResult(Result result) {
    activity.onResult(item, result);
  }

  @Override
  public final void onStatus(String message, int status) {
    // Only source and player errors record the message; other statuses are ignored.
    if (status == PlaybackCallbacks.STATUS_SOURCE_ERROR || status == PlaybackCallbacks.STATUS_PLAYER_ERROR) {
      activity.errorMessage = message;
    }
  }
}

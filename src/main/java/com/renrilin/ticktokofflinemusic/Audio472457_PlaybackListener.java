package com.renrilin.ticktokofflinemusic;

/**
 * Forwards playback results to the activity along with the item this listener was created for.
 */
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
  public final void onStatus(String entityId, int status) {
    // Only statuses -3 and -1 record the entity id; other statuses are ignored.
    if (status == -3 || status == -1) {
      activity.errorTrackId = entityId;
    }
  }
}

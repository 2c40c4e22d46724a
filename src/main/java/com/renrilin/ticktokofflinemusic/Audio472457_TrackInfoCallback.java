/*
 * Handles a finished track info lookup for one item: it closes dialog 3, stops the lookup, then
 * fills the track fields and shows dialog 2.
 */
package com.renrilin.ticktokofflinemusic;

final class Audio472457_TrackInfoCallback implements TrackInfoCallback {
  final Audio472457 activity;
  final AudioItem item;

  Audio472457_TrackInfoCallback(Audio472457 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    activity.removeDialog(3);
    activity.stopTrackInfoLookup();
    activity.trackTitle = item.title;
    // A null result still opens the dialog, with blank artist, album and year next to the title
    // and path.
    if (trackInfo != null) {
      activity.trackArtist = trackInfo.artist;
      activity.trackAlbum = trackInfo.album;
      activity.trackYear = trackInfo.year;
    } else {
      activity.trackArtist = "";
      activity.trackAlbum = "";
      activity.trackYear = "";
    }
    activity.trackComment = "";
    activity.trackPath = item.path;
    activity.applyTrackInfo();
    activity.showingTrackInfo = true;
    activity.prepareTrackDialog();
    activity.showDialog(2);
  }
}

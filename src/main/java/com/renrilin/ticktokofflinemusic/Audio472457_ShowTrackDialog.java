/*
 * Shows dialog 2 for one item using only what the item holds, its title and path, with artist,
 * album, year and comment blank. First it removes dialog 3 and stops any track info lookup.
 */
package com.renrilin.ticktokofflinemusic;

final class Audio472457_ShowTrackDialog implements Runnable {
    final Audio472457 activity;
    final AudioItem item;

    Audio472457_ShowTrackDialog(Audio472457 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.stopTrackInfoLookup();
        activity.prepareTrackDialog();
        activity.trackTitle = item.title;
        activity.trackArtist = "";
        activity.trackAlbum = "";
        activity.trackYear = "";
        activity.trackComment = "";
        activity.trackPath = item.path;
        activity.applyTrackInfo();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}

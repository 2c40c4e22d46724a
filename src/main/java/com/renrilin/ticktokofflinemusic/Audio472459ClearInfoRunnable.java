/*
 * Sets the owner's track-info fields from the item's title and path and blanks the artist, album,
 * genre and comment. It then refreshes the track list, removes dialog 3 and shows dialog 2 with
 * the info flag set.
 */
package com.renrilin.ticktokofflinemusic;

final class Audio472459ClearInfoRunnable implements Runnable {

	Audio472459ClearInfoRunnable(Audio472459 activity, AudioItem item) {
		owner = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.stopTrackInfoLookup();
		owner.refreshTrackList();
		owner.infoTitle = item.title;
		owner.infoArtist = "";
		owner.infoAlbum = "";
		owner.infoGenre = "";
		owner.infoComment = "";
		owner.infoPath = item.path;
		owner.updateTrackInfoDialog();
		owner.infoDialogOpen = true;
		owner.showDialog(2);
	}
	final Audio472459 owner;
	final AudioItem item;
}

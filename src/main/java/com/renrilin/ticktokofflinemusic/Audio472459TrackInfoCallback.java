/*
 * Copies looked-up track info into the owner's fields and shows dialog 2, after removing dialog 3
 * and stopping the lookup. A null info blanks the artist, album and genre. The title and path
 * always come from the item, and the comment is always cleared.
 */
package com.renrilin.ticktokofflinemusic;

final class Audio472459TrackInfoCallback implements TrackInfoCallback {

	Audio472459TrackInfoCallback(Audio472459 activity, AudioItem item) {
		owner = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		owner.removeDialog(3);
		owner.stopTrackInfoLookup();
    owner.infoTitle = item.title;
		if (info != null) {
			owner.infoArtist = info.artist;
			owner.infoAlbum = info.album;
			owner.infoGenre = info.genre;
		} else {
    	owner.infoArtist = "";
    	owner.infoAlbum = "";
    	owner.infoGenre = "";
		}
		owner.infoComment = "";
		owner.infoPath = item.path;
		owner.updateTrackInfoDialog();
		owner.infoDialogOpen = true;
		owner.refreshTrackList();
		owner.showDialog(2);
	}
	final Audio472459 owner;
	final AudioItem item;
}

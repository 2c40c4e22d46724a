/*
 * Fills the owner's track info fields from the item's title and path with blank tag fields, then
 * sets infoReady and shows dialog 2 after dismissing dialog 3.
 */
package com.renrilin.ticktokofflinemusic;

/**
 * Runnable that shows the track info dialog with empty tag fields.
 */
final class EmptyTrackInfoRunnable implements Runnable {
	EmptyTrackInfoRunnable(Audio472455 ob, AudioItem it) {
		owner = ob;
		item = it;
	}
	@Override
	public final void run() {
		owner.removeDialog(3);
		Audio472455.resetTrackInfo(owner);
		Audio472455.refreshTrackInfo(owner);
		owner.itemName = item.title;
		owner.artist = "";
		owner.album = "";
		owner.genre = "";
		owner.notes = "";
		owner.itemPath = item.path;
		Audio472455.showTrackInfo(owner);
		owner.infoReady = true;
		owner.showDialog(2);
	}

	private final AudioItem item;
	private final Audio472455 owner;
}

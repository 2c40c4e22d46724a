package com.renrilin.ticktokofflinemusic;

/**
 * Fills in the track info fields of the activity and shows the track info dialog.
 */
final class TrackInfoListener implements TrackInfoCallback {
	TrackInfoListener(Audio472455 ob, AudioItem it) {
		owner = ob;
		item = it;
	}
	/**
	 * Called with the tag info obtained for the selected track, or null if there is none.
	 */
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		// Dialog 3 is closed before the info dialog 2 is shown.
		owner.removeDialog(3);
		Audio472455.resetTrackInfo(owner);
		owner.itemName = item.title;
		// Null info still shows the dialog, with empty tag fields.
		if (trackInfo != null) {
			owner.artist = trackInfo.artist;
			owner.album = trackInfo.album;
			owner.genre = trackInfo.genre;
		} else {
			owner.artist = "";
			owner.album = "";
			owner.genre = "";
		}
		owner.notes = "";
		owner.itemPath = item.path;
		Audio472455.showTrackInfo(owner);
		// Set after the fields are shown and before the refresh reads them.
		owner.infoReady = true;
		Audio472455.refreshTrackInfo(owner);
		owner.showDialog(2);
	}

	private final AudioItem item;
	private final Audio472455 owner;
}

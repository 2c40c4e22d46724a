/*
 * Passes playback callbacks for one item to the owning activity: each result goes to its static
 * handler along with that item, and each error status replaces the owner's last error message.
 */
package com.renrilin.ticktokofflinemusic;

final class PlaybackListener implements PlaybackCallbacks.Listener {
	PlaybackListener(Audio472455 act, AudioItem it) {
		owner = act;
		item = it;
	}

	@Override
	public final void onResult(final Result result) {
		Audio472455.handleResult(owner, item, result);
	}

	@Override
	public final void onStatus(String message, int code) {
		// Only source and player errors are kept as the error message.
		switch (code) {
		case PlaybackCallbacks.STATUS_SOURCE_ERROR:
		case PlaybackCallbacks.STATUS_PLAYER_ERROR:
			owner.errorMessage = message;
			return;
		default:
			return;
		}
	}

	private final AudioItem item;
	private final Audio472455 owner;
}

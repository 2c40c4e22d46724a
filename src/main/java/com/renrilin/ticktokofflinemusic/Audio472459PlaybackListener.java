/*
 * Forwards playback callbacks to the owner. Each result goes to handleResult together with the
 * item given at construction, and a source or player error status stores its message in
 * errorMessage.
 */
package com.renrilin.ticktokofflinemusic;

final class Audio472459PlaybackListener implements PlaybackCallbacks.Listener {

	Audio472459PlaybackListener(Audio472459 activity, AudioItem item) {
		owner = activity;
		this.item = item;
	}

	@Override
	public final void onStatus(String message, int error) {
		// Only source and player errors record the message. All other codes are ignored.
		switch (error) {
			case PlaybackCallbacks.STATUS_SOURCE_ERROR:
			case PlaybackCallbacks.STATUS_PLAYER_ERROR:
			{
				owner.errorMessage = message;
				return;
			}
			default:
				break;
		}
	}

	@Override
	public final void onResult(Result result) {
		owner.handleResult(item, result);
	}
	final Audio472459 owner;
	final AudioItem item;
}

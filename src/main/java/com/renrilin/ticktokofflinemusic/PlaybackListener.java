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
	public final void onStatus(String id, int position) {
		// Only positions -3 and -1 carry an error; the id is then kept as the error message.
		switch (position) {
		case -3:
		case -1:
			owner.errorMessage = id;
			return;
		default:
			return;
		}
	}

	private final AudioItem item;
	private final Audio472455 owner;
}

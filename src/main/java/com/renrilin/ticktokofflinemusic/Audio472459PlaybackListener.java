package com.renrilin.ticktokofflinemusic;

/**
 * Passes one item's task status and result on to the owning activity.
 */
final class Audio472459PlaybackListener implements PlaybackCallbacks.Listener {

	Audio472459PlaybackListener(Audio472459 activity, AudioItem item) {
		owner = activity;
		this.item = item;
	}

	@Override
	public final void onStatus(String filename, int error) {
		// Only codes -3 and -1 record the file name. All other codes are ignored.
		switch (error) {
			case -3:
			case -1:
			{
				owner.errorFileName = filename;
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

package com.renrilin.ticktokofflinemusic;

import android.widget.Toast;

/**
 * Runnable that shows an error toast when no info could be obtained for the track.
 */
final class ErrorToastRunnable implements Runnable {
	ErrorToastRunnable(Audio472455 ob) {
		owner = ob;
	}
	
	@Override
	public final void run() {
		// Dialog 3 is closed first so the toast is not left behind it.
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	private final Audio472455 owner;
}

/*
 * Removes dialog 3 from the owner and shows a long toast with the unable_to_get_track_info string.
 */
package com.renrilin.ticktokofflinemusic;

import android.widget.Toast;

final class Audio472459ErrorToastRunnable implements Runnable {

	Audio472459ErrorToastRunnable(Audio472459 activity) {
		owner = activity;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast
		.makeText(owner, R.string.unable_to_get_track_info,
		        Toast.LENGTH_LONG).show();
	}
	final Audio472459 owner;
}

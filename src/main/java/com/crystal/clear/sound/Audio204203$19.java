package com.crystal.clear.sound;

import android.widget.Toast;

final class Audio204203$19 implements Runnable {
	
	private final Audio204203 audio;

	Audio204203$19(Audio204203 a) {
		audio = a;
	}

	@Override
	public final void run() {
		// Closes dialog 3 and reports the failure in a long toast.
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
}

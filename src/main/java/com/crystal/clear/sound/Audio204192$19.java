package com.crystal.clear.sound;

import android.widget.Toast;

final class Audio204192$19
	implements Runnable
{
	@Override
	public final void run()
	{
		owner.removeDialog(3);
		// Closes dialog 3 first. A duration of 1 is Toast.LENGTH_LONG.
		Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
	}

	final Audio204192 owner;

	Audio204192$19(Audio204192 adio204192)
	{
		super();
		owner = adio204192;
	}
}

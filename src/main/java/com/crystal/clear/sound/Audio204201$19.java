package com.crystal.clear.sound;

import android.widget.Toast;

final class Audio204201$19
	implements Runnable
{
	@Override
	public final void run()
	{
		owner.removeDialog(3);
		// Closes dialog 3 first. A duration of 1 is Toast.LENGTH_LONG.
		Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
	}

	final Audio204201 owner;

	Audio204201$19(Audio204201 adio204201)
	{
		super();
		owner = adio204201;
	}
}

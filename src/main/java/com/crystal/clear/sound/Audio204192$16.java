package com.crystal.clear.sound;

final class Audio204192$16
	implements TrackInfoFetcher.Callback
{
	/**
	 * Error codes -3 and -1 keep the failing text in lastBadHtml. All other codes are ignored.
	 */
	@Override
	public final void onResult(TrackInfoResult items)
	{
		owner.showTrackInfo(item, items);
	}

	@Override
	public final void onError(String s, int i)
	{
		switch (i)
		{
			case -3:
			case -1:
				owner.lastBadHtml = s;
				break;

			default:
				return;
		}
	}

	final Audio204192 owner;
	final AudioItem item;

	Audio204192$16(Audio204192 adio204192, AudioItem audioitem)
	{
		super();
		owner = adio204192;
		item = audioitem;
	}
}

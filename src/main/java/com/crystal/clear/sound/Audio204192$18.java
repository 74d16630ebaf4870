package com.crystal.clear.sound;

final class Audio204192$18
	implements Runnable
{
	@Override
	public final void run()
	{
		owner.removeDialog(3);
		owner.hideTrackInfoProgress();
		owner.refreshTrackInfoFields();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

	final Audio204192 owner;
	final AudioItem item;

	Audio204192$18(Audio204192 adio204192, AudioItem audioitem)
	{
		super();
		owner = adio204192;
		item = audioitem;
	}
}

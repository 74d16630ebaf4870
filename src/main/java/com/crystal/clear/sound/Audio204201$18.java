package com.crystal.clear.sound;

final class Audio204201$18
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

	final Audio204201 owner;
	final AudioItem item;

	Audio204201$18(Audio204201 adio204201, AudioItem audioitem)
	{
		super();
		owner = adio204201;
		item = audioitem;
	}
}

package com.crystal.clear.sound;

final class Audio204201$17
	implements TrackDetailsCallback
{
	@Override
	public final void onTrackInfo(TrackDetails details)
	{
		owner.removeDialog(3);
		owner.hideTrackInfoProgress();
		owner.trackInfoTitle = item.title;
		if (details != null)
		{
			owner.trackInfoArtist = details.artist;
			owner.trackInfoAlbum = details.album;
			owner.trackInfoYear = details.year;
		} else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.refreshTrackInfoFields();
		owner.showDialog(2);
	}

	final Audio204201 owner;
	final AudioItem item;

	Audio204201$17(Audio204201 adio204201, AudioItem audioitem)
	{
		super();
		owner = adio204201;
		item = audioitem;
	}
}

package com.crystal.clear.sound;

final class Audio204203$17 implements TrackInfoCallback {
	
	private final Audio204203 audio;
	private final AudioItem item;

	Audio204203$17(Audio204203 a, AudioItem i) {
		audio = a;
		item = i;
	}

	@Override
	public final void onTrackInfo(TrackInfo result) {
		// Dialog 3 is closed before dialog 2 opens with this item's details.
		audio.removeDialog(3);
		audio.resetTrackInfo();
		audio.trackInfoTitle = item.title;
		// A null result still shows the dialog, with empty artist, album and year.
		if (result != null) {
			audio.trackInfoArtist = result.artist;
			audio.trackInfoAlbum = result.album;
			audio.trackInfoYear = result.year;
		} else {
			audio.trackInfoArtist = audio.trackInfoAlbum = audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.bindTrackInfo();
		audio.showingTrackInfo = true;
		audio.prepareTrackInfoDialog();
		audio.showDialog(2);
	}
	
}

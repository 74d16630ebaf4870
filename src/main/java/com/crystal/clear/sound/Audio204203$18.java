package com.crystal.clear.sound;

final class Audio204203$18 implements Runnable {
	
	private final Audio204203 audio;
	private final AudioItem item;

	Audio204203$18(Audio204203 a, AudioItem i) {
		audio = a;
		item = i;
	}

	@Override
	public final void run() {
		// Shows dialog 2 with only the item's title and description; artist, album, year and
		// shoutcast stay empty.
		audio.removeDialog(3);
		audio.resetTrackInfo();
		audio.prepareTrackInfoDialog();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = audio.trackInfoAlbum = audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.bindTrackInfo();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
	
}

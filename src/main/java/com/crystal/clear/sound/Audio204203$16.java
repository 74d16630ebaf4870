package com.crystal.clear.sound;

final class Audio204203$16 implements SourceLookup.SourceListener {
	
	private final Audio204203 audio;
	private final AudioItem item;

	Audio204203$16(Audio204203 a, AudioItem i) {
		audio = a;
		item = i;
	}

	@Override
	public final void onLookupResult(SourceResult result) {
		audio.showTrackInfo(item, result);
	}

	@Override
	public final void onLookupError(String response, int errCode) {
		// Only codes -3 and -1 keep the response in lastTrackInfoHtml; other codes are ignored.
		switch (errCode) {
		case -3:
		case -1:
			audio.lastTrackInfoHtml = response;
			break;
		}
	}
	
}

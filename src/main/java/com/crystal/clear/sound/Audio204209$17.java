package com.crystal.clear.sound;

final class Audio204209$17 implements TrackInfoListener {
  final Audio204209 outer;
  final AudioItem item;
  Audio204209$17(Audio204209 audio, AudioItem audioItem) {
    outer = audio;
    item = audioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    outer.removeDialog(3);
    outer.updateNotification();
    outer.trackInfoTitle = item.title;
    // A null trackInfo still opens the dialog, with artist, album and year blanked so the previous
    // track's values never show.
    if (trackInfo != null) {
      outer.trackInfoArtist = trackInfo.artist;
      outer.trackInfoAlbum = trackInfo.album;
      outer.trackInfoYear = trackInfo.year;
    } else {
      outer.trackInfoArtist = "";
      outer.trackInfoAlbum = "";
      outer.trackInfoYear = "";
    }
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = item.description;
    outer.refreshTrackInfo();
    outer.trackInfoShown = true;
    outer.GetTrackCover();
    outer.showDialog(2);
  }
}

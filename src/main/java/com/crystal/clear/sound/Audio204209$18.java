package com.crystal.clear.sound;

final class Audio204209$18 implements Runnable {
  final Audio204209 outer;
  final AudioItem item;
  Audio204209$18(Audio204209 audio, AudioItem audioItem) {
    outer = audio;
    item = audioItem;
  }
  
  @Override
  public final void run() {
    // Used when there is no lookup data: artist, album and year are always blank, and only the
    // title and description come from the item.
    outer.removeDialog(3);
    outer.updateNotification();
    outer.GetTrackCover();
    outer.trackInfoTitle = item.title;
    outer.trackInfoArtist = "";
    outer.trackInfoAlbum = "";
    outer.trackInfoYear = "";
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = item.description;
    outer.refreshTrackInfo();
    outer.trackInfoShown = true;
    outer.showDialog(2);
  }
}

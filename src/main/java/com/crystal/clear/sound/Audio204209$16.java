package com.crystal.clear.sound;

/**
 * Receives the metadata lookup result for one item and forwards it, with that item, to the
 * activity.
 */
final class Audio204209$16 implements MetadataTask.LookupListener {
  final Audio204209 outer;
  final AudioItem item;
  Audio204209$16(Audio204209 audio, AudioItem audioItem) {
    outer = audio;
    item = audioItem;
  }
  
  @Override
  public final void onLookupResult(LookupResult result) {
    outer.showTrackInfo(item, result);
  }

  @Override
  public final void onLookupMessage(String message, int code) {
    // Only codes -3 and -1 keep the message, as lastBadHtml; any other code is ignored.
    switch (code) {
      case -3:
      case -1:
        outer.lastBadHtml = message;
        break;
    }
  }
}

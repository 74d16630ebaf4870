package com.crystal.clear.sound;

import android.widget.Toast;

final class Audio204209$19 implements Runnable {
  final Audio204209 outer;
  Audio204209$19(Audio204209 audio) {
    outer = audio;
  }
  
  @Override
  public final void run() {
    outer.removeDialog(3);
    // Only closes dialog 3 and shows the toast; no track fields change.
    Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}

package com.crystal.clear.sound;

/**
 * Receives the tags that a FileMetadataTask or AssetInfoTask read, on the UI thread.
 */
interface TrackInfoListener {
    /** @param info the tags, or null when none could be read */
    void onTrackInfo(TrackInfo info);
}

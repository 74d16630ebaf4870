package com.crystal.clear.sound;

/**
 * Told of each status set on an entry of the audio cache.
 */
public interface CacheListener {
    void onStatusChanged(String fileName, CacheItem.CacheStatus status);
}

package com.crystal.clear.sound;

/**
 * One entry of the audio cache, kept under the track's source address.
 */
public class CacheItem {
    /**
     * Saved and broadcast by name, so the names are part of the cache files and the broadcasts.
     */
    public enum CacheStatus {
        NONE,
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR,
        PLAYING,
        STREAMING,
        PAUSED,
        STOPPED
    }

    private static final CacheItem EMPTY = new CacheItem();

    public CacheStatus status = CacheStatus.NONE;
    public boolean downloaded;
    /**
     * The saved play position in milliseconds.
     */
    public int progress;
    /**
     * The cached file, or "" if none.
     */
    public String path = "";

    /**
     * The item that stands for no entry: not downloaded, no status, no path.
     */
    public static CacheItem empty() {
        return EMPTY;
    }
}

package com.crystal.clear.sound;

import com.crystal.clear.sound.CacheItem.CacheStatus;

/**
 * The audio cache's entries, each kept under a track's source address. Unknown keys read as
 * empty values, never null.
 */
public interface AudioCacheStore {
    CacheItem getItem(String key);

    /**
     * The absolute folder of the cached audio files.
     */
    String getCacheDirectory();

    void setListener(CacheListener listener);

    void setProgress(String key, int progress);

    void setProgressAndStatus(String key, int progress, CacheStatus status);

    void setStatus(String key, CacheStatus status);

    void setPath(String key, String path);

    void setDownloaded(String key, boolean downloaded);

    boolean containsItem(String key);

    /**
     * True when the entry is marked downloaded and has a path; the file itself is not checked.
     */
    boolean isCached(String key);

    CacheStatus getStatus(String key);

    String getPath(String key);

    /**
     * The file name of the entry's path.
     */
    String getName(String key);

    /**
     * Where the file for key goes in the cache folder; the same key always gives the same path.
     */
    String generatePath(String key);
}

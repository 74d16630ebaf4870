/*
 * Checks two rules of AudioCacheMap. Marking a track downloaded does not make it cached until its
 * path is set. The shared EMPTY map ignores writes, so a status set on it leaves no item behind.
 */
package com.crystal.clear.sound;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.crystal.clear.sound.CacheItem.CacheStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {
    @Test
    public void aTrackIsCachedOnlyWithItsFileAndEmptyKeepsNothing() {
        AudioCacheMap map = new AudioCacheMap();
        map.setDownloaded("a", true);
        assertFalse(map.isCached("a"));
        map.setPath("a", "/cache/a.wav");
        assertTrue(map.isCached("a"));

        AudioCacheMap.EMPTY.setStatus("c", CacheStatus.QUEUED);
        assertFalse(AudioCacheMap.EMPTY.containsItem("c"));
    }
}

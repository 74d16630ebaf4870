package com.crystal.clear.sound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import com.crystal.clear.sound.CacheItem.CacheStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {
    private final AudioCacheMap map = new AudioCacheMap();

    @Test
    public void unknownKeysReadEmptyAndSettersCreateEntries() {
        List<String> told = new ArrayList<>();
        map.setListener((key, status) -> told.add(key + " " + status));
        assertSame(CacheItem.empty(), map.getItem("a"));
        assertEquals(CacheStatus.NONE, map.getStatus("a"));
        assertEquals("", map.getPath("a"));
        assertEquals("", map.getName("a"));

        map.setDownloaded("a", true);
        assertTrue(map.containsItem("a"));
        assertFalse(map.isCached("a"));
        map.setPath("a", "/cache/a.wav");
        assertTrue(map.isCached("a"));
        assertEquals("a.wav", map.getName("a"));

        map.setProgressAndStatus("b", 5, CacheStatus.PAUSED);
        assertEquals(Collections.singletonList("b PAUSED"), told);
        AudioCacheMap.EMPTY.setStatus("c", CacheStatus.QUEUED);
        assertFalse(AudioCacheMap.EMPTY.containsItem("c"));
    }

    @Test
    public void aParcelledMapIsANewMapWithTheSameEntries() {
        map.setPath("a", "/cache/a.wav");
        map.setDownloaded("a", true);
        map.setProgressAndStatus("a", 1500, CacheStatus.STOPPED);
        Parcel parcel = Parcel.obtain();
        map.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        AudioCacheMap copy = AudioCacheMap.CREATOR.createFromParcel(parcel);
        assertNotSame(map, copy);
        assertTrue(copy.isCached("a"));
        assertEquals("/cache/a.wav", copy.getPath("a"));
        assertEquals(CacheStatus.STOPPED, copy.getStatus("a"));
        assertEquals(1500, copy.getItem("a").progress);
    }
}

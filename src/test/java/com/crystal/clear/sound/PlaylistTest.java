/*
 * Checks Playlist outside any screen: which resource-described lists count as expandable, how the
 * folder is taken from the id, and how advance and previous move the current index under each
 * repeat mode. Each test builds a fresh playlist through audio204201, so no playlist state carries
 * from one test to the next.
 */
package com.crystal.clear.sound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Builds the list from the four Audio204201 resource arrays; the movement test treats index 3
     * as its last track, and the part of the id before the slash is expected to become the folder.
     */
    private Playlist audio204201() {
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(context);
        builder.id = "Audio204201/playlist";
        return builder.withResources(context, R.array.Audio204201_track_files, R.array.Audio204201_track_titles,
                R.array.Audio204201_track_descriptions, R.array.Audio204201_track_types).build();
    }

    @Test
    public void onlyListsWithAFeedAreExpandableAndTheFolderComesFromTheId() {
        // One resource set must pass and the other fail; the test name ties expandability to a
        // feed track among the types.
        assertTrue(Playlist.isExpandable(context, R.array.Audio204203_track_types, R.array.Audio204203_track_files));
        assertFalse(Playlist.isExpandable(context, R.array.Audio204192_track_types, R.array.Audio204192_track_files));
        assertEquals("Audio204201", audio204201().folder);
    }

    @Test
    public void advanceAndPreviousFollowTheRepeatModeAtBothEnds() {
        Playlist playlist = audio204201();
        // With repeat off, a manual advance from the last index, 3, returns false and keeps the
        // index, and previous at 0 does the same.
        playlist.setCurrentIndex(3);
        assertFalse(playlist.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(3, playlist.getCurrentIndex());
        playlist.setCurrentIndex(0);
        assertFalse(playlist.previous());
        assertEquals(0, playlist.getCurrentIndex());

        // ONE_TRACK repeats only when the track ended by itself: TRACK_ENDED keeps index 0, MANUAL
        // still moves on to 1, and a manual advance from 3 still stops.
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(playlist.advance(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(1, playlist.getCurrentIndex());
        playlist.setCurrentIndex(3);
        assertFalse(playlist.advance(Playlist.AdvanceReason.MANUAL));

        // ALL_TRACKS wraps both ways: the track at 3 ending goes to 0, and previous from 0 returns
        // to 3.
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(playlist.advance(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.previous());
        assertEquals(3, playlist.getCurrentIndex());
    }
}

package com.crystal.clear.sound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private Playlist audio204201() {
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(context);
        builder.id = "Audio204201/playlist";
        return builder.withResources(context, R.array.Audio204201_track_files, R.array.Audio204201_track_titles,
                R.array.Audio204201_track_descriptions, R.array.Audio204201_track_types).build();
    }

    @Test
    public void expandableListsAreToldApartAndTheOthersBuiltFromTheirArrays() {
        assertTrue(Playlist.isExpandable(context, R.array.Audio204203_track_types, R.array.Audio204203_track_files));
        assertFalse(Playlist.isExpandable(context, R.array.Audio204192_track_types, R.array.Audio204192_track_files));

        Playlist playlist = audio204201();
        assertEquals(4, playlist.size());
        assertTrue(playlist.getItem(0).isAsset());
        assertEquals("Tone E", playlist.getItem(0).title);
        assertEquals("Audio204201", playlist.folder);
        assertTrue(playlist.getItem(3).isDownloadable());
        assertEquals("http://localhost:8000/bells.wav", playlist.getUri(3));
        assertEquals(-1, playlist.getCurrentIndex());
        assertNull(playlist.getItem(4));
    }

    @Test
    public void advanceAndPreviousFollowTheRepeatModeAtBothEnds() {
        Playlist playlist = audio204201();
        playlist.setCurrentIndex(3);
        assertFalse(playlist.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(3, playlist.getCurrentIndex());
        playlist.setCurrentIndex(0);
        assertFalse(playlist.previous());
        assertEquals(0, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(playlist.advance(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(1, playlist.getCurrentIndex());
        playlist.setCurrentIndex(3);
        assertFalse(playlist.advance(Playlist.AdvanceReason.MANUAL));

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(playlist.advance(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.previous());
        assertEquals(3, playlist.getCurrentIndex());
    }

    @Test
    public void shuffleVisitsEveryTrackOnceStartingFromTheCurrentOne() {
        Playlist playlist = audio204201();
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.setCurrentIndex(2);
        playlist.shuffle();
        Set<Integer> visited = new HashSet<Integer>();
        visited.add(playlist.getCurrentIndex());
        while (playlist.advance(Playlist.AdvanceReason.MANUAL)) {
            assertTrue(visited.add(playlist.getCurrentIndex()));
        }
        assertEquals(4, visited.size());
        assertTrue(playlist.hasSameOrder(playlist));
        assertFalse(playlist.hasSameOrder(audio204201()));
    }

    @Test
    public void theStoreGivesBackWhatItSaved() throws Exception {
        Playlist playlist = audio204201();
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();
        playlist.setCurrentIndex(1);
        playlist.getItem(1).artist = "Nobody";
        new Playlist.PlaylistStore(playlist).save(context, "round_trip.json");

        Playlist.PlaylistStore store = new Playlist.PlaylistStore();
        long before = System.currentTimeMillis();
        store.load(context, "round_trip.json");
        assertTrue(before - store.timestamp < 60000);
        Playlist loaded = store.readPlaylist(context);
        assertTrue(loaded.isSamePlaylist(playlist));
        assertTrue(loaded.hasSameOrder(playlist));
        assertEquals(1, loaded.getCurrentIndex());
        assertEquals("Nobody", loaded.getItem(1).artist);
        assertEquals("Audio204201", loaded.folder);
    }
}

/*
 * Runs Audio204203_PlaylistManager, and in one test every screen's manager, directly on the test
 * thread. Each test builds the service with an intent, calls onHandleIntent and reads the
 * broadcasts it sent. The last broadcast holds the outcome in its action or its STATUS extra. The
 * managers keep their playlist in static getCurrentPlaylist and setCurrentPlaylist, which tests
 * seed with a playlist carrying only the Audio204203 id. Feeds come from a LocalServer on port
 * 8000; with no server running the fetch fails.
 */
package com.crystal.clear.sound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Method;
import java.util.List;

/**
 * Runs the playlist managers as the system would, with the stand-in's feed served on this machine.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String PREFIX = "com.crystal.clear.sound.Audio204203.PlaylistManager.";
    private static final String EXTRA = "com.crystal.clear.sound.PlaylistManager.extra.";
    private final Application application = RuntimeEnvironment.getApplication();

    /**
     * Every command carries the resource arrays for the fixed tracks and the file the playlist is
     * saved to, with saving after expansion turned on.
     */
    private Intent intent(String action) {
        return new Intent(PREFIX + "action." + action)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio204203_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio204203_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio204203_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio204203_track_types)
                .putExtra(EXTRA + "FILENAME", "Audio204203_playlist.json")
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    /**
     * Runs one command to completion synchronously, in place of the service's worker thread.
     */
    private Audio204203_PlaylistManager run(Intent intent) {
        Audio204203_PlaylistManager manager = Robolectric.buildService(Audio204203_PlaylistManager.class, intent).create().get();
        manager.onHandleIntent(intent);
        return manager;
    }

    private Intent lastBroadcast() {
        List<Intent> sent = shadowOf(application).getBroadcastIntents();
        return sent.get(sent.size() - 1);
    }

    private void publishShell() {
        Playlist.PlaylistExpander shell = new Playlist.PlaylistExpander(application);
        shell.id = "Audio204203/playlist_679890_584538_204203";
        Audio204203_PlaylistManager.setCurrentPlaylist(shell.build());
    }

    @Test
    public void expandTurnsTheFeedIntoTracksAndSavesThem() throws Exception {
        publishShell();
        try (LocalServer server = new LocalServer(8000)) {
            run(intent("EXPAND"));
        }
        Playlist expanded = Audio204203_PlaylistManager.getCurrentPlaylist();
        // Five tracks: the three fixed tones plus the two feed episodes at indexes 3 and 4.
        assertEquals(5, expanded.size());
        assertEquals("Episode 1: rising", expanded.getItem(3).title);
        assertEquals("http://localhost:8000/episode2.wav", expanded.getUri(4));
        assertTrue(expanded.getItem(4).isDownloadable());
        // EXPANDED appears somewhere in the sequence, and SAVED comes last because
        // SAVE_AFTER_EXPANDING is set.
        assertTrue(shadowOf(application).getBroadcastIntents().stream()
                .anyMatch(i -> (PREFIX + "broadcast.PLAYLIST_EXPANDED").equals(i.getAction())));
        assertEquals(PREFIX + "broadcast.PLAYLIST_SAVED", lastBroadcast().getAction());
        assertTrue(new File(application.getFilesDir(), "Audio204203_playlist.json").exists());
    }

    @Test
    public void loadTellsFreshFromStaleAndMissing() throws Exception {
        // Before any save there is no file, so LOAD reports NOT_LOADED with status NOT_FOUND.
        Intent load = intent("LOAD");
        run(load);
        assertEquals(PREFIX + "broadcast.PLAYLIST_NOT_LOADED", lastBroadcast().getAction());
        assertEquals("NOT_FOUND", lastBroadcast().getStringExtra(EXTRA + "STATUS"));

        publishShell();
        run(intent("SAVE"));
        assertEquals(PREFIX + "broadcast.PLAYLIST_SAVED", lastBroadcast().getAction());
        // Clearing the static playlist makes the next LOAD's result come from the file alone.
        Audio204203_PlaylistManager.setCurrentPlaylist(null);
        run(load);
        assertEquals(PREFIX + "broadcast.PLAYLIST_LOADED", lastBroadcast().getAction());
        assertEquals(PlaylistStatus.FRESH, Audio204203_PlaylistManager.readStatus(application));
        assertNotNull(Audio204203_PlaylistManager.getCurrentPlaylist());

        // Sleeping 5 ms makes the saved file older than the 1 ms MAX_AGE added next, so the same
        // LOAD intent now reports STALE.
        Thread.sleep(5);
        run(load.putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L));
        assertEquals("STALE", lastBroadcast().getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void aFeedThatCannotBeFetchedEndsInErrorExpanding() {
        publishShell();
        // No LocalServer is running, so the fetch fails.
        run(intent("EXPAND"));
        assertEquals(PREFIX + "broadcast.ERROR", lastBroadcast().getAction());
        assertEquals("ERROR_EXPANDING", lastBroadcast().getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void anExpandWithoutItsArraysEndsInErrorExpanding() throws Exception {
        // Each screen's manager is found by name and run by reflection, so one loop covers all
        // five. An EXPAND without the resource-array extras must end in ERROR_EXPANDING for every
        // one of them.
        for (String screen : new String[] {"Audio204192", "Audio204201", "Audio204203", "Audio204209", "Radio190785"}) {
            Class<?> type = Class.forName("com.crystal.clear.sound." + screen + "_PlaylistManager");
            type.getDeclaredMethod("setCurrentPlaylist", Playlist.class).invoke(null, new Playlist.PlaylistExpander(application).build());
            Intent expand = new Intent("com.crystal.clear.sound." + screen + ".PlaylistManager.action.EXPAND");
            Service manager = Robolectric.buildService(type.asSubclass(Service.class), expand).create().get();
            Method job = type.getDeclaredMethod("onHandleIntent", Intent.class);
            job.setAccessible(true);
            job.invoke(manager, expand);
            assertEquals("ERROR_EXPANDING", lastBroadcast().getStringExtra(EXTRA + "STATUS"));
        }
    }

    @Test
    public void cancelStopsARunningExpansion() throws Exception {
        publishShell();
        try (LocalServer server = new LocalServer(8000)) {
            // The feed is held back 10 seconds so the expansion is still waiting when CANCEL
            // arrives.
            server.respond("/podcast.xml", 200, "application/rss+xml", "<rss/>", 10000);
            Intent expand = intent("EXPAND");
            Audio204203_PlaylistManager manager = Robolectric.buildService(Audio204203_PlaylistManager.class, expand).create().get();
            Thread worker = new Thread(() -> manager.onHandleIntent(expand));
            worker.start();
            // Half a second gives the worker time to send its request.
            Thread.sleep(500);
            // CANCEL goes to the running manager's onStartCommand, as a second start of the same
            // service would.
            manager.onStartCommand(intent("CANCEL"), 0, 2);
            worker.join(5000);
        }
        assertEquals("CANCELLED_EXPANDING", lastBroadcast().getStringExtra(EXTRA + "STATUS"));
        // The cancelled expansion leaves the seeded playlist with no first item.
        assertNull(Audio204203_PlaylistManager.getCurrentPlaylist().getItem(0));
    }
}

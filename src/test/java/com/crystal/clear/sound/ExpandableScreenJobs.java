/*
 * Adds two checks to the ScreenJobs tests for screens whose playlist comes from a podcast feed.
 * Both select the Refresh menu item while a LocalServer on port 8000 serves podcast.xml. One
 * checks that the refresh item carries an action view while the expansion runs and loses it once
 * host.run has finished, and that the list takes the length of the refreshed feed. The other
 * checks that the playing episode stays current when a refresh inserts an episode ahead of it.
 */
package com.crystal.clear.sound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.v7.view.menu.MenuBuilder;
import android.view.Menu;
import android.view.MenuItem;

import org.junit.Test;

import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The jobs of the screens whose playlist expands from a podcast feed: besides the shared ones,
 * Refresh expands the feed again while the refresh item spins.
 */
public abstract class ExpandableScreenJobs<T extends AndromoActivity> extends ScreenJobs<T> {
    @Test
    public void refreshExpandsTheFeedAgainWhileTheSpinnerTurns() throws Exception {
        // A bare MenuBuilder lets the test build and select the screen's options menu without an
        // action bar.
        Menu menu = new MenuBuilder(screen);
        screen.onCreateOptionsMenu(menu);
        MenuItem refresh = menu.findItem(R.id.refresh);
        int size = Screens.list(screen).getAdapter().getItemCount();
        try (LocalServer server = new LocalServer(8000)) {
            server.respond("/podcast.xml", 200, "application/rss+xml",
                    "<rss><channel><item><title>New</title><enclosure url=\"http://localhost:8000/bells.wav\"/></item></channel></rss>", 0);
            screen.onOptionsItemSelected(refresh);
            assertNotNull(refresh.getActionView());
            host.run();
            assertNull(refresh.getActionView());
        }
        // The served feed has one item where the usual feed has two, so the list shrinks by one
        // and its last track is the new one.
        assertEquals(size - 1, Screens.list(screen).getAdapter().getItemCount());
        assertEquals("New", track(size - 2).title);

        // A feed that cannot be fetched stops the spinner and keeps the list.
        screen.onOptionsItemSelected(refresh);
        assertNotNull(refresh.getActionView());
        host.run();
        assertNull(refresh.getActionView());
        assertEquals(size - 1, Screens.list(screen).getAdapter().getItemCount());
    }

    @Test
    public void aRefreshKeepsThePlayingEpisodeCurrent() throws Exception {
        Menu menu = new MenuBuilder(screen);
        screen.onCreateOptionsMenu(menu);
        // Index of the first of the two episodes at the end of the list.
        int episode = Screens.list(screen).getAdapter().getItemCount() - 2;
        // Inserts a new item before the first episode, so after the refresh the tapped episode
        // sits one place later.
        String feed = new String(Files.readAllBytes(Paths.get("stubs/files/podcast.xml")), "UTF-8").replaceFirst("<item>",
                "<item><title>New</title><enclosure url=\"http://localhost:8000/bells.wav\"/></item><item>");
        try (LocalServer server = new LocalServer(8000)) {
            server.respond("/podcast.xml", 200, "application/rss+xml", feed, 0);
            tap(episode);
            screen.onOptionsItemSelected(menu.findItem(R.id.refresh));
            host.run();
        }
        assertEquals("New", track(episode).title);
        assertTrue(host.player.getPlaylist().isCurrentIndex(episode + 1));
        // NEXT must step from the shifted index, reaching the track two past the original one.
        click(R.id.next);
        assertEquals(track(episode + 2).title, host.player.getNowPlayingText());
    }
}

package com.crystal.clear.sound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.support.v7.view.menu.MenuBuilder;
import android.view.Menu;
import android.view.MenuItem;

import org.junit.Test;

/**
 * The jobs of the screens whose playlist expands from a podcast feed: besides the shared ones,
 * Refresh expands the feed again while the refresh item spins.
 */
public abstract class ExpandableScreenJobs<T extends AndromoActivity> extends ScreenJobs<T> {
    @Test
    public void refreshExpandsTheFeedAgainWhileTheSpinnerTurns() throws Exception {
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
        assertEquals(size - 1, Screens.list(screen).getAdapter().getItemCount());
        assertEquals("New", track(size - 2).title);

        // A feed that cannot be fetched stops the spinner and keeps the list.
        screen.onOptionsItemSelected(refresh);
        assertNotNull(refresh.getActionView());
        host.run();
        assertNull(refresh.getActionView());
        assertEquals(size - 1, Screens.list(screen).getAdapter().getItemCount());
    }
}

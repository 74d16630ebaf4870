/*
 * Drives the one-station radio screen opened from the launcher: the playback controls and their
 * running clock, sharing, and the track-info dialog, which asks the stream's server for a status
 * page. A LocalServer on port 8000 answers only inside each try block, so what the dialog shows
 * depends on whether the page was served when it first asked. Host, controller and screen are set
 * up again before every test; after recreate the screen field has to be replaced and host.run
 * called again.
 */
package com.crystal.clear.sound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Radio190785 as the launcher opens it, with the host running its services and a live stream
 * that plays for an hour.
 */
@RunWith(RobolectricTestRunner.class)
public class Radio190785Test {
    /**
     * Body of the status page; the song title carries its own comma, and the expected dialog text
     * shows the title kept whole.
     */
    private static final String STATUS = "<html><body>1,1,2,32,3,64,Song, with comma</body></html>";

    private Host host;
    private ActivityController<Radio190785> controller;
    private Radio190785 screen;

    @Before
    public void openFromTheLauncher() throws Exception {
        host = new Host();
        // Every source reports a duration of 3,600,000 ms, one hour, with a 100 ms preparation
        // delay, so the stream never reaches its end during a test.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3600000, 100));
        // Launcher position 4 opens this radio screen.
        controller = Screens.open(4);
        screen = controller.get();
        // Lets the host carry out the service work the screen started while opening.
        host.run();
    }

    /**
     * Opens row 0's track-info dialog through context group 6 and returns it once the main looper
     * has run.
     */
    private Dialog trackInfo() throws Exception {
        // Robolectric prepares a managed dialog only when it creates it.
        screen.removeDialog(2);
        // Removing dialog 2 first makes this a fresh creation, so the dialog is prepared again
        // with current data.
        screen.onContextItemSelected(Screens.contextItem(screen, 0, 6));
        Screens.idle(0);
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void theLauncherOpensTheRadioWithItsStreamAndUpReturns() {
        assertEquals("Radio", screen.getSupportActionBar().getTitle().toString());
        assertEquals(1, Screens.list(screen).getAdapter().getItemCount());
        assertEquals("Stand-in radio", ((TextView) Screens.row(screen, 0).findViewById(R.id.row_title)).getText().toString());

        screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void playCountsTheStreamUpPausesStopsAndSharesIt() throws Exception {
        Screens.click(screen, host, R.id.play);
        assertTrue(host.player.isStreaming());
        assertEquals("Stand-in radio", Screens.text(screen, R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        // Each 1000 ms of looper time moves the shown time on by one second.
        Screens.idle(1000);
        assertEquals("0:01", Screens.text(screen, R.id.time_current));
        Screens.idle(1000);
        assertEquals("0:02", Screens.text(screen, R.id.time_current));

        shadowOf(screen).clickMenuItem(R.id.share);
        // The share text is "Listening to", the title and the stream url.
        assertEquals("Listening to Stand-in radio http://localhost:8000/stream",
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        Screens.click(screen, host, R.id.pause);
        assertTrue(host.player.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        Screens.click(screen, host, R.id.stop);
        assertTrue(host.player.isStopped());
        // After stop the title falls back to "No track" and the clock to 0:00.
        assertEquals("No track", Screens.text(screen, R.id.track_title));
        assertEquals("0:00", Screens.text(screen, R.id.time_current));

        shadowOf(screen).clickMenuItem(R.id.preferences);
        assertEquals(PodcastPreferences.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void trackInfoShowsTheLiveStatusAndSurvivesRotation() throws Exception {
        Screens.click(screen, host, R.id.play);
        // The status page exists only within this block, while the dialog first opens.
        try (LocalServer server = new LocalServer(8000).respond("/7.html", 200, "text/html", STATUS, 0)) {
            Dialog info = trackInfo();
            assertEquals("Stand-in radio\n\nSong, with comma", text(info, R.id.title_text));
            assertEquals("Online\nListeners: 1 (3 unique)\nPeak listeners: 2\nMaximum listeners: 32\nBitrate: 64 kbps",
                    text(info, R.id.shoutcast_text));
        }

        // recreate rebuilds the activity as a rotation does; the server is already closed, so the
        // status text shown afterwards can only come from what the screen kept.
        screen = controller.recreate().get();
        host.run();
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertTrue(text(info, R.id.shoutcast_text).startsWith("Online\nListeners: 1 (3 unique)"));
        assertEquals("Stand-in radio", Screens.text(screen, R.id.track_title));
    }

    @Test
    public void aServerWithoutAStatusPageIsNotAskedAgainAndTheRowIsShared() throws Exception {
        // This server has no status page at first, so the dialog hides the status view.
        try (LocalServer server = new LocalServer(8000)) {
            Dialog info = trackInfo();
            assertEquals("Stand-in radio", text(info, R.id.title_text));
            assertEquals("The live stream of the stand-in server.", text(info, R.id.description_text));
            assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());

            // Once the page exists, a reopened dialog still hides the view: the earlier failure is
            // not tried again.
            server.respond("/7.html", 200, "text/html", STATUS, 0);
            assertEquals(View.GONE, trackInfo().findViewById(R.id.shoutcast_text).getVisibility());
        }

        // A live stream is never offered as a sound.
        for (int group = 1; group <= 3; group++) {
            // Groups 1 to 3 must be absent from the stream's context menu.
            assertNull(Screens.contextItem(screen, 0, group));
        }
        // Group 4 shares the row with the same text the menu item gives.
        screen.onContextItemSelected(Screens.contextItem(screen, 0, 4));
        assertEquals("Listening to Stand-in radio http://localhost:8000/stream",
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }
}

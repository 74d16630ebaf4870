/*
 * Opens the preferences activity and checks that the DEFAULT_PLAY_MODE list preference shows its
 * choice as its summary, and that PodcastPreferences.getDefaultPlayMode reads the same stored
 * value: STREAM before any choice, DOWNLOAD after. The test ends by pressing up, which must finish
 * the activity.
 */
package com.crystal.clear.sound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class PodcastPreferencesTest {
    @Test
    public void choosingDownloadShowsItAndIsTheDefaultPlayModeAndUpCloses() {
        ActivityController<PodcastPreferences> controller = Robolectric.buildActivity(PodcastPreferences.class).setup();
        PodcastPreferences activity = controller.get();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertEquals("Preferences", toolbar.getTitle().toString());
        // Nothing has been chosen yet, so this is the value used when no choice is stored.
        assertEquals(PlayerMode.STREAM, PodcastPreferences.getDefaultPlayMode(activity));

        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat)
                activity.getSupportFragmentManager().findFragmentById(R.id.podcast_pref_content);
        ListPreference playMode = (ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE");
        assertEquals("Stream", playMode.getSummary().toString());
        // The stored value is the enum name, the form getDefaultPlayMode reads back; the summary
        // updates without reopening the screen.
        playMode.setValue(PlayerMode.DOWNLOAD.name());
        assertEquals("Download", playMode.getSummary().toString());
        assertEquals(PlayerMode.DOWNLOAD, PodcastPreferences.getDefaultPlayMode(activity));

        // android.R.id.home is the id the up arrow's item carries.
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(activity.isFinishing());
    }
}

package com.crystal.clear.sound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.LinearLayoutManager;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

/**
 * Audio204192 as the launcher opens it, with the host running its services.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio204192Test {
    private Host host;
    private ActivityController<Audio204192> controller;
    private Audio204192 screen;

    @Before
    public void openFromTheLauncher() throws Exception {
        host = new Host();
        controller = Screens.open(0);
        screen = controller.get();
        host.run();
    }

    private String text(int id) {
        return Screens.text(screen, id);
    }

    private void click(int id) throws Exception {
        Screens.click(screen, host, id);
    }

    private void select(int position, int group) throws Exception {
        screen.onContextItemSelected(Screens.contextItem(screen, position, group));
        host.run();
        Screens.idle(100);
    }

    @Test
    public void theLauncherOpensTheScreenWithItsTracksAndUpReturns() {
        assertEquals("Tones", screen.getSupportActionBar().getTitle().toString());
        assertEquals(3, Screens.list(screen).getAdapter().getItemCount());
        assertEquals("Tone A", ((TextView) Screens.row(screen, 0).findViewById(R.id.row_title)).getText().toString());

        screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aTappedTrackPlaysAndTheControlsDriveIt() throws Exception {
        Screens.row(screen, 0).performClick();
        host.run();
        Screens.idle(100);
        assertTrue(host.player.isPlaying());
        assertEquals("Tone A", text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals("0:01", text(R.id.time_total));

        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 500, true);
        Screens.idle(0);
        assertTrue(host.player.getPosition() >= 500 && host.player.getPosition() < 600);

        click(R.id.pause);
        assertTrue(host.player.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertTrue(host.player.isPlaying());
        click(R.id.next);
        assertEquals("Tone C", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Tone A", host.player.getNowPlayingText());

        shadowOf(screen).clickMenuItem(R.id.stop);
        host.run();
        assertTrue(host.player.isStopped());
        assertEquals("No track", text(R.id.track_title));
    }

    @Test
    public void shuffleAndRepeatFollowTheIndicatorsAndTheMenu() throws Exception {
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.player.getShuffleMode());
        // Next visits every track once, in the shuffled order, before it stops at its end.
        Screens.row(screen, 1).performClick();
        host.run();
        Set<String> played = new HashSet<String>();
        for (int i = 0; i < 3; i++) {
            played.add(host.player.getNowPlayingText());
            click(R.id.prev);
        }
        for (int i = 0; i < 3; i++) {
            played.add(host.player.getNowPlayingText());
            click(R.id.next);
        }
        assertEquals(3, played.size());

        String[] toasts = {"Repeating the current song", "Repeating all songs", "Repeat is off"};
        Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF};
        for (int i = 0; i < 3; i++) {
            click(R.id.indicator_repeat);
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(modes[i], host.player.getRepeatMode());
        }

        Menu menu = new MenuBuilder(screen);
        screen.onCreateOptionsMenu(menu);
        screen.onOptionsItemSelected(menu.findItem(R.id.repeat_mode_all));
        screen.onOptionsItemSelected(menu.findItem(R.id.shuffle_mode_off));
        screen.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.player.getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, host.player.getShuffleMode());
    }

    @Test
    public void shareGoToCurrentTrackAndPreferencesFromTheMenu() throws Exception {
        shadowOf(screen).clickMenuItem(R.id.share);
        assertTrue(shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT).startsWith("Listening to "));
        Screens.row(screen, 2).performClick();
        host.run();
        Screens.idle(100);
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to Chime http://localhost:8000/chime.wav",
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
        shadowOf(screen).clickMenuItem(R.id.preferences);
        assertEquals(PodcastPreferences.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theContextMenuPlaysPausesResumesRestartsAndStops() throws Exception {
        assertNotNull(Screens.contextItem(screen, 0, 6));
        select(0, 14);
        assertTrue(host.player.isPlaying());
        assertNull(Screens.contextItem(screen, 0, 14));
        select(0, 16);
        assertTrue(host.player.isPaused());
        select(0, 15);
        assertTrue(host.player.isPlaying());
        Screens.idle(300);
        select(0, 18);
        assertTrue(host.player.getPosition() < 200);
        select(0, 17);
        assertTrue(host.player.isStopped());

        select(1, 4);
        assertEquals("Listening to Tone C", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        screen.onContextItemSelected(new RoboMenuItem(4) {
            @Override
            public int getGroupId() {
                return 4;
            }
        });
        assertEquals("Could not get the selected item", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trackInfoShowsTheTagsAndSurvivesRotation() throws Exception {
        try (AssetFileDescriptor afd = screen.getAssets().openFd("Audio204192/tone_c.wav")) {
            ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength()),
                    MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Maker");
        }
        select(1, 6);
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("Tone C", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Tone Maker", ((TextView) info.findViewById(R.id.artist_text)).getText().toString());
        assertEquals(View.GONE, info.findViewById(R.id.album_text).getVisibility());

        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("http://localhost:8000/chime.wav"),
                MediaMetadataRetriever.METADATA_KEY_YEAR, "2026");
        // Robolectric prepares a managed dialog only when it creates it.
        screen.removeDialog(2);
        select(2, 6);
        assertEquals("2026", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.year_text)).getText().toString());

        select(0, 14);
        screen = controller.recreate().get();
        host.run();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Chime", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title_text)).getText().toString());
        assertEquals("Tone A", text(R.id.track_title));
    }

    @Test
    public void leavingAndReturningKeepsTheListPosition() throws Exception {
        // One row fits.
        int height = Screens.row(screen, 0).getHeight() + 10;
        Screens.list(screen, height).scrollToPosition(2);
        Screens.list(screen, height);
        controller.pause().stop().destroy();
        Audio204192 again = Screens.<Audio204192>open(0).get();
        LinearLayoutManager rows = (LinearLayoutManager) Screens.list(again, height).getLayoutManager();
        // Without the saved position the list would start at its top.
        assertTrue(rows.findFirstVisibleItemPosition() > 0);
    }

    @Test
    public void aSoundIsSetOnlyAfterBothPermissionSteps() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppOpsManager ops = (AppOpsManager) screen.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), screen.getPackageName(), AppOpsManager.MODE_ERRORED);
        select(0, 1);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Setting a sound changes a system setting. Allow it?",
                ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.idle(0);
        Intent settings = shadowOf(screen).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

        // Back from the settings screen without the grant, nothing goes on.
        shadowOf(screen).receiveResult(settings, 0, null);
        assertNull(shadowOf(screen).getLastRequestedPermission());

        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), screen.getPackageName(), AppOpsManager.MODE_ALLOWED);
        select(0, 3);
        assertEquals(3, shadowOf(screen).getLastRequestedPermission().requestCode);
        screen.onRequestPermissionsResult(3, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_DENIED});
        assertNull(shadowOf(screen.getApplication()).getNextStartedService());

        shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onContextItemSelected(Screens.contextItem(screen, 0, 3));
        Intent ringtone = shadowOf(screen.getApplication()).getNextStartedService();
        assertEquals(SetRingtoneService.class.getName(), ringtone.getComponent().getClassName());
        assertEquals(RingtoneManager.TYPE_ALARM, ringtone.getIntExtra("com.crystal.clear.sound.SetRingtoneService.RINGTONE_TYPE", 0));
        assertEquals("Audio204192", ringtone.getStringExtra("com.crystal.clear.sound.SetRingtoneService.AUDIO_FOLDER"));
    }

    @Test
    public void downloadsPlayFromTheCacheAndAreDeleted() throws Exception {
        host.cache.setStatus("http://localhost:8000/chime.wav", CacheItem.CacheStatus.DOWNLOADING);
        screen.onContextItemSelected(Screens.contextItem(screen, 2, 13));
        assertEquals("com.crystal.clear.sound.FileDownloader.action.CANCEL",
                shadowOf(screen.getApplication()).getNextStartedService().getAction());
        host.cache.setStatus("http://localhost:8000/chime.wav", CacheItem.CacheStatus.CANCELLED);
        try (LocalServer server = new LocalServer(8000)) {
            select(2, 12);
            String path = host.cache.getPath("http://localhost:8000/chime.wav");
            assertTrue(new File(path).exists());
            assertTrue(host.player.isStopped());
            assertNotNull(Screens.contextItem(screen, 2, 19));
            assertNull(Screens.contextItem(screen, 2, 11));

            select(2, 19);
            Screens.idle(100);
            assertFalse(new File(path).exists());
            assertNotNull(Screens.contextItem(screen, 2, 11));

            select(2, 11);
            assertTrue(new File(path).exists());
            assertEquals("Chime", host.player.getNowPlayingText());
            assertFalse(host.player.isStreaming());
        }
    }

    @Test
    public void withTheDownloadPlayModeATappedTrackIsDownloadedFirst() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(screen).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
        controller.pause().stop().restart().start().resume();
        host.run();
        try (LocalServer server = new LocalServer(8000)) {
            Screens.row(screen, 2).performClick();
            host.run();
        }
        assertTrue(host.cache.isCached("http://localhost:8000/chime.wav"));
        assertEquals("Chime", host.player.getNowPlayingText());
        assertFalse(host.player.isStreaming());
    }
}

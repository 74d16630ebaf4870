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

/**
 * Audio204201 as the launcher opens it, with the host running its services.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio204201Test {
    private static final String BELLS = "http://localhost:8000/bells.wav";

    private Host host;
    private ActivityController<Audio204201> controller;
    private Audio204201 screen;

    @Before
    public void openFromTheLauncher() throws Exception {
        host = new Host();
        controller = Screens.open(1);
        screen = controller.get();
        host.run();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private void click(int id) throws Exception {
        screen.findViewById(id).performClick();
        host.run();
        Screens.idle(100);
    }

    private void select(int position, int group) throws Exception {
        screen.onContextItemSelected(Screens.contextItem(screen, position, group));
        host.run();
        Screens.idle(100);
    }

    @Test
    public void theLauncherOpensTheScreenWithItsTracksAndUpReturns() {
        assertEquals("More tones", screen.getSupportActionBar().getTitle().toString());
        assertEquals(4, Screens.list(screen).getAdapter().getItemCount());
        assertEquals("Tone E", ((TextView) Screens.row(screen, 0).findViewById(R.id.row_title)).getText().toString());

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
        assertEquals("Tone E", text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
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
        assertEquals("Tone G", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Tone E", host.player.getNowPlayingText());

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
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.player.getRepeatMode());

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
        Screens.row(screen, 3).performClick();
        host.run();
        Screens.idle(100);
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to Bells " + BELLS, shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
        shadowOf(screen).clickMenuItem(R.id.preferences);
        assertEquals(PodcastPreferences.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theContextMenuPlaysPausesResumesRestartsStopsAndShares() throws Exception {
        select(0, 14);
        assertTrue(host.player.isPlaying());
        select(0, 16);
        assertTrue(host.player.isPaused());
        select(0, 15);
        assertTrue(host.player.isPlaying());
        Screens.idle(300);
        select(0, 18);
        assertTrue(host.player.getPosition() < 200);
        select(0, 17);
        assertTrue(host.player.isStopped());

        select(2, 4);
        assertEquals("Listening to Tone B", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackInfoShowsTheTagsAndSurvivesRotation() throws Exception {
        try (AssetFileDescriptor afd = screen.getAssets().openFd("Audio204201/tone_g.wav")) {
            ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength()),
                    MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Maker");
        }
        select(1, 6);
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("Tone G", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Tone Maker", ((TextView) info.findViewById(R.id.artist_text)).getText().toString());
        assertEquals("A 784 Hz tone.", ((TextView) info.findViewById(R.id.description_text)).getText().toString());

        select(0, 14);
        screen = controller.recreate().get();
        host.run();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Tone G", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title_text)).getText().toString());
        assertEquals("Tone E", text(R.id.track_title));
    }

    @Test
    public void anAssetThatCannotBeOpenedGivesItsOwnToast() throws Exception {
        AudioItem track = (AudioItem) ((PlaylistAdapter) Screens.list(screen).getAdapter()).getItem(0);
        track.uri = "missing.wav";
        select(0, 6);
        assertEquals("Error getting track info for missing.wav", ShadowToast.getTextOfLatestToast());
        // No info dialog opens (Robolectric's removeDialog does not close the progress dialog).
        assertFalse(ShadowDialog.getLatestDialog() instanceof AlertDialog);
    }

    @Test
    public void leavingAndReturningKeepsTheListPosition() throws Exception {
        int height = Screens.row(screen, 0).getHeight() + 10;
        Screens.list(screen, height).scrollToPosition(3);
        Screens.list(screen, height);
        controller.pause().stop().destroy();
        Audio204201 again = Screens.<Audio204201>open(1).get();
        LinearLayoutManager rows = (LinearLayoutManager) Screens.list(again, height).getLayoutManager();
        assertTrue(rows.findFirstVisibleItemPosition() > 0);
    }

    @Test
    public void aSoundIsSetOnlyAfterBothPermissionSteps() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppOpsManager ops = (AppOpsManager) screen.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), screen.getPackageName(), AppOpsManager.MODE_ERRORED);
        select(0, 1);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.idle(0);
        Intent settings = shadowOf(screen).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), screen.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, 0, null);
        assertEquals(1, shadowOf(screen).getLastRequestedPermission().requestCode);
        screen.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_DENIED});
        assertNull(shadowOf(screen.getApplication()).getNextStartedService());

        shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onContextItemSelected(Screens.contextItem(screen, 1, 2));
        Intent ringtone = shadowOf(screen.getApplication()).getNextStartedService();
        assertEquals(SetRingtoneService.class.getName(), ringtone.getComponent().getClassName());
        assertEquals(RingtoneManager.TYPE_NOTIFICATION, ringtone.getIntExtra("com.crystal.clear.sound.SetRingtoneService.RINGTONE_TYPE", 0));
        assertEquals("Audio204201", ringtone.getStringExtra("com.crystal.clear.sound.SetRingtoneService.AUDIO_FOLDER"));
    }

    @Test
    public void downloadsPlayFromTheCacheAndAreDeleted() throws Exception {
        host.cache.setStatus(BELLS, CacheItem.CacheStatus.DOWNLOADING);
        screen.onContextItemSelected(Screens.contextItem(screen, 3, 13));
        assertEquals("com.crystal.clear.sound.FileDownloader.action.CANCEL",
                shadowOf(screen.getApplication()).getNextStartedService().getAction());
        host.cache.setStatus(BELLS, CacheItem.CacheStatus.CANCELLED);
        try (LocalServer server = new LocalServer(8000)) {
            select(3, 12);
            String path = host.cache.getPath(BELLS);
            assertTrue(new File(path).exists());
            assertTrue(host.player.isStopped());

            select(3, 19);
            Screens.idle(100);
            assertFalse(new File(path).exists());

            select(3, 11);
            assertTrue(new File(path).exists());
            assertEquals("Bells", host.player.getNowPlayingText());
            assertFalse(host.player.isStreaming());
        }
    }

    @Test
    public void withTheDownloadPlayModeATappedTrackIsDownloadedFirst() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(screen).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
        controller.pause().stop().restart().start().resume();
        host.run();
        try (LocalServer server = new LocalServer(8000)) {
            Screens.row(screen, 3).performClick();
            host.run();
        }
        assertTrue(host.cache.isCached(BELLS));
        assertEquals("Bells", host.player.getNowPlayingText());
        assertFalse(host.player.isStreaming());
    }
}

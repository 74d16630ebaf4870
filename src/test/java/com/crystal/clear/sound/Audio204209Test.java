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
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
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
 * Audio204209 as the launcher opens it, with the host running its services and the stand-in's
 * feed served on this machine: its playlist is expandable.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio204209Test {
    private static final String BELLS = "http://localhost:8000/bells.wav";
    private Host host;
    private LocalServer server;
    private ActivityController<Audio204209> controller;
    private Audio204209 screen;

    @Before
    public void openFromTheLauncher() throws Exception {
        host = new Host();
        server = new LocalServer(8000);
        controller = Screens.open(3);
        screen = controller.get();
        host.run();
    }

    @After
    public void stopTheServer() {
        server.close();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private String rowTitle(int position) {
        return ((TextView) Screens.row(screen, position).findViewById(R.id.row_title)).getText().toString();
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
    public void theLauncherOpensTheScreenWithItsFeedExpandedThenSavedAndUpReturns() throws Exception {
        assertEquals("Podcast and chimes", screen.getSupportActionBar().getTitle().toString());
        assertEquals(5, Screens.list(screen).getAdapter().getItemCount());
        assertEquals("Episode 1: rising", rowTitle(3));

        // Opened again, it shows the saved list: the feed is gone and not asked for.
        controller.pause().stop().destroy();
        server.respond("/podcast.xml", 404, "text/html", "", 0);
        screen = Screens.<Audio204209>open(3).get();
        host.run();
        assertEquals("Episode 2: falling", rowTitle(4));

        screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void refreshExpandsTheFeedAgainWhileTheSpinnerTurns() throws Exception {
        Menu menu = new MenuBuilder(screen);
        screen.onCreateOptionsMenu(menu);
        MenuItem refresh = menu.findItem(R.id.refresh);
        assertNull(refresh.getActionView());
        server.respond("/podcast.xml", 200, "application/rss+xml",
                "<rss><channel><item><title>New</title><enclosure url=\"http://localhost:8000/episode2.wav\"/></item></channel></rss>", 0);
        screen.onOptionsItemSelected(refresh);
        assertNotNull(refresh.getActionView());
        host.run();
        assertNull(refresh.getActionView());
        assertEquals(4, Screens.list(screen).getAdapter().getItemCount());
        assertEquals("New", rowTitle(3));
    }

    @Test
    public void aTappedTrackPlaysAndTheControlsDriveIt() throws Exception {
        Screens.row(screen, 0).performClick();
        host.run();
        Screens.idle(100);
        assertTrue(host.player.isPlaying());
        assertEquals("Low tone", text(R.id.track_title));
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
        assertEquals("High tone", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Low tone", host.player.getNowPlayingText());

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
        Screens.row(screen, 2).performClick();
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
        select(3, 14);
        assertEquals("Episode 1: rising", host.player.getNowPlayingText());
        select(3, 16);
        assertTrue(host.player.isPaused());
        select(3, 15);
        assertTrue(host.player.isPlaying());
        Screens.idle(300);
        select(3, 18);
        assertTrue(host.player.getPosition() < 200);
        select(3, 17);
        assertTrue(host.player.isStopped());

        select(1, 4);
        assertEquals("Listening to High tone", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackInfoShowsTheTagsAndSurvivesRotation() throws Exception {
        try (AssetFileDescriptor afd = screen.getAssets().openFd("Audio204209/tone_high.wav")) {
            ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength()),
                    MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Maker");
        }
        select(1, 6);
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("High tone", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Tone Maker", ((TextView) info.findViewById(R.id.artist_text)).getText().toString());
        assertEquals(View.GONE, info.findViewById(R.id.album_text).getVisibility());

        select(0, 14);
        screen = controller.recreate().get();
        host.run();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Tone Maker", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.artist_text)).getText().toString());
        assertEquals("Low tone", text(R.id.track_title));
    }

    @Test
    public void leavingAndReturningKeepsTheListPosition() throws Exception {
        // One row fits.
        int height = Screens.row(screen, 0).getHeight() + 10;
        Screens.list(screen, height).scrollToPosition(3);
        Screens.list(screen, height);
        controller.pause().stop().destroy();
        Audio204209 again = Screens.<Audio204209>open(3).get();
        host.run();
        LinearLayoutManager rows = (LinearLayoutManager) Screens.list(again, height).getLayoutManager();
        // Without the saved position the list would start at its top.
        assertTrue(rows.findFirstVisibleItemPosition() > 0);
    }

    @Test
    public void aSoundIsSetOnlyAfterBothPermissionSteps() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppOpsManager ops = (AppOpsManager) screen.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), screen.getPackageName(), AppOpsManager.MODE_ERRORED);
        select(0, 2);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.idle(0);
        Intent settings = shadowOf(screen).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), screen.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, 0, null);
        assertEquals(2, shadowOf(screen).getLastRequestedPermission().requestCode);
        shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(2, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
        Intent sound = shadowOf(screen.getApplication()).getNextStartedService();
        assertEquals(SetRingtoneService.class.getName(), sound.getComponent().getClassName());
        assertEquals(RingtoneManager.TYPE_NOTIFICATION, sound.getIntExtra("com.crystal.clear.sound.SetRingtoneService.RINGTONE_TYPE", 0));
        assertEquals("Audio204209", sound.getStringExtra("com.crystal.clear.sound.SetRingtoneService.AUDIO_FOLDER"));

        screen.onContextItemSelected(Screens.contextItem(screen, 0, 3));
        assertEquals(RingtoneManager.TYPE_ALARM, shadowOf(screen.getApplication()).getNextStartedService()
                .getIntExtra("com.crystal.clear.sound.SetRingtoneService.RINGTONE_TYPE", 0));
    }

    @Test
    public void downloadsPlayFromTheCacheAndAreDeleted() throws Exception {
        host.cache.setStatus(BELLS, CacheItem.CacheStatus.DOWNLOADING);
        screen.onContextItemSelected(Screens.contextItem(screen, 2, 13));
        assertEquals("com.crystal.clear.sound.FileDownloader.action.CANCEL",
                shadowOf(screen.getApplication()).getNextStartedService().getAction());
        host.cache.setStatus(BELLS, CacheItem.CacheStatus.CANCELLED);

        select(2, 12);
        String path = host.cache.getPath(BELLS);
        assertTrue(new File(path).exists());
        assertTrue(host.player.isStopped());
        select(2, 19);
        Screens.idle(100);
        assertFalse(new File(path).exists());
        select(2, 11);
        assertTrue(new File(path).exists());
        assertEquals("Bells", host.player.getNowPlayingText());
        assertFalse(host.player.isStreaming());
    }

    @Test
    public void withTheDownloadPlayModeATappedEpisodeIsDownloadedFirst() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(screen).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
        controller.pause().stop().restart().start().resume();
        host.run();
        Screens.row(screen, 3).performClick();
        host.run();
        assertTrue(host.cache.isCached("http://localhost:8000/episode1.wav"));
        assertEquals("Episode 1: rising", host.player.getNowPlayingText());
        assertFalse(host.player.isStreaming());
    }
}

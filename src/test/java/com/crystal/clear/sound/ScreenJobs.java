/*
 * Shared test body for the playlist screens: each concrete subclass supplies its launcher position
 * and expected titles, and every test here runs against that screen. Setup opens the screen
 * through Screens.open while a LocalServer on port 8000 is up and lets the host run, so work begun
 * at opening ends before the server closes. The click, select and tap helpers each follow the user
 * action with host.run and 100 ms of looper time, so player and views have settled before any
 * assertion. Tests reach the player and cache through host and read tracks straight from the
 * PlaylistAdapter.
 */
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
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * The jobs of the four playlist screens, each near-copy run through them as the launcher opens
 * it (one subclass per screen), with the host running its services. The stand-in's files are
 * served while the screen opens, so an expandable playlist expands.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ScreenJobs<T extends AndromoActivity> {
    /**
     * Set again before every test; a test that recreates the activity has to reassign screen
     * itself.
     */
    Host host;
    ActivityController<T> controller;
    T screen;

    /**
     * The screen's entry in the launcher.
     */
    abstract int position();

    /**
     * The screen's title, then its rows' titles as it opens.
     */
    abstract String[] titles();

    @Before
    public void openFromTheLauncher() throws Exception {
        host = new Host();
        // The server closes when setup ends, so later network work fails unless a test opens its
        // own server.
        try (LocalServer server = new LocalServer(8000)) {
            controller = Screens.open(position());
            screen = controller.get();
            host.run();
        }
    }

    /**
     * Reads the AudioItem behind a row from the adapter; the cast assumes every row holds a track.
     */
    AudioItem track(int position) {
        return (AudioItem) ((PlaylistAdapter) Screens.list(screen).getAdapter()).getItem(position);
    }

    /**
     * The first row with an asset track, or with a url track.
     */
    int first(boolean asset) {
        // The loop has no upper bound, so it relies on the screen holding at least one track of
        // the wanted kind; url tracks are those reporting isDownloadable.
        int i = 0;
        while (asset ? !track(i).isAsset() : !track(i).isDownloadable()) {
            i++;
        }
        return i;
    }

    String text(int id) {
        return Screens.text(screen, id);
    }

    void click(int id) throws Exception {
        Screens.click(screen, host, id);
    }

    /**
     * Picks the item of the given group from the row's context menu, then lets the host and the
     * looper run what it started.
     */
    void select(int position, int group) throws Exception {
        screen.onContextItemSelected(Screens.contextItem(screen, position, group));
        host.run();
        Screens.idle(100);
    }

    /**
     * Clicks the row's view as a user would and waits the same way as select.
     */
    void tap(int position) throws Exception {
        Screens.row(screen, position).performClick();
        host.run();
        Screens.idle(100);
    }

    @Test
    public void theLauncherOpensTheScreenWithItsTracksAndUpReturns() {
        // One slot for the action bar title, then one per adapter row, compared in order with
        // titles().
        String[] titles = new String[Screens.list(screen).getAdapter().getItemCount() + 1];
        titles[0] = screen.getSupportActionBar().getTitle().toString();
        for (int i = 1; i < titles.length; i++) {
            titles[i] = ((TextView) Screens.row(screen, i - 1).findViewById(R.id.row_title)).getText().toString();
        }
        assertEquals(Arrays.asList(titles()), Arrays.asList(titles));

        screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aTappedTrackPlaysAndTheControlsDriveIt() throws Exception {
        tap(0);
        assertTrue(host.player.isPlaying());
        assertEquals(track(0).title, text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        // Track 0's total time is expected to show as 0:01.
        assertEquals("0:01", text(R.id.time_total));

        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // Calls the listener as a user drag to 500 would, fromUser true; the position check leaves
        // a margin of under 100 above that value.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 500, true);
        Screens.idle(0);
        assertTrue(host.player.getPosition() >= 500 && host.player.getPosition() < 600);

        // While paused the time display blinks; playing shows it again.
        click(R.id.pause);
        assertTrue(host.player.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());
        click(R.id.play);
        assertTrue(host.player.isPlaying());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());
        click(R.id.next);
        assertEquals(track(1).title, text(R.id.track_title));
        // Prev right after next returns to track 0; here the player's now-playing text is checked
        // rather than the view.
        click(R.id.prev);
        assertEquals(track(0).title, host.player.getNowPlayingText());

        // Stop is a menu item here; host.run must follow for the player to reach its stopped
        // state.
        shadowOf(screen).clickMenuItem(R.id.stop);
        host.run();
        assertTrue(host.player.isStopped());
        assertEquals("No track", text(R.id.track_title));
    }

    @Test
    public void shuffleAndRepeatFollowTheIndicatorsAndTheMenu() throws Exception {
        // The shuffle indicator turns shuffle on with a toast naming it.
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.player.getShuffleMode());
        // Prev goes to the start of the shuffled order, then next visits every track once.
        tap(1);
        Set<String> played = new HashSet<String>();
        int size = Screens.list(screen).getAdapter().getItemCount();
        // size presses are at least as many steps back as any start position needs, which the
        // visiting loop below assumes.
        for (int i = 0; i < size; i++) {
            click(R.id.prev);
        }
        for (int i = 0; i < size; i++) {
            played.add(host.player.getNowPlayingText());
            click(R.id.next);
        }
        // The set drops repeats, so size distinct titles means each track came up once; this also
        // requires the titles to differ.
        assertEquals(size, played.size());

        String[] toasts = {"Repeating the current song", "Repeating all songs", "Repeat is off"};
        Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF};
        // Starting from off, each tap on the repeat indicator moves one step through ONE_TRACK,
        // ALL_TRACKS and OFF, with a toast naming the new mode.
        for (int i = 0; i < 3; i++) {
            click(R.id.indicator_repeat);
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(modes[i], host.player.getRepeatMode());
        }

        // A MenuBuilder lets the test pick items from the screen's own options menu;
        // onPrepareOptionsMenu has to run before the check marks reflect the choices.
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
        // Even with nothing played, the share text starts with the same prefix.
        assertTrue(shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT).startsWith("Listening to "));
        AudioItem remote = track(first(false));
        tap(first(false));
        shadowOf(screen).clickMenuItem(R.id.share);
        // For a url track the share text puts the uri after the title.
        assertEquals("Listening to " + remote.title + " " + remote.uri,
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
        shadowOf(screen).clickMenuItem(R.id.preferences);
        assertEquals(PodcastPreferences.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theContextMenuPlaysPausesResumesRestartsStopsAndShares() throws Exception {
        // Every step acts on the first asset row: group 6 must exist, 14 starts playback and then
        // leaves the menu, 16 pauses, 15 resumes, 18 restarts and 17 stops.
        int asset = first(true);
        assertNotNull(Screens.contextItem(screen, asset, 6));
        select(asset, 14);
        assertTrue(host.player.isPlaying());
        assertNull(Screens.contextItem(screen, asset, 14));
        select(asset, 16);
        assertTrue(host.player.isPaused());
        select(asset, 15);
        assertTrue(host.player.isPlaying());
        // 300 ms of playback moves the position, so the restart check that it drops under 200
        // means something.
        Screens.idle(300);
        select(asset, 18);
        assertTrue(host.player.getPosition() < 200);
        select(asset, 17);
        assertTrue(host.player.isStopped());

        // Group 4 shares the next row; an asset track's share text ends at its title.
        select(asset + 1, 4);
        assertEquals("Listening to " + track(asset + 1).title, shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        // An item carrying the share group but no row behind it must end in an error toast.
        screen.onContextItemSelected(new RoboMenuItem(99) {
            @Override
            public int getGroupId() {
                return 4;
            }
        });
        assertEquals("Could not get the selected item", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trackInfoShowsTheTagsAndRotationKeepsItAndTheStatus() throws Exception {
        // Uses the row after the first asset, which must be an asset too, and registers an artist
        // tag for the exact descriptor range that asset opens with, so the retriever finds it.
        int asset = first(true) + 1;
        String folder = screen.getClass().getSimpleName();
        // Asset paths are the screen's simple class name as folder, then the track's uri.
        try (AssetFileDescriptor afd = screen.getAssets().openFd(folder + "/" + track(asset).uri)) {
            ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength()),
                    MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Maker");
        }
        select(asset, 6);
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals(track(asset).title, ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Tone Maker", ((TextView) info.findViewById(R.id.artist_text)).getText().toString());
        // No album tag was registered, so the album view is hidden.
        assertEquals(View.GONE, info.findViewById(R.id.album_text).getVisibility());
        assertEquals(track(asset).description, ((TextView) info.findViewById(R.id.description_text)).getText().toString());

        AudioItem remote = track(first(false));
        // A url track's metadata is keyed by its uri instead of a file range.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(remote.uri), MediaMetadataRetriever.METADATA_KEY_YEAR, "2026");
        // Robolectric prepares a managed dialog only when it creates it.
        screen.removeDialog(2);
        // Leaves the remote track's dialog open and starts row 0 before the recreate, so both must
        // come back.
        select(first(false), 6);
        select(0, 14);
        // The recreated activity is a new object; screen is reassigned and the host run again
        // before reading it.
        screen = controller.recreate().get();
        host.run();
        Dialog restored = ShadowDialog.getLatestDialog();
        assertTrue(restored.isShowing());
        assertEquals(remote.title, ((TextView) restored.findViewById(R.id.title_text)).getText().toString());
        assertEquals("2026", ((TextView) restored.findViewById(R.id.year_text)).getText().toString());
        assertEquals(track(0).title, text(R.id.track_title));
    }

    @Test
    public void leavingAndReturningKeepsTheListPosition() throws Exception {
        // One row fits.
        int height = Screens.row(screen, 0).getHeight() + 10;
        // Scrolls to row 2 in a list one row high, then lays it out again so the scroll is applied
        // before the activity goes.
        Screens.list(screen, height).scrollToPosition(2);
        Screens.list(screen, height);
        // The first screen is taken all the way to destroyed and a new one opened from the
        // launcher, so only what the screen saved can restore the position.
        controller.pause().stop().destroy();
        host.run();
        T again = Screens.<T>open(position()).get();
        host.run();
        LinearLayoutManager rows = (LinearLayoutManager) Screens.list(again, height).getLayoutManager();
        // Without the saved position the list would start at its top.
        assertTrue(rows.findFirstVisibleItemPosition() > 0);
    }

    @Test
    public void aSoundIsSetOnlyAfterBothPermissionSteps() throws Exception {
        // Storage is mounted and the write-settings app op denied, so group 1 must first ask
        // before changing the system setting.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppOpsManager ops = (AppOpsManager) screen.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), screen.getPackageName(), AppOpsManager.MODE_ERRORED);
        select(0, 1);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Setting a sound changes a system setting. Allow it?",
                ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
        // Accepting sends the user to the system write-settings screen.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.idle(0);
        Intent settings = shadowOf(screen).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

        // Back from the settings screen without the grant, nothing goes on.
        shadowOf(screen).receiveResult(settings, 0, null);
        assertNull(shadowOf(screen).getLastRequestedPermission());

        // With the setting now allowed, group 3 goes on to ask for storage permission with request
        // code 3; denying it starts no service.
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), screen.getPackageName(), AppOpsManager.MODE_ALLOWED);
        select(0, 3);
        assertEquals(3, shadowOf(screen).getLastRequestedPermission().requestCode);
        screen.onRequestPermissionsResult(3, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_DENIED});
        assertNull(shadowOf(screen.getApplication()).getNextStartedService());

        // With both granted, group 2 starts SetRingtoneService at once, passing the notification
        // type and the screen's folder as extras.
        shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onContextItemSelected(Screens.contextItem(screen, 0, 2));
        Intent ringtone = shadowOf(screen.getApplication()).getNextStartedService();
        assertEquals(SetRingtoneService.class.getName(), ringtone.getComponent().getClassName());
        assertEquals(RingtoneManager.TYPE_NOTIFICATION, ringtone.getIntExtra("com.crystal.clear.sound.SetRingtoneService.RINGTONE_TYPE", 0));
        assertEquals(screen.getClass().getSimpleName(), ringtone.getStringExtra("com.crystal.clear.sound.SetRingtoneService.AUDIO_FOLDER"));
    }

    @Test
    public void downloadsAreCancelledDeletedAndPlayFromTheCache() throws Exception {
        int remote = first(false);
        String uri = track(remote).uri;
        // Marking the url as downloading makes the row offer group 13, which sends the cancel
        // action to the downloader service.
        host.cache.setStatus(uri, CacheItem.CacheStatus.DOWNLOADING);
        screen.onContextItemSelected(Screens.contextItem(screen, remote, 13));
        assertEquals("com.crystal.clear.sound.FileDownloader.action.CANCEL",
                shadowOf(screen.getApplication()).getNextStartedService().getAction());
        // After the cancel, group 12 downloads into the cache path without playing; group 11 stays
        // hidden until group 19 deletes the file, and then fetches it again and plays it from the
        // cache rather than streaming.
        host.cache.setStatus(uri, CacheItem.CacheStatus.CANCELLED);
        try (LocalServer server = new LocalServer(8000)) {
            select(remote, 12);
            String path = host.cache.getPath(uri);
            assertTrue(new File(path).exists());
            assertTrue(host.player.isStopped());
            assertNull(Screens.contextItem(screen, remote, 11));

            select(remote, 19);
            assertFalse(new File(path).exists());
            assertNotNull(Screens.contextItem(screen, remote, 11));

            select(remote, 11);
            assertTrue(new File(path).exists());
            assertEquals(track(remote).title, host.player.getNowPlayingText());
            assertFalse(host.player.isStreaming());
        }
    }

    @Test
    public void withTheDownloadPlayModeATappedTrackIsDownloadedFirst() throws Exception {
        // commit writes at once, and cycling the activity through restart makes the screen read
        // the new play mode.
        PreferenceManager.getDefaultSharedPreferences(screen).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
        controller.pause().stop().restart().start().resume();
        host.run();
        int remote = first(false);
        // The server is up only during the tap, so the download has to finish within it;
        // afterwards the track is cached and plays from there.
        try (LocalServer server = new LocalServer(8000)) {
            tap(remote);
        }
        assertTrue(host.cache.isCached(track(remote).uri));
        assertEquals(track(remote).title, host.player.getNowPlayingText());
        assertFalse(host.player.isStreaming());
    }
}

/*
 * Drives AudioService directly with the intents the screens send, and checks the broadcasts it
 * answers with. Setup binds the service to get its instance, then builds the Audio204192 playlist
 * from resources and hands it over with autoplay off. send starts the service with an action and a
 * track index, feeds the queued start to onStartCommand, and returns the broadcasts as strings. It
 * reads them through events, which clears them, so each assertion sees only what one command or
 * idle caused. idle advances the main looper's clock so the player can finish preparing or
 * playing.
 */
package com.crystal.clear.sound;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;
import java.util.ArrayList;
import java.util.List;

/**
 * Drives the bound service with the screens' intents. Robolectric's player takes 100 ms to
 * prepare each track and plays it for a second.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String ACTION = "com.crystal.clear.sound.audio.action.";
    private static final String EXTRA = "com.crystal.clear.sound.extra.";
    private final Application application = RuntimeEnvironment.getApplication();
    private AudioService service;
    private Playlist playlist;

    @Before
    public void bindAndHandOverThePlaylist() throws Exception {
        // Creating a Host sets up Robolectric's player and registers a player service to answer
        // the bind below, so binding returns that instance.
        new Host();
        ComponentName component = new ComponentName(application, AudioService.class);
        application.bindService(new Intent(ACTION + "START").setComponent(component), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                service = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        // Idling delivers onServiceConnected, which fills in service.
        ShadowLooper.idleMainLooper();
        // Robolectric lists the bind among started services; clearing them keeps send from picking
        // it up.
        shadowOf(application).clearStartedServices();
        Playlist.PlaylistExpander b = new Playlist.PlaylistExpander(application);
        b.id = "Audio204192/playlist_679890_584538_204192";
        playlist = b.withResources(application, R.array.Audio204192_track_files, R.array.Audio204192_track_titles,
                R.array.Audio204192_track_descriptions, R.array.Audio204192_track_types).build();
        service.setPlaylist(playlist);
        service.playerType = 0;
        service.setAutoplay(false);
    }

    /**
     * Starts the service as the screens do, runs the command and returns what it broadcast.
     */
    private List<String> send(String action, int index) {
        // Drains earlier broadcasts first so the result holds only this command's.
        events();
        application.startService(new Intent(ACTION + action, null, application, AudioService.class)
                .putExtra(EXTRA + "TRACK_INDEX", index));
        service.onStartCommand(shadowOf(application).getNextStartedService(), 0, 1);
        return events();
    }

    /**
     * The broadcasts since the last call, each as its action and its main extra.
     */
    private List<String> events() {
        List<String> events = new ArrayList<>();
        for (Intent intent : shadowOf(application).getBroadcastIntents()) {
            Bundle extras = intent.getExtras();
            // Uses the STATE extra when present and otherwise the first extra key, so each
            // broadcast becomes one string such as "STATE_CHANGED Playing" or "TRACK_CHANGED 1".
            String key = extras.containsKey(EXTRA + "STATE") ? EXTRA + "STATE" : extras.keySet().iterator().next();
            events.add(intent.getAction().replace("com.crystal.clear.sound.broadcast.", "") + " " + extras.get(key));
        }
        shadowOf(application).clearBroadcastIntents();
        return events;
    }

    private void idle(long ms) {
        // Runs the main looper tasks due within ms milliseconds of simulated time.
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    @Test
    public void playsPausesResumesSeeksMovesAndStops() {
        // START alone broadcasts nothing and leaves position and duration at -1, as nothing is
        // loaded yet.
        assertEquals(asList(), send("START", 1));
        assertEquals(-1, service.getPosition());
        assertEquals(-1, service.getDuration());
        assertEquals(asList("STATE_CHANGED Preparing", "TRACK_CHANGED 1", "NOW_PLAYING_TEXT_CHANGED Tone C"), send("PLAY", 1));
        assertFalse(service.isPrepared());
        // 100 ms is the prepare time, after which the player reports Playing and its one-second
        // duration.
        idle(100);
        assertEquals(asList("STATE_CHANGED Playing"), events());
        assertEquals(1000, service.getDuration());
        assertEquals("Tone C", service.getNowPlayingText());
        assertEquals(asList("STATE_CHANGED Paused"), send("PAUSE", -1));
        assertTrue(service.isPrepared());
        // PLAY after PAUSE resumes without Preparing, since the track stays prepared.
        assertEquals(asList("STATE_CHANGED Playing"), send("PLAY", 1));
        service.seekTo(400);
        // Idling with no time passing delivers the POSITION_CHANGED broadcast.
        idle(0);
        assertEquals(asList("POSITION_CHANGED 400"), events());
        assertEquals(400, service.getPosition());
        // PREVIOUS and NEXT prepare the neighbouring track afresh; tracks 0 and 1 of the
        // Audio204192 resources are Tone A and Tone C.
        assertEquals(asList("STATE_CHANGED Preparing", "TRACK_CHANGED 0", "NOW_PLAYING_TEXT_CHANGED Tone A"), send("PREVIOUS", -1));
        assertEquals(asList("STATE_CHANGED Preparing", "TRACK_CHANGED 1", "NOW_PLAYING_TEXT_CHANGED Tone C"), send("NEXT", -1));
        idle(100);
        // STOP clears the now-playing text to an empty string, resets position to -1 and leaves
        // the playlist in the Stopped state too.
        assertEquals(asList("STATE_CHANGED Stopped", "NOW_PLAYING_TEXT_CHANGED "), send("STOP", -1));
        assertEquals(-1, service.getPosition());
        assertEquals("", service.getNowPlayingText());
        assertEquals(AudioService.PlaybackState.Stopped, playlist.playbackState);
    }

    /**
     * Without repeat a track that ends moves on; at the last track each mode goes its own way.
     */
    @Test
    public void theRepeatModeDecidesWhatFollowsATrack() {
        send("PLAY", 1);
        // 1200 ms exceeds the 100 ms prepare plus the one-second play, so track 1 ends and
        // playback moves on to track 2.
        idle(1200);
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(service.isStreaming());
        // Indexed by the mode's ordinal. When Chime, the last track, ends, the first mode stops
        // with empty text, the second prepares Chime again and the third goes back to Tone A.
        String[] after = {"Stopped ", "Preparing Chime", "Preparing Tone A"};
        for (Playlist.RepeatMode mode : Playlist.RepeatMode.values()) {
            service.setRepeatMode(mode);
            send("PLAY", 2);
            // 1150 ms covers the prepare and the whole play, so whatever follows has just begun
            // Preparing.
            idle(1150);
            assertEquals(after[mode.ordinal()], service.getPlaybackState() + " " + service.getNowPlayingText());
        }
    }

    @Test
    public void aTrackThatCannotBeOpenedStopsBeforeTheError() {
        playlist.folder = "Nowhere";
        // An unknown folder makes the track unopenable; the order shows Stopped and the cleared
        // text broadcast before ERROR.
        assertEquals(asList("STATE_CHANGED Preparing", "TRACK_CHANGED 0", "NOW_PLAYING_TEXT_CHANGED Tone A",
                "STATE_CHANGED Stopped", "NOW_PLAYING_TEXT_CHANGED ", "ERROR Unable to play Tone A"), send("PLAY", 0));
    }
}

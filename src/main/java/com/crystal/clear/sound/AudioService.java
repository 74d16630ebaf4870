package com.crystal.clear.sound;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of a playlist. Clients bind it with the START action and drive it with the
 * play, pause, stop, previous and next actions; every change goes out as a broadcast.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {
    public enum PlaybackState {
        Stopped,
        Preparing,
        Playing,
        Paused
    }

    private static final String ACTION = "com.crystal.clear.sound.audio.action.";
    private static final String BROADCAST = "com.crystal.clear.sound.broadcast.";
    private static final String EXTRA = "com.crystal.clear.sound.extra.";
    private static final String CHANNEL = "playback";

    /**
     * The player type of the PLAYER_TYPE extra: 0 for the audio screens, 3 for the radio. It is
     * echoed in STATE_CHANGED and never chooses a track.
     */
    public int playerType;
    /**
     * Every caller turns it off: binding alone never starts audio.
     */
    private boolean autoplay;
    private Playlist playlist;
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    private MediaPlayer player;
    private AudioItem currentItem;
    private PlaybackState state = PlaybackState.Stopped;
    private String nowPlayingText = "";
    private boolean streaming;
    private boolean pauseWhenPrepared;
    private AudioCacheService cacheService;

    /**
     * The cache service tells which url tracks have a downloaded file.
     */
    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

    public String getPlayAction() {
        return ACTION + "PLAY";
    }

    public String getPauseAction() {
        return ACTION + "PAUSE";
    }

    public String getStopAction() {
        return ACTION + "STOP";
    }

    public String getPreviousAction() {
        return ACTION + "PREVIOUS";
    }

    public String getNextAction() {
        return ACTION + "NEXT";
    }

    /**
     * Keeps the caller's instance, so both sides see the same index and modes. The track in
     * progress plays on.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setAutoplay(boolean autoplay) {
        this.autoplay = autoplay;
    }

    /**
     * The item loaded in the player, which the playlist's index may no longer point at.
     */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean isPrepared() {
        return state == PlaybackState.Playing || state == PlaybackState.Paused;
    }

    /**
     * True while the track is read over the network.
     */
    public boolean isStreaming() {
        return streaming;
    }

    /**
     * In ms; -1 when nothing is prepared.
     */
    public int getPosition() {
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    /**
     * In ms; -1 when nothing is prepared or the length is unknown, as for a live stream.
     */
    public int getDuration() {
        return isPrepared() ? player.getDuration() : -1;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    /**
     * Ignored unless a track is prepared; POSITION_CHANGED follows once the seek is done.
     */
    public void seekTo(int msec) {
        if (isPrepared()) {
            player.seekTo(msec);
        }
    }

    /**
     * Also sets the playlist's mode, so it applies to the track in progress.
     */
    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        this.repeatMode = repeatMode;
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : repeatMode;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * START only binds: it stores the player type and never plays.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (intent != null && intent.hasExtra(EXTRA + "PLAYER_TYPE")) {
            playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", 0);
        }
        if (getPlayAction().equals(action)) {
            play(intent.getIntExtra(EXTRA + "TRACK_INDEX", 0));
        } else if (getPauseAction().equals(action)) {
            pause();
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getPreviousAction().equals(action)) {
            if (playlist != null && playlist.previous()) {
                load(playlist.getCurrentItem());
            }
        } else if (getNextAction().equals(action)) {
            if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
                load(playlist.getCurrentItem());
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        unbindService(cacheConnection);
        super.onDestroy();
    }

    /**
     * Resumes when paused on that track, else loads it; an invalid index means the first track.
     */
    private void play(int index) {
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        if (!playlist.isValidIndex(index)) {
            index = 0;
        }
        if (state == PlaybackState.Paused && playlist.isCurrentIndex(index)
                && AudioItem.areSame(currentItem, playlist.getItem(index))) {
            player.start();
            setState(PlaybackState.Playing);
        } else {
            playlist.setCurrentIndex(index);
            load(playlist.getItem(index));
        }
    }

    private void load(AudioItem item) {
        releasePlayer();
        currentItem = item;
        nowPlayingText = item.title;
        pauseWhenPrepared = false;
        setState(PlaybackState.Preparing);
        broadcast(new Intent(BROADCAST + "TRACK_CHANGED").putExtra(EXTRA + "TRACK_INDEX", playlist.getCurrentIndex()));
        broadcastNowPlayingText();
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setOnSeekCompleteListener(this);
        try {
            setDataSource(item);
            player.prepareAsync();
        } catch (IOException | IllegalArgumentException | SecurityException e) {
            e.printStackTrace();
            fail();
        }
    }

    /**
     * The one place a track's source is chosen: an asset from the playlist folder, the file of a
     * url track the cache holds, or else the address of a url or stream track, which is then
     * streamed.
     */
    private void setDataSource(AudioItem item) throws IOException {
        String cachedPath = cacheService != null && cacheService.isCached(item.uri) ? cacheService.getPath(item.uri) : "";
        streaming = !item.isAsset() && !new File(cachedPath).exists();
        if (item.isAsset()) {
            AssetFileDescriptor afd = getAssets().openFd(TextUtils.isEmpty(playlist.folder) ? item.uri : playlist.folder + "/" + item.uri);
            try {
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            } finally {
                afd.close();
            }
        } else {
            player.setDataSource(streaming ? item.uri : cachedPath);
        }
    }

    private void pause() {
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        } else if (state == PlaybackState.Preparing) {
            pauseWhenPrepared = true;
        }
    }

    private void stop() {
        releasePlayer();
        nowPlayingText = "";
        setState(PlaybackState.Stopped);
        broadcastNowPlayingText();
    }

    /**
     * Stops first, so the error message stays in the title the Stopped broadcast clears.
     */
    private void fail() {
        stop();
        broadcast(new Intent(BROADCAST + "ERROR").putExtra(EXTRA + "ERROR_MESSAGE",
                getString(R.string.unable_to_play, currentItem.title)));
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        streaming = false;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        if (pauseWhenPrepared) {
            setState(PlaybackState.Paused);
        } else {
            mp.start();
            setState(PlaybackState.Playing);
        }
    }

    /**
     * The repeat mode decides: the same track again, the next one (after the last, the first
     * with ALL_TRACKS), or a stop.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.TRACK_ENDED)) {
            load(playlist.getCurrentItem());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        return true;
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        broadcast(new Intent(BROADCAST + "POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", mp.getCurrentPosition()));
    }

    /**
     * The state is set before the broadcast, since receivers read it back at once.
     */
    private void setState(PlaybackState state) {
        this.state = state;
        if (playlist != null) {
            playlist.playbackState = state;
        }
        updateForeground();
        broadcast(new Intent(BROADCAST + "STATE_CHANGED")
                .putExtra(EXTRA + "STATE", state.name())
                .putExtra(EXTRA + "CURRENT_ITEM", currentItem)
                .putExtra(EXTRA + "PLAYER_TYPE", playerType));
    }

    private void broadcastNowPlayingText() {
        broadcast(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", nowPlayingText));
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(intent);
    }

    /**
     * Keeps the service in the foreground while a track is on, so playback outlives the screens.
     */
    private void updateForeground() {
        if (state == PlaybackState.Stopped || state == PlaybackState.Paused) {
            stopForeground(state == PlaybackState.Stopped);
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
                        new NotificationChannel(CHANNEL, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
            }
            startForeground(1, new NotificationCompat.Builder(this, CHANNEL)
                    .setSmallIcon(android.R.drawable.ic_media_play)
                    .setContentTitle(nowPlayingText)
                    .build());
        }
    }
}

/*
 * Shows one audio playlist as a list with music controls, and lets the user play, seek, shuffle,
 * repeat, share, download and set tracks as phone sounds. The playlist is either built straight
 * from resource arrays or loaded and expanded by Audio204201_PlaylistManager; those results come
 * back as broadcasts to PlaylistManagerReceiver, which swaps the playlist, hands it to
 * AudioService and rebinds the adapter. onStart binds AudioService and AudioCacheService and
 * registers four receivers, and onStop saves, unbinds and unregisters them again. Shuffle and
 * repeat modes are stored in shared preferences and copied into both the activity's and the
 * service's playlist. Setting a sound passes through the WRITE_SETTINGS screen and the storage
 * permission, and the chosen code and row index wait in two fields between those asynchronous
 * steps.
 */
package com.crystal.clear.sound;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the control buttons and its own item click and long
 * click listener for PlaylistAdapter. Callbacks from the services arrive through the two
 * ServiceConnection fields and the receiver inner classes.
 */
public class Audio204201 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemLongClickListener {

    // Request code used when opening the write settings screen
    private static final int ACTIVITY_WRITE_SETTINGS = 50;

    // File names
    private static final String CACHE_FILE_NAME = "Audio204201_cache.dat";

    // Helper that tells whether the parent activity can be reached
    private static final AndromoActivity.NavigationHelper helper = new AndromoActivity.NavigationHelper();

    // Dialog ids
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * DIALOG_GETTING_TRACK_INFO is an indeterminate progress dialog, and onPrepareDialog starts
     * the lookup when it is shown; DIALOG_TRACK_INFO then displays the collected fields.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    // Themed colors
    int themeColor = -1;

    // The device's display orientation when currently displayed Activity was created
    private int displayRotation = -1;

    // Result codes for permissions
    private static final int REQUEST_RINGTONE = 1;
    /**
     * These three values are used both as permission request codes and as the code argument of
     * requestSavePermission, so each maps to one RingtoneManager type: 1 to ringtone, 2 to
     * notification sound, 3 to alarm sound.
     */
    private static final int REQUEST_NOTIFICATION = 2;
    private static final int REQUEST_ALARM = 3;

    // Code and value used to handle extra permissions during onActivityResult()
    private int pendingPermissionCode = -1;
    /**
     * -1 in both fields means no sound request is waiting. The code holds a REQUEST_* value and
     * the extra holds the playlist index; both are cleared when the user refuses or cancels, and
     * after any permission result.
     */
    private int pendingPermissionExtra = -1;

    // The current playlist
    private Playlist playlist;

    // The RecyclerView containing the list items
    protected RecyclerView recyclerView;

    // Layout manager used by RecyclerView
    protected LinearLayoutManager layoutManager;

    // true if we are displaying track information.
    boolean showingTrackInfo;

    // The contents of the dialog for displaying track information
    String trackInfoTitle;
    /**
     * Filled by showTrackInfo or by the TrackInfoListener in onPrepareDialog, read by
     * onPrepareDialog, and saved in the bundle so an open dialog keeps its text across recreation;
     * a null or empty value hides that section.
     */
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Vertical scroll of the track info dialog, captured in onSaveInstanceState and reapplied in
     * onPrepareDialog; every new lookup resets it to 0.
     */
    int trackInfoScrollY;

    // The track that we're currently getting information about.
    AudioItem gettingTrackInfoItem;

    // The task that gets information about a track.
    TrackInfoTask trackInfoTask;

    // Last HTML that failed to parse.
    volatile String lastBadHtml;

    // true if the current playlist is expandable
    private boolean playlistExpandable;

    // True if we are waiting for a playlist notification before starting playback
    private boolean awaitingRefresh;

    // True if the Activity is retaining instance data
    private boolean retainingInstance;

    // True if we need to show the refresh spinner when the refresh action button is available
    private boolean refreshPending;

    // True if we are displaying the Refresh action.
    private boolean needRefreshAction;

    // The menu item for showing refresh spinner
    private MenuItem refreshMenuItem;

    // The player type we are currently using to play audio.
    private PlayerMode playerType = PlayerMode.STREAM;

    // The color of the music control icons and texts
    private int textColor = 0xDFFFFFFF;

    // The color to tint the shuffle and repeat indicator icons
    private int iconColor = 0xDFFFFFFF;

    // The Audio service we are bound to
    private AudioService audioService;

    // Audio cache client
    private CacheClient cacheClient;

    // Audio cache service
    private AudioCacheService cacheService;

    // true if the Audio service is bound to the UI
    private boolean serviceBound = false;

    // true if we have bound or are binding to the Audio service
    private boolean bindRequested = false;

    // true if we have bound to the Audio Cache service
    private boolean cacheBound;

    // true if the context menu should display the Set As Ringtone item
    private boolean ringtoneMenuEnabled = true;

    // true if the context menu should display the Set As Notification Sound item
    private boolean notificationMenuEnabled = true;

    // true if the context menu should display the Set As Alarm Sound item
    private boolean alarmMenuEnabled = true;

    // true if the context menu should display the Share item
    private boolean shareMenuEnabled = true;

    // true if the activity displays a Share button
    private boolean shareMenuVisible = true;

    // Receiver for AudioService broadcasts
    private AudioServiceReceiver audioReceiver;

    // Receiver for SetRingtoneService broadcasts
    private SetRingtoneReceiver ringtoneReceiver;

    // Receiver for PlaylistManager broadcasts
    private PlaylistManagerReceiver playlistReceiver;

    // Receiver for AudioCacheService broadcasts
    private AudioCacheServiceReceiver cacheReceiver;

    // Task that updates the cache status of the playlist items
    private CacheStatusTask cacheStatusTask;

    // Toast used to show brief status messages
    private Toast toast = null;

    // Text view in the toolbar that displays the title of the track that is playing
    private TextView titleView;

    // Text view in the toolbar that displays the current time
    private TextView currentTimeView;

    // Text view in the toolbar that displays the total time
    private TextView totalTimeView;

    // The current status text of the title view
    private String statusText;

    // Seek bar
    private SeekBar seekBar;

    // The blink handler, which toggles the current time view while paused
    private boolean blinkVisible = false;
    /**
     * The runnable flips the current time label between visible and invisible on each BlinkHandler
     * tick, so the label flashes while playback is paused. startTimeBlink starts it and
     * stopTimeBlink stops it and leaves the label visible.
     */
    private BlinkHandler blinkHandler = new BlinkHandler(new Runnable() {
        @Override
        public final void run() {
            // Before the label has been found, a tick changes nothing and blinkVisible keeps its
            // value.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                // Flipping after each tick makes consecutive ticks alternate: hidden, shown,
                // hidden and so on.
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Used to post work to the UI thread
    private final Handler handler = new Handler();

    // The background color of the toolbar
    private int toolbarColor;

    // The view with track information
    private View trackInfoView;

    // The toolbar play button
    private ImageButton playButton;

    // The toolbar pause button
    private ImageButton pauseButton;

    /**
     * Builds the share text for one item and always formats it through R.string.listening_to.
     * Example: title "Song", album "A", no artist, year "1999" gives "Song (A, 1999)"; if the item
     * has a link, a space and the uri follow. A null item gives the format with an empty label.
     */
    private String buildTrackLabel(AudioItem item) {
        String label;
        if (item != null) {
            label = item.title;
            // With no title, the uri alone is the label, without the metadata brackets or a second
            // copy of the link.
            if (label == null || label.length() <= 0) {
                label = item.uri;
                if (label == null || label.length() <= 0) {
                    label = "";
                } else {
                    label = item.uri;
                }
            } else {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);
                // Brackets appear only when at least one of album, artist and year is present, and
                // the parts keep that order separated by ", ".
                if (haveAlbum || haveArtist || haveYear) {
                    label += " (";
                    if (haveAlbum) {
                        label += album;
                        if (haveArtist) {
                            label += ", " + artist;
                        }
                        if (haveYear) {
                            label += ", " + year;
                        }
                    } else if (haveArtist) {
                        label += artist;
                        if (haveYear) {
                            label += ", " + year;
                        }
                    } else if (haveYear) {
                        label += year;
                    }
                    label += ")";
                }
                // The link is separated by a space only when something already precedes it.
                if (item.hasLink()) {
                    if (label.length() > 0) {
                        label += " ";
                    }
                    label += item.uri;
                }
            }
        } else {
            label = "";
        }
        return getString(R.string.listening_to, label);
    }

    // Plays the selected track
    private void playTrack(int itemId) {
        if (playlist != null) {
            playlist.setCurrentIndex(itemId);
        }

        // The item comes from the adapter rather than the playlist, so without an adapter no track
        // plays.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) ((PlaylistAdapter) adapter).getItem(itemId);
        }

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            // Player type 0 (an audio screen) and autoplay off are set before the play intent.
            audioService.playerType = 0;
            audioService.setAutoplay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.crystal.clear.sound.extra.TRACK_INDEX", itemId);
            startService(intent);

            // Clearing titleView makes the next updateSeekBar call fetch the now-playing text,
            // because it sets the title only while titleView is null; setTitleText finds the view
            // again.
            titleView = null;

            // This ensures that the service stays running after the Activity unbinds
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
            } else {
                // When already bound the controls refresh now; otherwise onServiceConnected calls
                // updateSeekBar once the bind completes.
                updateSeekBar();
            }
        }
    }

    // Updates the seekbar, times and play/pause buttons
    private void updateSeekBar() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(false);
            } else {
                seekBar.setEnabled(true);

                // Before the player is prepared, duration and position are not read and the bar
                // shows 0.
                if (audioService.isPrepared()) {

                    seekBar.setMax(audioService.getDuration());

                    if (titleView == null) {
                        setTitleText(audioService.getNowPlayingText());
                    }

                    int msec = audioService.getPosition();
                    // A position of -1 is shown as 0 progress and "0:00" instead of being
                    // formatted.
                    if (msec != -1) {
                        seekBar.setProgress(msec);
                        setCurrentTime(TimeFormatter.format(msec));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // Starts the once-a-second loop that progressRunnable keeps alive while
                        // the service reports isPlaying.
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // The listener is attached again on each refresh, replacing the previous one.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags reach the service; the progress updates this class makes
                        // itself come in with fromUser false, so they never cause a seek. The time
                        // label follows the drag even when the service plays a different playlist,
                        // but seekTo is sent only for this one.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {

                    }
                });

                // Decides which of the play and pause buttons is visible.
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /** Defines callbacks for AudioService binding, passed to bindService() */
    private ServiceConnection playerConnection = new ServiceConnection() {

        // Takes the service from the binder's reference, refreshes the controls, and reconciles
        // playlists. An empty service playlist receives the activity's; a matching one replaces
        // the activity's instance, so both sides share one object; a different non-empty one is
        // left alone.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder serviceBinder) {
            ServiceBinder binder = (ServiceBinder) serviceBinder;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            // Update everything according to the service's current state.
            updateSeekBar();
            // A paused service restarts the blinking time label that onStop's view reset
            // interrupted.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startTimeBlink();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // The service playlist is empty, so replace it with the Activity playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setAutoplay(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // After this assignment the service and the list read the same Playlist
                    // object, so index and state changes made by the service show in the rows.
                    playlist = servicePlaylist;
                    audioService.playerType = 0;
                    audioService.setAutoplay(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // A pending refresh that was waiting for the service starts the first track, then
                // the flag is cleared so it runs once.
                if (awaitingRefresh) {
                    playTrack(0);
                    awaitingRefresh = false;
                }
            }

            // Mode indicators are redrawn from the preferences after the playlist swap.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    // Defines callbacks for AudioCacheService binding
    private ServiceConnection cacheConnection = new ServiceConnection() {

        // Stores the cache service, asks it to load CACHE_FILE_NAME, and starts a CacheStatusTask
        // to bring the row flags up to date.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder serviceBinder) {
            ServiceBinder binder = (ServiceBinder) serviceBinder;
            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;

            // Initialize the cache
            cacheService.requestLoad(CACHE_FILE_NAME);

            syncCache();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // cacheService itself is nulled only in onStop.
            cacheBound = false;
            cacheClient = null;
        }
    };

    // Updates the seek bar once a second while playing
    private Runnable progressRunnable = new Runnable() {
        // Moves the bar and current time to the service's position, then reschedules itself after
        // 1000 ms while the service is playing. The loop ends when playback stops or when onStop
        // has cleared seekBar.
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int msec = audioService.getPosition();
                    // -1 means no position is known, so the label shows "0:00".
                    if (msec != -1) {
                        seekBar.setProgress(msec);
                        setCurrentTime(TimeFormatter.format(msec));
                    } else {
                        seekBar.setProgress(msec);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    // Stops blinking the current time and makes it visible
    private void stopTimeBlink() {
        // The label is forced visible so that stopping on an off tick does not leave it hidden.
        if (blinkHandler != null && currentTimeView != null) {
            blinkHandler.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // Starts blinking the current time
    private void startTimeBlink() {
        if (blinkHandler != null) {
            blinkHandler.start();
        }
    }

    /**
     * Zeros the bar, finding it first if the field was cleared, and always resets the current time
     * label.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Both indicators read their modes from the preferences through getPlaylistMode and
     * getRepeatMode.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getPlaylistMode());
        updateRepeatIndicator(getRepeatMode());
    }

    // Returns true if the cached file for the given source exists
    private boolean isDownloaded(String source) {
        // True only when the cache service is bound, the source is non-empty, and a file exists at
        // the path the cache service reports for it.
        return cacheService != null && source != null && source.length() > 0
                && new File(cacheService.getPath(source)).exists();
    }

    // Hands a newly loaded playlist to the service, keeping the current track if possible
    private void attachPlaylistToService(Playlist newPlaylist) {
        // Hands a new playlist to the service. When the service plays a different list altogether,
        // the method returns and the service keeps it. When the service's list is the same list,
        // its current track is carried into the new playlist, and its playback state is copied
        // whenever the service has a playlist.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.clearPending();
                // Callers in this class assign the new playlist to the playlist field first, so
                // this comparison checks the service playlist against the new one.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // Example: the service playlist has index 3 and that entry is the service's
                    // current item, so 3 is reused. If the index is -1 or points elsewhere, the
                    // current item is looked up in the new playlist by identity, then by uri.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that the new playlist does not accept, such as -1 after a failed
                    // lookup, leaves its current index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 0;
        }
    }

    @Override
    public final void onItemClick(int position) {
        if (position >= 0) {
            // With the DOWNLOAD play mode, a track the cache does not hold yet is downloaded
            // first and plays once it has arrived.
            AudioItem item = playlist != null ? playlist.getItem(position) : null;
            if (playerType == PlayerMode.DOWNLOAD && item != null && item.isDownloadable()
                    && cacheService != null && !isDownloaded(item.uri)) {
                cacheService.download(item.uri, false, true);
            } else {
                playTrack(position);
            }
            analyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    // Called (via callback) when an item is long-pressed in the playlist.
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int itemId) {
        if (playlist != null) {
            if (playlist.isValidIndex(itemId)) {
                AudioItem item = playlist.getItem(itemId);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, itemId, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (ringtoneMenuEnabled) {
                    // The ringtone entry appears only when hasTelephony is true, meaning no
                    // TelephonyManager or a phone type other than NONE.
                    if (hasTelephony()) {
                        menu.add(1, itemId, 0, R.string.audio_context_menu_ringtone);
                    }
                }
                // Notification and alarm entries need only their enabled flag, not telephony.
                if (notificationMenuEnabled) {
                    menu.add(2, itemId, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmMenuEnabled) {
                    menu.add(3, itemId, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareMenuEnabled) {
                    menu.add(4, itemId, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio204201_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Returns "audio_event".
     */
    private static String analyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared helper with the "material" key.
        return helper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Below API level 23 (M) there is no runtime check and the answer is true; from 23 on,
     * Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean permitted = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            permitted = Settings.System.canWrite(this);
        }
        return permitted;
    }

    /**
     * Second step of setting a sound: ensures WRITE_EXTERNAL_STORAGE, then calls setRingtone for
     * the stored code and index. With the permission already held it runs at once and clears the
     * pending fields. Otherwise it requests the permission, after a rationale dialog when Android
     * asks for one, and onRequestPermissionsResult finishes with pendingPermissionExtra.
     */
    private void requestSavePermission(int code, int value) {
        pendingPermissionCode = code;
        pendingPermissionExtra = value;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

                    // Called when user clicks button on dialog screen.
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // showConfirmDialog wires this same listener to both buttons, so the which
                        // argument tells OK from Cancel.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Request the permission
                                ActivityCompat.requestPermissions(Audio204201.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionCode = -1;
                                pendingPermissionExtra = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionCode = -1;
                        pendingPermissionExtra = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        listener, cancelListener);
            } else {
                // The request code is the REQUEST_* value, which onRequestPermissionsResult maps
                // back to a sound type.
                ActivityCompat.requestPermissions(Audio204201.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        code);
            }
        } else {

            // Set the ringtone
            switch (code) {
                // Each request code maps to one RingtoneManager type; any other code sets nothing
                // but still clears the pending fields.
                case REQUEST_RINGTONE:
                    setRingtone(value, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_NOTIFICATION:
                    setRingtone(value, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_ALARM:
                    setRingtone(value, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            pendingPermissionCode = -1;
            pendingPermissionExtra = -1;
        }
    }

    // Returns true if there is no telephony manager or the device has a phone radio.
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    // Sets the given playlist item as ringtone, notification sound or alarm sound.
    private void setRingtone(int position, int type) {

        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {

            // Get the item that was long-pressed.
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
            if (item != null) {

                // Make sure we're not trying to set a live stream.
                if (item.type.isLiveStream()) {
                    // getRingtoneTypeName only accepts the three RingtoneManager types this class
                    // passes, so the message always names one of them.
                    String message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type));
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();

                } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();

                } else {
                    // Use a service to set the ringtone.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.crystal.clear.sound.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.crystal.clear.sound.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.crystal.clear.sound.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    // Loads the expanded playlist from a file.
    private void loadPlaylist(long maxAge) {
        // Asks the playlist manager to read Audio204201_playlist.json with the given maximum age
        // in milliseconds. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
        // broadcast, and PLAYLIST_NOT_LOADED leads to expandPlaylist.
        Intent intent = new Intent("com.crystal.clear.sound.Audio204201.PlaylistManager.action.LOAD", null, this, Audio204201_PlaylistManager.class);
        intent.putExtra("com.crystal.clear.sound.PlaylistManager.extra.FILENAME", "Audio204201_playlist.json");
        intent.putExtra("com.crystal.clear.sound.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    // Displays info about the specified track.
    // If the track is a Shoutcast stream, also displays the stream status.
    private void showTrackInfo(final AudioItem item, final LookupResult result) {
        // Clearing the task and item first stops onSaveInstanceState from saving a lookup that has
        // finished; the dialog work is then posted to the handler, which runs it on the thread
        // that created the activity.
        trackInfoTask = null;
        gettingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String line_separator = System.getProperty("line.separator");
                    // LookupResult.empty() is compared by reference, so only that exact object
                    // counts as no result.
                    if (result != null && result != LookupResult.empty()) {
                        String description = result.getStreamTitle();
                        if (description.length() > 0) {
                            // Example: item title "Radio" and song "Tune" give "Radio", a blank
                            // line, then "Tune". getStreamTitle must not return null here.
                            trackInfoTitle = item.title + line_separator + line_separator + result.getStreamTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A nonzero status reads as online. The lines list current and unique
                        // listeners, peak, maximum and bitrate, each on its own line.
                        trackInfoShoutcast = (result.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + line_separator +
                                getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + line_separator +
                                getString(R.string.metadata_peak_listeners, result.peakListeners) + line_separator +
                                getString(R.string.metadata_max_listeners, result.maxListeners) + line_separator +
                                getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Stream lookups give no artist, album or year, so those sections are hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                }
            });
        }
    }

    // Returns true if we haven't already identified this string as bad HTML.
    private boolean isNewBadHtml(String uri) {
        // True only for a non-null uri that differs from the last one recorded as failing.
        // Example: after error -1 for "X", lastBadHtml is "X", so the next info request for "X"
        // skips the network lookup and shows the title and description only.
        boolean result = false;
        if (uri != null) {
            if (!uri.equals(lastBadHtml)) {
                result = true;
            }
        }
        return result;
    }

    // Sets the playlist mode and shows a message indicating the new setting.
    private void setPlaylistMode(Playlist.ShuffleMode order, String msg) {

        if (playlist != null) {
            playlist.shuffleMode = order;

            if (playlist.shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = order;

            // When the service list already has the same order as the activity list, as happens
            // when onServiceConnected made them one object, it is not shuffled a second time.
            if (servicePlaylist.shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean playlistChanged = true;
                if (playlist != null) {
                    playlistChanged = !servicePlaylist.hasSameOrder(playlist);
                }

                if (playlistChanged) {
                    servicePlaylist.shuffle();
                }
            }
        }

        // Display the new mode
        updateShuffleIndicator(order);

        // Save the current mode
        SharedPreferences sharedPreferences = getSharedPreferences("com.crystal.clear.sound.AudioActivity", MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", order.name());
                // commit writes synchronously, so getPlaylistMode sees the new value straight
                // away.
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    // Updates the UI to indicate the current shuffle mode.
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        // SHUFFLE keeps the current drawable and takes the active textColor tint; any other mode
        // resets the drawable and uses the dimmer iconColor.
        ImageButton indicator = findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (mode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicator.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    // Updates the UI to indicate the current repeat mode.
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        // ONE_TRACK swaps to the repeat-one drawable; ONE_TRACK and ALL_TRACKS use the active
        // textColor tint, while OFF uses iconColor.
        ImageView indicator = findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (mode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    // Sets the repeat mode and shows a toast indicating the new setting.
    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
        // Mode goes to the service, the activity playlist, the indicator and then the preferences
        // under REPEAT_MODE; each part is skipped when its target is missing.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);

        SharedPreferences sharedPreferences = getSharedPreferences("com.crystal.clear.sound.AudioActivity", MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * One Toast is created once and then reused, so quick repeated taps replace its text instead
     * of queuing several toasts.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Maps a RingtoneManager type to its display string and throws IllegalArgumentException for
     * any other value.
     */
    private String getRingtoneTypeName(int type) {
        String name;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return name;
    }

    /**
     * The same listener handles both buttons, and cancelListener covers dismissal by back or by
     * touching outside.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener positiveListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, positiveListener)
                .setNegativeButton(android.R.string.cancel, positiveListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * statusText is kept even when the view cannot be found, so onSaveInstanceState still saves
     * the latest text.
     */
    private void setTitleText(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * The view is looked up once and cached; onStop does not clear this field.
     */
    private void setCurrentTime(String curTime) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(curTime);
        }
    }

    private void setTotalTime(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    // Applies themed icon and text colors to the UI.
    private void applyThemeColors(int fontColor) {
        // A fontColor of -1 means the text color comes from the toolbar theme's foreground; any
        // other value is used as given. iconColor then becomes the theme's inactive shade of
        // textColor, or textColor itself when no toolbar theme is set. Called with -1 from
        // onCreate and again when the toolbar swatch is ready.
        if (fontColor == -1) {
            int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                textColor = ThemeUtils.getForegroundColor(ThemeUtils.resolveTheme(this, theme));
            }
        } else {
            textColor = fontColor;
        }

        iconColor = textColor;

        int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            iconColor = ThemeUtils.getInactiveColor(ThemeUtils.resolveTheme(this, theme), textColor);
        }

        // textColor goes to play, pause, previous, next, the title and both times; iconColor goes
        // to the shuffle and repeat indicators.
        ImageView play = findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(textColor);
        }

        TextView currentTimeView = findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(textColor);
        }

        ImageView prev = findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView next = findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffle = findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeat = findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeView = findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(textColor);
        }
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.crystal.clear.sound.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.crystal.clear.sound.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // When the service is not playing this playlist, previous and next only move the
                // list's current index and redraw the rows, without starting playback.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between the two modes and shows a toast for the new one.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast at each
                // step.
                switch (getRepeatMode()) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    // Called back when a long-pressed item is tapped.
    @Override
    public final boolean onContextItemSelected(MenuItem item) {
        boolean handled;

        int itemId = item.getItemId();
        if (itemId != -1) {
            Intent intent = null;
            AudioItem audioItem;

            switch (item.getGroupId()) {

                // Sound groups first ensure WRITE_SETTINGS, and then requestSavePermission handles
                // storage; both steps can wait on the user.
                case 1:
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            requestSavePermission(REQUEST_RINGTONE, itemId);
                        } else {
                            requestWriteSettings(REQUEST_RINGTONE, itemId);
                        }
                    }
                    break;

                case 2:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestSavePermission(REQUEST_NOTIFICATION, itemId);
                        } else {
                            requestWriteSettings(REQUEST_NOTIFICATION, itemId);
                        }
                    }
                    break;

                case 3:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestSavePermission(REQUEST_ALARM, itemId);
                        } else {
                            requestWriteSettings(REQUEST_ALARM, itemId);
                        }
                    }
                    break;

                case 4:
                    if (shareMenuEnabled) {

                        // Create a sharing intent based on the selected track info
                        if (playlist != null) {
                            audioItem = playlist.getItem(itemId);
                            if (audioItem != null) {
                                String text = buildTrackLabel(audioItem);
                                // An empty label falls back to the listening_to text built from
                                // ColorNames.getName for themeColor.
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, ColorNames.getName(this, themeColor));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;

                case 6:
                    if (playlist != null) {
                        audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            gettingTrackInfoItem = audioItem;
                            // Showing the progress dialog runs onPrepareDialog, which starts the
                            // lookup for gettingTrackInfoItem.
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;

                // Groups 11 and 12 download a non-live, downloadable item with autoplay on and
                // off; without a bound cache service, an intent starts AudioCacheService to do the
                // download.
                case 11:
                    if (playlist != null) {
                        audioItem = playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isDownloadable()) {
                            if (!audioItem.type.isLiveStream()) {
                                if (cacheService != null) {
                                    cacheService.download(audioItem.uri, false, true);
                                } else {
                                    // Use the cache service to download the file.
                                    Intent downloadIntent = new Intent("com.crystal.clear.sound.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.crystal.clear.sound.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.crystal.clear.sound.extra.AUTOPLAY", true);
                                    startService(downloadIntent);
                                }

                                analyticsEventName();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }
                    break;

                case 12:
                    if (playlist != null) {
                        audioItem = playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isDownloadable()) {
                            if (!audioItem.type.isLiveStream()) {
                                if (cacheService != null) {
                                    cacheService.download(audioItem.uri, false, false);
                                } else {
                                    // Use the cache service to download the file.
                                    Intent downloadIntent = new Intent("com.crystal.clear.sound.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.crystal.clear.sound.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.crystal.clear.sound.extra.AUTOPLAY", false);
                                    startService(downloadIntent);
                                }
                            }
                        }
                    }
                    break;

                case 13:
                    if (playlist != null && cacheService != null) {
                        audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;

                // Groups 14 and 15 both start the selected track.
                case 14:
                    playTrack(itemId);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 15:
                    playTrack(itemId);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                    break;

                // Pause and stop act only when the service plays this playlist and the selected
                // row is its current track.
                case 16:
                    if (audioService != null && playlist != null) {
                        boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (isCurrentPlaylist && playlist.isCurrentIndex(itemId)) {
                            audioService.playerType = 0;
                            audioService.setAutoplay(false);
                            Intent audioIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(audioIntent);
                        }
                    }
                    break;

                case 17:
                    if (audioService != null && playlist != null) {
                        boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (isCurrentPlaylist && playlist.isCurrentIndex(itemId)) {
                            audioService.playerType = 0;
                            audioService.setAutoplay(false);
                            Intent audioIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(audioIntent);
                        }
                    }
                    break;

                case 18:
                    if (audioService != null && playlist != null) {

                        boolean playPositionChanged = false;
                        String fromUri;

                        // Is this the current item of the playing playlist?
                        boolean isCurrentItem = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);

                        // Reset the saved play position of this item.
                        if (isCurrentItem) {
                            audioService.playerType = 0;
                            audioService.setAutoplay(false);
                            audioService.seekTo(0);

                            if (cacheService != null) {
                                fromUri = playlist.getUri(itemId);
                                cacheService.setProgress(fromUri, 0);
                            }
                            playPositionChanged = true;
                        } else {
                            if (cacheService != null) {
                                fromUri = playlist.getUri(itemId);
                                cacheService.setProgress(fromUri, 0);
                                playPositionChanged = true;
                            }
                        }

                        if (playPositionChanged) {
                            // Refresh the list.
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Deletes the cached file, through the bound service or else through a DELETE
                // intent.
                case 19:
                    if (playlist != null) {
                        audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteItem(audioItem.uri);
                            } else {
                                // Start the cache service to delete the file.
                                Intent deleteIntent = new Intent("com.crystal.clear.sound.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.crystal.clear.sound.extra.FROM_URI", audioItem.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }
            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Writes to this activity's private preferences the first fully visible row (0 when none),
     * plus the playback state and current track. setupAdapter reads listIndex back to restore the
     * scroll.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences sharedPreferences = this.getPreferences(MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio204201_activity_title);

        ViewStub vs = findViewById(R.id.music_controls);
        if (vs != null) {
            vs.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from its own layout file instead of taking
            // one from the stub.
            vs.setInflatedId(View.NO_ID);

            if (vs.inflate() == null) {
                vs.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // RecyclerView and its LayoutManager
        recyclerView = findViewById(R.id.recycler);
        // The layout must contain R.id.recycler; it is used without a null check here and in the
        // receivers.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1) {
            themeColor = ColorNames.getDefault(this);
        }

        boolean forcePlaylistRefresh;

        if (savedInstanceState != null) {

            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");

            // True while track info is shown or still being fetched.
            forcePlaylistRefresh = gettingTrackInfoItem != null ? true : showingTrackInfo;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTitleText(statusText);
            }

            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");

        } else {
            forcePlaylistRefresh = false;
        }

        awaitingRefresh = false;

        if (!Audio204201_PlaylistManager.isLoadingOrExpanding(this)) {

            playlistExpandable = Playlist.isExpandable(this, R.array.Audio204201_track_types, R.array.Audio204201_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Example: a fresh start without the dialog passes DAY_IN_MILLIS, 86,400,000 ms;
                // recreation while the dialog is open passes 0.
                loadPlaylist(!showingTrackInfo && !forcePlaylistRefresh ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.id = "Audio204201/playlist_679890_584538_204201";
                // The playlist is built synchronously from the four resource arrays with the saved
                // modes, so the adapter can be set up immediately.
                Playlist.PlaylistExpander resourceExpander = playlistExpander.withResources(this, R.array.Audio204201_track_files, R.array.Audio204201_track_titles, R.array.Audio204201_track_descriptions, R.array.Audio204201_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getPlaylistMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClass = getClass().getName();
                playlist = resourceExpander.build();

                setupAdapter();
            }

        } else {

            // The playlist has already been saved and loaded.
            if (savedInstanceState == null) {
                // Without a bundle the flags are recomputed; with one they were already restored
                // above.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio204201_track_types, R.array.Audio204201_track_files);
            }

            // The spinner request is kept in refreshPending until the menu exists.
            if (Audio204201_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }

        // Let the volume controls control the music at all times
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Save the initial display rotation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // Records the rotation in effect when the activity was created.
        if (display != null) {
            displayRotation = display.getRotation();
        }

        applyThemeColors(-1);
    }

    /**
     * Creates the adapter on first use with this activity as both click listeners, and afterwards
     * only swaps its playlist. It then scrolls to the saved row and, when a refresh is awaited and
     * the service is bound, starts track 0 if the service is stopped or is paused on another
     * playlist.
     */
    private void setupAdapter() {

        if (recyclerView != null) {

            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio204201));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // Scroll to the previous list index.
            SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
            if (sharedPreferences != null) {
                final int listIndex = sharedPreferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            if (awaitingRefresh && playlist != null && audioService != null) {

                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrack(0);
                }

                awaitingRefresh = false;
            }
        }
    }

    /**
     * The stored preference wins and defaults to SEQUENTIAL; setPlaylistMode stores name(), which
     * valueOf turns back into the constant. The playlist and service fallbacks apply only when the
     * preferences object is null.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode order = null;
        SharedPreferences sharedPreferences = getSharedPreferences("com.crystal.clear.sound.AudioActivity", MODE_PRIVATE);
        if (sharedPreferences != null) {
            order = Playlist.ShuffleMode.valueOf(sharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (order == null) {
            if (playlist != null) {
                order = playlist.shuffleMode;
            } else if (audioService != null) {
                order = audioService.getShuffleMode();
            } else {
                order = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return order;
    }

    /**
     * Same lookup as getPlaylistMode for the REPEAT_MODE key, defaulting to OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences sharedPreferences = getSharedPreferences("com.crystal.clear.sound.AudioActivity", MODE_PRIVATE);
        if (sharedPreferences != null) {
            mode = Playlist.RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    @Override
    protected final Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog gettingTrackInfoDialog = new ProgressDialog(this);
                dialog = gettingTrackInfoDialog;
                gettingTrackInfoDialog.setMessage(getString(R.string.getting_track_info));
                gettingTrackInfoDialog.setIndeterminate(true);
                gettingTrackInfoDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;

                            // removeDialog drops the managed dialog, so the next showDialog builds
                            // a new one and onPrepareDialog runs again.
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshPending) {
                showRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    protected final void onDestroy() {
        super.onDestroy();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;
        audioService = null;
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.share:
                String shareMessage = "";
                if (audioService != null && audioService.isPrepared()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        shareMessage = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasLink()) {
                        if (shareMessage.length() > 0) {
                            shareMessage += " ";
                        }
                        shareMessage += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    shareMessage = buildTrackLabel(audioItem);
                }
                if (shareMessage.length() == 0) {
                    shareMessage = getString(R.string.listening_to, ColorNames.getName(this, themeColor));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                startActivity(shareIntent);
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent audioIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(audioIntent);
                }
                handled = true;
                break;
            case R.id.refresh:
                // The list position is saved before the expand replaces the playlist, so
                // setupAdapter can scroll back to it.
                savePlaylistState();
                expandPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                // Repeat entries are marked handled only when a playlist exists.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected final void onPause() {
        super.onPause();
        savePlaylistState();
        retainingInstance = false;
    }

    @Override
    protected final void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {

                TextView titleTextView = trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    // An empty title shows the track_has_no_title string.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleTextView.setText(trackInfoTitle);
                    } else {
                        titleTextView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeadingTextView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeadingTextView != null) {
                        artistHeadingTextView.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingTextView != null) {
                        artistHeadingTextView.setVisibility(View.GONE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                View albumHeadingTextView = trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeadingTextView != null) {
                        albumHeadingTextView.setVisibility(View.VISIBLE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeadingTextView != null) {
                        albumHeadingTextView.setVisibility(View.GONE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }

                View yearHeadingTextView = trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeadingTextView != null) {
                        yearHeadingTextView.setVisibility(View.VISIBLE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeadingTextView != null) {
                        yearHeadingTextView.setVisibility(View.GONE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeadingTextView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeadingTextView != null) {
                        shoutcastHeadingTextView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeadingTextView != null) {
                        shoutcastHeadingTextView.setVisibility(View.GONE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeadingTextView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeadingTextView != null) {
                        descriptionHeadingTextView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        // Posting defers the scroll until the new text has been laid out;
                        // scrolling earlier would be limited by the old content height.
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {

                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeadingTextView != null) {
                        descriptionHeadingTextView.setVisibility(View.GONE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.GONE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {

            final AudioItem item = gettingTrackInfoItem;
            if (item != null) {

                // Live streams get stream status from MetadataTask unless this uri already failed
                // as recorded in lastBadHtml.
                if (item.type.isLiveStream()) {

                    if (isNewBadHtml(item.uri)) {

                        gettingTrackInfoItem = item;

                        MetadataTask.LookupListener listener = new MetadataTask.LookupListener() {

                            @Override
                            public final void onLookupResult(LookupResult result) {
                                showTrackInfo(item, result);
                            }

                            @Override
                            public final void onLookupError(String input, int errorCode) {
                                switch (errorCode) {
                                    // Only error codes -3 and -1 record the input. After any other
                                    // error, the next request for the same source tries the lookup again.
                                    case -3:
                                    case -1:
                                        lastBadHtml = input;
                                        break;
                                    default:
                                        break;
                                }
                            }
                        };

                        // The task is kept in trackInfoTask so that cancelling the dialog or
                        // destroying the activity can cancel it.
                        MetadataTask task = new MetadataTask(listener);
                        trackInfoTask = task;
                        task.execute(item.uri);
                    } else {
                        // showTrackInfo treats this exact object as no result, showing title and
                        // description only.
                        showTrackInfo(item, LookupResult.empty());
                    }
                } else {

                    gettingTrackInfoItem = item;

                    TrackInfoListener listener = new TrackInfoListener() {

                        @Override
                        public final void onTrackInfo(TrackInfo info) {
                            String title = item.title;
                            // A null info gives empty artist, album and year, so those sections
                            // are hidden.
                            String artist = info != null ? info.artist : "";
                            String album = info != null ? info.album : "";
                            String year = info != null ? info.year : "";
                            // The fields are cleared before posting so a save in between does not
                            // restart this lookup.
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            if (handler != null) {
                                final String trackTitle = title;
                                final String trackArtist = artist;
                                final String trackAlbum = album;
                                final String trackYear = year;
                                handler.post(new Runnable() {

                                    @Override
                                    public final void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);

                                        trackInfoTitle = trackTitle;
                                        trackInfoArtist = trackArtist;
                                        trackInfoAlbum = trackAlbum;
                                        trackInfoYear = trackYear;
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                        trackInfoShoutcast = "";
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    };
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        trackInfoTask = task;
                        String fileName = item.uri;
                        String audioFolder = playlist.folder;
                        // Example: folder "audio" and uri "a.mp3" give "audio/a.mp3"; a null or
                        // empty folder gives "a.mp3".
                        String assetPath = audioFolder != null && !"".equals(audioFolder) ? audioFolder + "/" + fileName : fileName;
                        try {
                            task.execute(getAssets().openFd(assetPath));
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {

                                    @Override
                                    public final void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        showToast(getString(R.string.error_getting_track_info, item.uri));
                                    }
                                });
                            }
                        }
                    } else {
                        FileMetadataTask task = new FileMetadataTask(listener);
                        trackInfoTask = task;
                        task.execute(item.uri);
                    }
                }
            } else {

                // There is no item to get information about
                if (handler != null) {
                    handler.post(new Runnable() {

                        @Override
                        public final void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                            Toast.makeText(Audio204201.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Select the shuffle mode menu item based on the current setting.
        MenuItem modeItem = menu.findItem(R.id.shuffle_mode);
        if (modeItem != null) {
            SubMenu subMenu = modeItem.getSubMenu();
            if (subMenu != null) {
                int menuItemId = getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                modeItem = subMenu.findItem(menuItemId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        // Select the repeat mode menu item based on the current setting.
        modeItem = menu.findItem(R.id.repeat_mode);
        if (modeItem != null) {
            SubMenu subMenu = modeItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int menuItemId = R.id.repeat_mode_off;
                // Any other mode keeps the OFF entry selected through the initial value.
                switch (mode) {
                    case OFF:
                        menuItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;
                }
                modeItem = subMenu.findItem(menuItemId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionExtra, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionExtra, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionExtra, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionCode = -1;
        pendingPermissionExtra = -1;
    }

    @Override
    protected final void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();

            PlaylistStatus status = Audio204201_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected final void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {

        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);

        if (gettingTrackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View trackInfoScrollView = trackInfoView.findViewById(R.id.scrollview);
            if (trackInfoScrollView != null) {
                trackInfoScrollY = trackInfoScrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", refreshPending);

        bundle.putBoolean("NeedRefreshAction", needRefreshAction);

        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);

        bundle.putString("StatusText", statusText);
    }

    @Override
    protected final void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // Bind to the Audio service.
        if (!serviceBound && !bindRequested) {
            // bindRequested is set before the connection arrives so that neither another onStart
            // nor playTrack binds a second time.
            bindRequested = true;
            Intent startIntent = new Intent("com.crystal.clear.sound.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.crystal.clear.sound.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter filter = makeServiceIntentFilter();
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = makeRingtoneFilter();
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = makePlaylistFilter();
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        // Bind to the Audio Cache service.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (cacheReceiver == null) {
            cacheReceiver = new AudioCacheServiceReceiver();
            registerCacheReceiver(cacheReceiver);
        }

        // Update the seek bar
        updateSeekBar();
    }

    @Override
    protected final void onStop() {
        super.onStop();

        // Save the playlist
        if (playlistExpandable) {
            if (!Audio204201_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheStatusTask != null) {
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }

        // Unbind from the service
        if (serviceBound || bindRequested) {
            // Checking bindRequested as well releases a bind whose connection has not arrived yet.
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheService = null;
        }

        if (cacheReceiver != null) {
            unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        titleView = null;

        seekBar = null;

        hideRefreshSpinner();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int fontColor) {

        if (swatchColor != -1) {
            toolbarColor = swatchColor;

            LinearLayout layout = findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(fontColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Pause is shown only when playing and the service plays this playlist; otherwise play is
     * shown. Exactly one of the two is visible.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean displayPause = isPlaying && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (displayPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (displayPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // Asks the user to grant WRITE_SETTINGS and opens the system settings screen for it.
    private void requestWriteSettings(final int code, final int value) {
        pendingPermissionCode = code;
        pendingPermissionExtra = value;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

            // Called when user clicks button on dialog screen.
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent writeSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        writeSettingsIntent.setData(Uri.parse("package:com.crystal.clear.sound"));
                        startActivityForResult(writeSettingsIntent, ACTIVITY_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionCode = -1;
                        pendingPermissionExtra = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingPermissionCode = -1;
                pendingPermissionExtra = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {

            case ACTIVITY_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    // Permission has been granted, so continue setting the sound
                    if (pendingPermissionCode != -1 && pendingPermissionExtra != -1) {
                        requestSavePermission(pendingPermissionCode, pendingPermissionExtra);
                    }
                } else {
                    pendingPermissionCode = -1;
                    pendingPermissionExtra = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    // Make a filter to receive broadcast intents from AudioService.
    private static IntentFilter makeServiceIntentFilter() {
        // The five actions listed here are the ones AudioServiceReceiver tests for.
        IntentFilter filter = new IntentFilter("com.crystal.clear.sound.broadcast.STATE_CHANGED");
        filter.addAction("com.crystal.clear.sound.broadcast.NOW_PLAYING_TEXT_CHANGED");
        filter.addAction("com.crystal.clear.sound.broadcast.POSITION_CHANGED");
        filter.addAction("com.crystal.clear.sound.broadcast.TRACK_CHANGED");
        filter.addAction("com.crystal.clear.sound.broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        return filter;
    }

    // Make a filter to receive broadcast intents from SetRingtoneService.
    private static IntentFilter makeRingtoneFilter() {
        IntentFilter filter = new IntentFilter("com.crystal.clear.sound.SetRingtoneService.RINGTONE_SET");
        filter.addAction("com.crystal.clear.sound.SetRingtoneService.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        return filter;
    }

    // Make a filter to receive broadcast intents from PlaylistManager.
    private static IntentFilter makePlaylistFilter() {
        IntentFilter filter = new IntentFilter("com.crystal.clear.sound.Audio204201.PlaylistManager.broadcast.PLAYLIST_LOADED");
        filter.addAction("com.crystal.clear.sound.Audio204201.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction("com.crystal.clear.sound.Audio204201.PlaylistManager.broadcast.PLAYLIST_SAVED");
        filter.addAction("com.crystal.clear.sound.Audio204201.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        filter.addAction("com.crystal.clear.sound.Audio204201.PlaylistManager.broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        return filter;
    }

    // Check whether we are playing the current playlist.
    private boolean isPlayingCurrentPlaylist() {
        // Compares playlists by content through isSamePlaylist, not by instance.
        return audioService != null && playlist != null && (playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * The playlist object is passed through Audio204201_PlaylistManager.setCurrentPlaylist, while
     * the intent carries only the file name. The PLAYLIST_SAVED broadcast that follows needs no
     * handling.
     */
    private void savePlaylist() {
        Intent savePlaylistIntent = new Intent("com.crystal.clear.sound.Audio204201.PlaylistManager.action.SAVE", null, this, Audio204201_PlaylistManager.class);
        savePlaylistIntent.putExtra("com.crystal.clear.sound.PlaylistManager.extra.FILENAME", "Audio204201_playlist.json");
        Audio204201_PlaylistManager.setCurrentPlaylist(playlist);
        this.startService(savePlaylistIntent);
    }

    /**
     * Builds a playlist from the id and the saved modes, hands it to the manager, and asks it to
     * expand the four resource arrays and save to Audio204201_playlist.json. The outcome arrives
     * as PLAYLIST_EXPANDED, or as ERROR with ERROR_EXPANDING, and both hide the spinner.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.crystal.clear.sound.Audio204201.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio204201_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.id = "Audio204201/playlist_679890_584538_204201";
        playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistExpander.shuffleMode = getPlaylistMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.ownerClass = getClass().getName();
        Audio204201_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        expandIntent.putExtra("com.crystal.clear.sound.PlaylistManager.extra.FILES_RES_ID", R.array.Audio204201_track_files);
        expandIntent.putExtra("com.crystal.clear.sound.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio204201_track_titles);
        expandIntent.putExtra("com.crystal.clear.sound.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio204201_track_descriptions);
        expandIntent.putExtra("com.crystal.clear.sound.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio204201_track_types);
        expandIntent.putExtra("com.crystal.clear.sound.PlaylistManager.extra.FILENAME", "Audio204201_playlist.json");
        expandIntent.putExtra("com.crystal.clear.sound.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(expandIntent);
        showRefreshSpinner();
    }

    /**
     * Without a refresh menu item the request is kept in refreshPending; onCreateOptionsMenu shows
     * it later, and the flag is saved in the bundle across recreation.
     */
    private void showRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            refreshPending = false;
        } else {
            refreshPending = true;
        }
    }

    private void hideRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        refreshPending = false;
    }

    // Handle broadcast messages from the Audio playlist manager
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.crystal.clear.sound.Audio204201.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Whether the service plays (or has no) playlist matching the current one
                boolean samePlaylist = true;
                // Computed against the old playlist before it is replaced. A service with no
                // playlist counts as the same, and an unbound service counts as different.
                if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    samePlaylist = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode order = getPlaylistMode();

                Playlist newPlaylist = Audio204201_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = order;

                    attachPlaylistToService(playlist);

                    setupAdapter();

                    updateModeIndicators();

                    // A loaded playlist is written back to its file at once.
                    savePlaylist();

                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }

                    updateSeekBar();
                    // A paused service that plays this playlist makes the time label blink again.
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startTimeBlink();
                    }
                }

            } else if ("com.crystal.clear.sound.Audio204201.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                // Expand the playlist
                expandPlaylist();

            } else if ("com.crystal.clear.sound.Audio204201.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                boolean samePlaylist;
                // Same test as for PLAYLIST_LOADED, again made before the playlist is replaced.
                if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    samePlaylist = false;
                } else {
                    samePlaylist = true;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode order = getPlaylistMode();
                Playlist newPlaylist = Audio204201_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = order;

                    attachPlaylistToService(playlist);

                    setupAdapter();

                    updateModeIndicators();

                    // The expand request asked the manager to save, so no savePlaylist call
                    // follows here.
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }
                // The spinner is hidden even when no new playlist arrived.
                hideRefreshSpinner();

            } else if ("com.crystal.clear.sound.Audio204201.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do

            } else if ("com.crystal.clear.sound.Audio204201.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status string is converted with valueOf; only ERROR_EXPANDING triggers
                // anything, and it hides the spinner.
                String statusCode = intent.getStringExtra("com.crystal.clear.sound.PlaylistManager.extra.STATUS");
                if (statusCode != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusCode);
                    switch (status) {

                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Brings the rows' cache flags in line with the player and the disk.
     */
    private void syncCache() {
        // Each sync makes a new task, and activity must be set before execute because the
        // background work reads its fields.
        cacheStatusTask = new CacheStatusTask();
        cacheStatusTask.activity = this;
        cacheStatusTask.execute();
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        /**
         * A download asked to play once it is in the cache plays its track; a loaded cache is
         * synced again; any change redraws the list.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // After getAutoplayIndex picks out a download that should play, its row index is
            // played; every broadcast redraws the rows.
            if ("com.crystal.clear.sound.AudioCache.broadcast.LOADED".equals(intent.getAction())) {
                syncCache();
            }
            int index = getAutoplayIndex(intent, playlist);
            if (index != -1) {
                playTrack(index);
            }
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    // Handle broadcast messages from the AudioService
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // Only process the broadcast if we're playing the current playlist.
            if (!isPlayingCurrentPlaylist()) return;

            if ("com.crystal.clear.sound.broadcast.STATE_CHANGED".equals(action)) {

                String stateText = intent.getStringExtra("com.crystal.clear.sound.extra.STATE");
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
                switch (state) {

                    // Preparing shows the new title and the pause button and zeros the bar;
                    // Playing restarts the progress loop through updateSeekBar; Paused shows play
                    // and starts the blink.
                    case Preparing:

                        // Change the title text to the new title
                        if (audioService != null) {
                            setTitleText(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        stopTimeBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        break;

                    case Stopped:
                        resetSeekBar();

                        updatePlayPauseButtons(false);
                        stopTimeBlink();

                        // Clear the title text
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }
                        break;

                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        startTimeBlink();
                        break;

                    default:
                        break;
                }

                // Update the list to show the current state
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.crystal.clear.sound.broadcast.POSITION_CHANGED".equals(action)) {

                if (seekBar != null) {
                    // A missing position extra counts as 0.
                    int seekPosition = intent.getIntExtra("com.crystal.clear.sound.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }

            } else if ("com.crystal.clear.sound.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.crystal.clear.sound.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track string. While stopped, non-empty text is
                // replaced by an empty title unless the title already shows no_track.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        // Don't overwrite the text when stopped
                        nowPlayingText = "";
                    }
                }

                setTitleText(nowPlayingText);

            } else if ("com.crystal.clear.sound.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do

            } else if ("com.crystal.clear.sound.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.crystal.clear.sound.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTitleText(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.crystal.clear.sound.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.crystal.clear.sound.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    // Updates the cache status of the playlist items in the background
    final class CacheStatusTask extends AsyncTask {
        /**
         * Must be assigned before execute; the background loop reads the activity's playlist and
         * services through it.
         */
        Audio204201 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed;
            if (activity.playlist != null && activity.cacheService != null) {
                boolean storageAvailable = ConnectivityUtils.isStorageAvailable();
                boolean downloadAllowed = ConnectivityUtils.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // The current-item checks below also require isCurrentPlaylist, so rows of
                    // another playlist never get a playing status.
                    AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    // Cancellation is checked each pass so onStop can end a long walk early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String source = item.uri;
                            boolean isCurrentItem = item.isSameTrack(currentItem);
                            if (activity.cacheService.containsItem(source)) {
                                CacheItem cacheItem = activity.cacheService.getItem(source);
                                if (cacheItem.downloaded && !(storageAvailable && activity.isDownloaded(source))) {
                                    activity.cacheService.setDownloaded(source, false);
                                    changed = true;
                                }
                                CacheItem.CacheStatus status = cacheItem.status;
                                if (downloadAllowed && status == CacheItem.CacheStatus.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.uri, false, false);
                                    }
                                } else if ((status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING)
                                        && (!isCurrentPlaylist || !isCurrentItem)) {
                                    activity.cacheService.setStatus(source, CacheItem.CacheStatus.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's entry follows the player: STREAMING or PLAYING
                            // while playing and PAUSED while paused. Either sets changed, which
                            // redraws the rows.
                            if (isCurrentPlaylist && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(source, CacheItem.CacheStatus.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.cacheService.setStatus(source, CacheItem.CacheStatus.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(source, CacheItem.CacheStatus.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // With no audio service, only the downloaded flags are checked.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String source = item.uri;
                            if (activity.cacheService.containsItem(source) && activity.cacheService.getItem(source).downloaded
                                    && !(storageAvailable && activity.isDownloaded(source))) {
                                activity.cacheService.setDownloaded(source, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                changed = false;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Example: one cached file was deleted, so changed is true and, unless the task was
            // cancelled, the rows are redrawn to drop its downloaded mark.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}

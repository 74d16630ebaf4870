/*
 * Runs the screen for one audio playlist: it shows the tracks in a list, drives a bound player
 * service and a bound download-cache service, and keeps the on-screen controls in step with both.
 * onCreate either builds the playlist from resource arrays or asks a background playlist manager
 * to load or expand it; the manager's broadcasts then replace the playlist field and hand it to
 * the player through attachPlaylist. onStart binds both services and registers the receivers that
 * onStop unregisters. Player broadcasts move the seek bar, title and play/pause buttons, but only
 * while the player holds this screen's playlist. Shuffle and repeat modes live in a named
 * preferences file that getShuffleMode and getRepeatMode read on every call, while the list scroll
 * position goes to the activity's own preferences. Setting a ringtone from the row menu passes
 * through up to two permission steps, with the chosen row carried in pendingPermIndex, before a
 * separate service does the work.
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
 * Serves as the click listener for the player buttons and as the row click and long-click listener
 * for the list; refreshList passes this activity three times to the PlaylistAdapter constructor.
 */
public class Audio204192 extends AndromoActivity implements
        View.OnClickListener,
        PlaylistAdapter.OnItemClickListener,
        PlaylistAdapter.OnItemLongClickListener {

    /**
     * Named preferences file that holds the shuffle and repeat modes. It is separate from the
     * getPreferences(MODE_PRIVATE) file, which savePlaylistState and refreshList use for the
     * scroll index and player state.
     */
    private static final String PREFERENCES_NAME = "com.crystal.clear.sound.AudioActivity";
    /**
     * Holds ShuffleMode.name(). getShuffleMode reads it back with valueOf, so renaming an enum
     * constant makes an old stored value throw IllegalArgumentException when it is read.
     */
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    /**
     * LIST_INDEX, PLAYER_STATE and CURRENT_TRACK are keys in the activity-private preferences that
     * savePlaylistState writes; refreshList reads LIST_INDEX to restore the scroll position.
     */
    private static final String LIST_INDEX = "listIndex";
    private static final String PLAYER_STATE = "playerState";
    private static final String CURRENT_TRACK = "currentTrack";
    /**
     * Holds RepeatMode.name(), with the same valueOf rule as PLAYLIST_MODE.
     */
    private static final String REPEAT_MODE = "REPEAT_MODE";

    /**
     * Bundle keys. The first keeps lastBadHtml across recreation. The second holds the
     * pendingTrackItem parcel, and onCreate treats its presence as a track-info lookup that was
     * still running.
     */
    private static final String LAST_BAD_HTML_KEY = "LastBad7Html";
    private static final String IS_GETTING_TRACK_INFO_KEY = "GettingTrackInfo";

    /**
     * One file name shared by the load, expand-and-save and save requests, so all three act on the
     * same stored playlist.
     */
    private static final String FILENAME = "Audio204192_playlist.json";

    /**
     * Codes 1 to 3 are both permission request codes and the value of pendingPermRequest;
     * requestSaveStorage and onRequestPermissionsResult map them to the ringtone, notification and
     * alarm types. Code 50 is the activity-result code for the write-settings screen. All four
     * must stay distinct.
     */
    static final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 1;
    static final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION = 2;
    static final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_ALARM = 3;
    static final int MY_PERMISSIONS_REQUEST_WRITE_SETTINGS = 50;

    /**
     * -1 means no ringtone request is pending. Both fields are set before any dialog or system
     * prompt and reset to -1 once the chain finishes, is refused or is cancelled.
     */
    private int pendingPermRequest = -1;
    private int pendingPermIndex = -1;

    private static boolean shouldAutoPlay = true;

    /**
     * Static, so every instance shares it; isParentReachable uses it.
     */
    private static AndromoActivity.NavigationHelper activityHelper = new AndromoActivity.NavigationHelper();

    // Reference to our service
    private AudioService audioService;

    /**
     * This screen's playlist. It can be replaced by the service's own instance in
     * onServiceConnected, or by the manager's instance when PLAYLIST_LOADED or PLAYLIST_EXPANDED
     * arrives.
     */
    private Playlist playlist;

    // Track the service connection status
    private boolean serviceBound = false;
    /**
     * Set when bindService is called and cleared only in onStop. Together with serviceBound it
     * stops onStart from binding twice, and onStop unbinds if either flag is set, which also
     * releases a bind that has not connected yet.
     */
    private boolean serviceBinding = false;

    // Listen for broadcast events
    private AudioServiceReceiver audioReceiver;

    // Listen for playlist-loaded events
    private PlaylistManagerReceiver playlistReceiver;

    // Listen for set-ringtone events
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Set when the cache connection comes up and set back to null in onStop. Download, delete and
     * restart actions fall back to sending intents to AudioCacheService while it is null.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound = false;
    private CacheClient cacheRequest;
    /**
     * Holds the most recent sync task so that onStop can cancel it.
     */
    private CacheSyncTask cacheTask;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * Holds whichever lookup is running (stream metadata, asset tags or file tags). It is
     * cancelled when the progress dialog is cancelled and in onDestroy, and cleared by
     * showTrackInfo.
     */
    TrackInfoTask trackInfoTask;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    /**
     * needRefreshAction decides whether the options menu keeps the refresh item. progressStarted
     * records a spinner that was requested before that item existed, and onCreateOptionsMenu
     * replays it.
     */
    private boolean needRefreshAction;
    private boolean progressStarted;
    /**
     * True when the resource arrays describe a playlist that the manager has to expand. It
     * controls loading in onCreate, reloading in onRestart and saving in onStop.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next service connection, or the next refreshList call with a bound service,
     * starts track 0. Both places reset it to false.
     */
    private boolean resumeOnConnect;
    private boolean retainingConfig;

    /**
     * Null until onCreateOptionsMenu runs, and also null when the menu has no refresh item.
     */
    private MenuItem refreshMenuItem;

    /**
     * Reloaded from preferences in every onStart. PlayerMode.DOWNLOAD changes what a row tap does
     * in onItemClick.
     */
    private PlayerMode playerMode = PlayerMode.STREAM;

    /**
     * One Toast is reused so that quick toggles replace its text instead of queuing several
     * toasts.
     */
    private Toast toast = null;

    /**
     * -1 means unset; onCreate replaces it with ColorNames.getDefault. The share actions use its
     * colour name as fallback text.
     */
    int themeColor = -1;

    // Default control colors
    private int accentColor = 0xDFFFFFFF;
    /**
     * applyThemeColor overwrites both fields. accentColor tints the active controls, and iconColor
     * is the inactive tint for the shuffle and repeat indicators.
     */
    private int iconColor = 0xDFFFFFFF;

    /**
     * These flags decide which context-menu entries onCreateItemContextMenu adds and whether
     * onContextItemSelected acts on them. The ringtone entry also needs hasTelephony().
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Controls the share action in the toolbar. shareMenuEnabled separately controls the share
     * entry in the row context menu.
     */
    private boolean shareMenuVisible = true;

    private int rotation = -1;

    /**
     * blinkToggle is started when playback pauses and stopped on preparing, playing or stopped.
     * Each run flips the current-time view, so the elapsed time blinks while paused. Every stop
     * site sets the view back to VISIBLE because the last flip may have left it hidden.
     */
    private boolean blinkOn = false;
    private BlinkHandler blinkToggle = new BlinkHandler(new Runnable() {
        @Override
        public void run() {
            // currentTimeView is looked up lazily by setCurrentTime. Until that lookup has
            // happened the runnable does nothing and blinkOn does not change.
            if (currentTimeView != null) {
                // Toggle the current time visibility
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                // The flip comes after the visibility is applied: starting from false, the first
                // run hides the time and the second run shows it.
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * The last text passed to setTrackTitle. It is kept even when the view is missing, saved in
     * the instance state, and compared with the no_track string so that a stop does not blank that
     * placeholder.
     */
    private String statusText;
    /**
     * Content view of dialog 2. onSaveInstanceState reads its scroll view to keep the
     * description's scroll offset.
     */
    private View trackInfoView;
    /**
     * The trackInfo* fields hold everything that dialog 2 displays. They are filled by
     * showTrackInfo or by the asset-failure path and read by onPrepareDialog; they survive
     * recreation through the saved bundle.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True while dialog 2 is meant to be open. The dialog's OK and cancel handlers clear it. When
     * it is restored as true, onCreate loads the playlist with a maximum age of 0.
     */
    boolean showingTrackInfo;
    /**
     * The row whose details are being fetched. It is set before dialog 3 opens and read by
     * onPrepareDialog to start the lookup.
     */
    AudioItem pendingTrackItem;
    /**
     * The input of the last stream lookup that failed with code -3 or -1. hasNewHtml skips a new
     * lookup for that exact url. It is volatile so that a write made in the lookup listener is
     * visible to the main thread that reads it.
     */
    volatile String lastBadHtml;

    /**
     * The toolbar swatch colour, also used as the background of the control bar.
     */
    private int toolbarColor;

    /**
     * Created when the activity is constructed on the main thread. Lookup results use it to post
     * dialog changes back to that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Reschedules itself every 1000 ms on the seek bar while the service is playing, and stops
     * rescheduling once playback ends. bindSeekBar posts the first run.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    // getPosition returns -1 when no position is known. Both branches pass the
                    // value to the bar, but only a real position is formatted; -1 shows as 0:00.
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Lowercases "Audio" and appends "_event", giving "audio_event".
     */
    private static String buildEventName() {
        return ("Audio".toLowerCase() + "_event");
    }

    /**
     * Maps the three RingtoneManager types to their display names. Any other value throws
     * IllegalArgumentException, so callers may pass only those constants, as setRingtone and the
     * request-code mapping do.
     */
    private String typeLabel(int type) {
        String label;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                label = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                label = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                label = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return label;
    }

    /**
     * The view is looked up on first use and cached. playTrack and onStop set the cache to null,
     * which forces a new lookup and lets bindSeekBar refill the title.
     */
    private void setTrackTitle(final String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Builds share text from a track. Example: title "Song", album empty, artist "Band", year
     * "1999" gives "Song (Band, 1999)". With a link, a space and the uri follow. With no title the
     * uri alone is used. The result is always wrapped in the listening_to string, even when the
     * label is empty or the track is null.
     */
    private String buildTrackLabel(AudioItem track) {
        String label = "";

        if (track != null) {
            if (track.title != null && track.title.length() > 0) {
                label = track.title;

                String album = track.album;
                String artist = track.artist;
                String year = track.year;

                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                // The parenthetical appears only if album, artist or year is present. Parts come
                // in that order, joined by ", ", so album "A" with year "1999" gives " (A, 1999)".
                if (hasAlbum || hasArtist || hasYear) {
                    label += " (";
                    if (hasAlbum) {
                        label += album;
                        if (hasArtist) {
                            label += ", " + artist;
                        }
                        if (hasYear) {
                            label += ", " + year;
                        }
                    } else if (hasArtist) {
                        label += artist;
                        if (hasYear) {
                            label += ", " + year;
                        }
                    } else if (hasYear) {
                        label += year;
                    }
                    label += ")";
                }

                // The uri is added only for items whose hasLink() is true; the space keeps it
                // apart from the title text.
                if (track.hasLink()) {
                    if (label.length() > 0) {
                        label += " ";
                    }
                    label += track.uri;
                }
            } else {
                // With no title, a non-empty uri stands in as the whole label; otherwise the label
                // stays empty.
                if (track.uri != null && track.uri.length() > 0) {
                    label = track.uri;
                } else {
                    label = "";
                }
            }
        }

        return getString(R.string.listening_to, label);
    }

    /**
     * Applies the mode to both the activity playlist and the service playlist, reshuffling each
     * when turning shuffle on. The service copy is reshuffled only when there is no activity
     * playlist or hasSameOrder returns false, so a copy already in the same order is not shuffled
     * a second time. Switching to SEQUENTIAL only sets the mode here. The choice is then saved
     * with commit, and a toast shows only for a non-empty message.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        // Set the indicator
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // Skipping the reshuffle here avoids giving the service an order different from
                // the one the list shows.
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        // Persist shuffle mode
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * SEQUENTIAL and any other value set the shuffle drawable with the inactive iconColor. SHUFFLE
     * only retints with accentColor and keeps the drawable that is already in the view.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF shows the plain repeat drawable with the inactive tint; ONE_TRACK switches to the
     * repeat-one drawable; ALL_TRACKS uses the plain drawable. Both repeat modes end with the
     * accentColor tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (repeatMode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Reads both modes from preferences rather than from either playlist, so the indicators show
     * what is stored.
     */
    private void refreshIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * The service is updated before the activity playlist, and the indicator and stored value
     * follow. A null message (the menu path) changes the mode without a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // Set the playlist repeat mode
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        // Persist repeat mode
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Moves the playlist cursor to index, then reads the track from the list adapter, so the
     * adapter must be showing the same playlist. With a service reference, it hands over the
     * playlist, sends the play action with TRACK_INDEX, and then either refreshes the seek bar or
     * binds again. Without a service reference, only the cursor moves and nothing plays.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem track = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (track != null) {
            if (audioService != null) {
                // Start the service with the index
                audioService.setPlaylist(playlist);
                audioService.playerType = 0;
                audioService.setAutoplay(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.crystal.clear.sound.extra.TRACK_INDEX", index);
                startService(intent);
                // bindSeekBar fills the title only while this cache is null, so clearing it here
                // makes the new track's now-playing text appear.
                trackTitleView = null;
                if (serviceBound) {
                    // Bind and update the seekbar, time display, and title
                    bindSeekBar();
                } else {
                    // Bind the service
                    serviceBinding = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                }
            }
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the button id. A back press or a
     * tap outside the dialog reaches the cancel listener instead.
     */
    private void showConfirmDialog(String message,
        DialogInterface.OnClickListener onClick,
        DialogInterface.OnCancelListener onCancel) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClick)
                .setNegativeButton(android.R.string.cancel, onClick)
                .setOnCancelListener(onCancel)
                .create()
                .show();
    }

    /**
     * The first step of the ringtone chain on devices where writing system settings needs user
     * approval. OK opens the system screen for this package with request code 50, and
     * onActivityResult continues from there. Any other button, or cancelling, drops the pending
     * request.
     */
    private void requestWriteSettings(final int requestCode, final int index) {
        pendingPermRequest = requestCode;
        pendingPermIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new android.content.DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    switch (id) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package name in this uri must match the installed application
                            // id, or the settings screen opens for a different app.
                            intent.setData(Uri.parse("package:com.crystal.clear.sound"));
                            startActivityForResult(intent, MY_PERMISSIONS_REQUEST_WRITE_SETTINGS);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingPermRequest = -1;
                            pendingPermIndex = -1;
                            break;
                    }
                }
            },
            new android.content.DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    pendingPermRequest = -1;
                    pendingPermIndex = -1;
                }
            }
        );
    }

    /**
     * The second step: make sure write access to external storage is granted, then call
     * setRingtone. If access is missing, the system prompt (optionally after an explanation
     * dialog) answers in onRequestPermissionsResult, which reads the index from pendingPermIndex.
     * If access is already granted, the type is chosen from requestCode at once.
     */
    private void requestSaveStorage(final int requestCode, final int index) {
        pendingPermRequest = requestCode;
        pendingPermIndex = index;

        if (ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Explain the request first, then ask for the permission
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new android.content.DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                switch (id) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the field instead of the parameter; the field was
                                        // set to the same requestCode at the start of the method.
                                        ActivityCompat.requestPermissions(Audio204192.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingPermRequest);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermRequest = -1;
                                        pendingPermIndex = -1;
                                        break;
                                }
                            }
                        },
                    new android.content.DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            pendingPermRequest = -1;
                            pendingPermIndex = -1;
                        }
                    }
                );
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Example: code 2 gives TYPE_NOTIFICATION. An unknown code sets nothing, but the
            // pending fields are still cleared below.
            switch (requestCode) {
                case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE:
                    setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION:
                    setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_ALARM:
                    setRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermRequest = -1;
            pendingPermIndex = -1;
        }
    }

    /**
     * Only the first grant result is checked because each request asks for the single
     * WRITE_EXTERNAL_STORAGE permission.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
            String permissions[], int[] grantResults) {
        // pendingPermIndex carries the playlist index chosen in the context menu across the system
        // permission dialog. The pending fields are cleared after every result, including
        // unrelated request codes passed to the superclass.
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted
                    setRingtone(pendingPermIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted
                    setRingtone(pendingPermIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_ALARM: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted
                    setRingtone(pendingPermIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermRequest = -1;
        pendingPermIndex = -1;
    }

    /**
     * After the write-settings screen returns, resultCode is not consulted; the decision rests on
     * canWriteSettings(). If the permission is now granted and a request is still pending, the
     * chain moves on to the storage step. Otherwise the pending request is dropped. super is
     * always called.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == MY_PERMISSIONS_REQUEST_WRITE_SETTINGS) {
            boolean granted = canWriteSettings();
            if (granted) {
                if (pendingPermRequest != -1 && pendingPermIndex != -1) {
                    requestSaveStorage(pendingPermRequest, pendingPermIndex);
                }
            } else {
                pendingPermRequest = -1;
                pendingPermIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Before Android M there is no user-granted write-settings permission, so those versions count
     * as allowed.
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ?
                Settings.System.canWrite(this) : true;
    }

    /**
     * A missing TelephonyManager counts as telephony being present; only PHONE_TYPE_NONE reports
     * false. The result hides the ringtone menu entry and blocks TYPE_RINGTONE in setRingtone.
     */
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Checks, in order: external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream, and a ringtone is not being set on a device without telephony.
     * Each failure shows a long toast. On success the item, the playlist folder and the type go to
     * SetRingtoneService, whose outcome arrives at SetRingtoneReceiver.
     */
    private void setRingtone(int index, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist != null && playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeLabel(type)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                        serviceIntent.putExtra("com.crystal.clear.sound.SetRingtoneService.AUDIO_ITEM", item);
                        serviceIntent.putExtra("com.crystal.clear.sound.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        serviceIntent.putExtra("com.crystal.clear.sound.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(serviceIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            typeLabel(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Null or empty messages are ignored. Otherwise the shared toast is created on first use, then
     * gets its text replaced and is shown again.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(Audio204192.this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * An argument of -1 means the accent is taken from the toolbar theme's foreground colour, so
     * opaque white, whose int value is -1, cannot be passed as a real colour. iconColor starts
     * equal to the accent and is replaced by the theme's inactive variant when a toolbar theme
     * exists. The colours are then pushed to every control that is present.
     */
    private void applyThemeColor(int color) {
        if (color == -1) {
            int themeRes = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                accentColor = ThemeUtils.getForegroundColor(ThemeUtils.resolveTheme(this, themeRes));
            }
        } else {
            accentColor = color;
        }
        iconColor = accentColor;
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            iconColor = ThemeUtils.getInactiveColor(ThemeUtils.resolveTheme(this, toolbarTheme), accentColor);
        }
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(accentColor);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(accentColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(accentColor);
        }
    }

    /**
     * Looks the bar up again on every call because onStop clears it. The bar is enabled only while
     * the service plays this screen's playlist. When the service is prepared, max becomes the
     * duration and the position, total time and, if not cached, the title are filled in; the
     * updater starts if playing. The listener seeks only for user drags on the active playlist but
     * always updates the time label.
     */
    private void bindSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            boolean valid = (audioService != null && isCurrentPlaylistActive());
            seekBar.setEnabled(valid);
            if (valid) {
                if (audioService.isPrepared()) {
                    // The max, the progress and the formatted times all use the units that
                    // getDuration and getPosition return, so seekTo(progress) receives a position
                    // in those same units.
                    seekBar.setMax(audioService.getDuration());

                    // Update the track title
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int totalTime = audioService.getDuration();
                    // A duration of -1 means it is unknown and shows as 0:00.
                    if (totalTime != -1) {
                        setTotalTime(TimeFormatter.format(totalTime));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(
                    new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                            if (fromUser && audioService != null) {
                                if (isCurrentPlaylistActive()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                        }
                    }
                );
                // Runs after the listener is attached, so the buttons match the service state each
                // time the bar is bound.
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Play and pause swap visibility, so exactly one of them shows when both exist. Pause shows
     * only if the service is playing and its playlist is this screen's; playback of another
     * playlist leaves Play visible here.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        isPlaying = isPlaying && isCurrentPlaylistActive();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The view is looked up on first use and cached; the blink runnable relies on this cache.
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Cached the same way as the current-time view.
     */
    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    // Define the connection between the service and the activity
    private ServiceConnection playerConnection = new ServiceConnection() {

        // Takes the service from the binder's reference, marks it bound and refreshes the seek
        // bar. Blinking starts if the service is paused, whichever playlist it holds. Playlists
        // are then reconciled: a missing or empty service playlist receives the activity's; a
        // matching one replaces the activity's own field and the adapter's, so both share one
        // instance; a different playlist is left alone.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Get the local service from the binder
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();

            // Track the connection status
            serviceBound = true;

            // Bind the seekbar and time displays
            bindSeekBar();

            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkToggle != null) {
                    blinkToggle.start();
                }
            }

            // Attach the activity and service playlists
            if (playlist != null && audioService != null) {
                // The third case, where the service holds another playlist, takes no branch; this
                // screen then keeps its own list and isCurrentPlaylistActive stays false.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // Use the activity playlist for a new or missing service playlist
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setAutoplay(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // Use the service's copy of the same playlist
                    playlist = servicePlaylist;
                    audioService.playerType = 0;
                    audioService.setAutoplay(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                if (resumeOnConnect) {
                    playTrack(0);
                    resumeOnConnect = false;
                }
            }

            refreshIndicators();
        }

        // Only the flag is cleared; audioService keeps its old reference until onDestroy sets it
        // to null.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        // Asks the cache service to load its saved state file, then syncs at once with whatever it
        // already holds. The LOADED broadcast handled in AudioCacheServiceReceiver runs a second
        // sync once loading finishes.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Get the local service from the binder
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();

            // Track the connection status
            cacheBound = true;

            // Load the cache state
            audioCacheService.requestLoad("Audio204192_cache.dat");

            syncCache();
        }

        // cacheBound goes false here, and onStart binds again when it sees it.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheRequest = null;
        }
    };

    // Receive broadcast events from the service
    public class AudioServiceReceiver extends BroadcastReceiver{

        /**
         * Every event is ignored unless the service holds this screen's playlist, so playback
         * started from elsewhere does not move these controls. The STATE extra must name a
         * PlaybackState constant; valueOf throws on a null or unknown name.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (isCurrentPlaylistActive()) {
                if ("com.crystal.clear.sound.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.crystal.clear.sound.extra.STATE");

                    switch (AudioService.PlaybackState.valueOf(state)) {
                        // Preparing is shown as playing: the pause button appears, blinking stops
                        // and the time resets to 0:00 before the new track's position is known.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);

                            if (blinkToggle != null && currentTimeView != null) {
                                blinkToggle.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        // The title is blanked unless it already shows the no_track placeholder,
                        // which stays visible.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            updatePlayPauseButtons(false);

                            if (blinkToggle != null && currentTimeView != null) {
                                blinkToggle.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            // Clear the track title
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        // bindSeekBar reads the new duration and posts the progress updater, so
                        // the bar starts moving from here.
                        case Playing:
                            // Initialize the seekbar
                            bindSeekBar();

                            updatePlayPauseButtons(true);

                            if (blinkToggle != null && currentTimeView != null) {
                                blinkToggle.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        // The time is left at the paused position and starts blinking.
                        case Paused:
                            updatePlayPauseButtons(false);

                            if (blinkToggle != null) {
                                blinkToggle.start();
                            }
                            break;
                        default:
                            break;
                    }

                    // Refresh the list
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.crystal.clear.sound.broadcast.POSITION_CHANGED".equals(action)) {
                    // A missing position extra falls back to 0.
                    if (seekBar != null) {
                        int pos = intent.getIntExtra("com.crystal.clear.sound.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    }
                } else if ("com.crystal.clear.sound.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlaying = intent.getStringExtra("com.crystal.clear.sound.extra.NOW_PLAYING_TEXT");
                    // Example: an empty text shows the no_track placeholder; a non-empty text that
                    // arrives while the service is stopped becomes "" unless the title already
                    // reads no_track.
                    if (nowPlaying == null || nowPlaying.length() == 0) {
                        // Reset the track title
                        nowPlaying = getString(R.string.no_track);
                    } else {
                        if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                nowPlaying = "";
                            }
                        }
                    }

                    // Update the track title
                    setTrackTitle(nowPlaying);
                } else if ("com.crystal.clear.sound.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.crystal.clear.sound.broadcast.ERROR".equals(action)) {
                    // Without a message extra the current title is left as it is.
                    String errorMessage = intent.getStringExtra("com.crystal.clear.sound.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        // Note the error in the track title
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Builds a playlist description with this screen's id, automatic expansion, the stored modes
     * and the owning class, and registers it as the manager's current playlist. It then starts the
     * manager with the four resource array ids, FILENAME and a save-after-expanding flag, and
     * shows the spinner. The answer arrives as PLAYLIST_EXPANDED or an ERROR broadcast, and both
     * hide the spinner.
     */
    private void expandPlaylist() {
        Intent serviceIntent = new Intent("com.crystal.clear.sound.Audio204192.PlaylistManager.action.EXPAND",
                null, this.getApplicationContext(), Audio204192_PlaylistManager.class);

        Playlist.PlaylistExpander expander =
            new Playlist.PlaylistExpander(this);

        // The same id string as the builder in onCreate, so the expanded and the locally built
        // playlists carry the same id.
        expander.id = "Audio204192/playlist_679890_584538_204192";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClass = getClass().getName();

        // Set as current playlist first
        Audio204192_PlaylistManager.setCurrentPlaylist(expander.build());

        serviceIntent.putExtra("com.crystal.clear.sound.PlaylistManager.extra.FILES_RES_ID", R.array.Audio204192_track_files);
        serviceIntent.putExtra("com.crystal.clear.sound.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio204192_track_titles);
        serviceIntent.putExtra("com.crystal.clear.sound.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio204192_track_descriptions);
        serviceIntent.putExtra("com.crystal.clear.sound.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio204192_track_types);

        serviceIntent.putExtra("com.crystal.clear.sound.PlaylistManager.extra.FILENAME", FILENAME);
        serviceIntent.putExtra("com.crystal.clear.sound.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // Expand in background
        startService(serviceIntent);

        // Show busy state
        showRefreshAction();
    }

    /**
     * Asks the manager to read FILENAME, passing maxAgeMillis as MAX_AGE_MILLISECS; onCreate
     * passes one day, or 0 when track info was showing or being fetched. A successful load answers
     * with PLAYLIST_LOADED; otherwise PLAYLIST_NOT_LOADED triggers expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent serviceIntent = new Intent("com.crystal.clear.sound.Audio204192.PlaylistManager.action.LOAD",
                null, this, Audio204192_PlaylistManager.class);
        serviceIntent.putExtra("com.crystal.clear.sound.PlaylistManager.extra.FILENAME", FILENAME);
        serviceIntent.putExtra("com.crystal.clear.sound.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        // Load in background
        startService(serviceIntent);
    }

    /**
     * False without a bound cache service or with a null or empty url. Otherwise it checks whether
     * the file at the path the service maps this url to exists.
     */
    private boolean hasCachedFile(String url) {
        return audioCacheService != null && url != null && url.length() > 0
                && new File(audioCacheService.getPath(url)).exists();
    }

    /**
     * Hands a fresh playlist to the player while keeping its place. If the service holds another
     * logical playlist (it neither matches the current field nor isSamePlaylist with the new one),
     * the method returns without attaching. Otherwise it keeps the service's index when that index
     * still points at the item being played; if not, it looks the playing item up in the new list,
     * first by item and then by uri. The service's playback state is then copied over.
     */
    private void attachPlaylist(Playlist audioPlaylist) {
        if (audioService != null && audioPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.clearPending();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(audioPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // Example: the service index is 3 but the item there is not the one playing.
                    // The playing item is searched for, and if it is found at position 5 the new
                    // list's cursor is set to 5.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = audioPlaylist.indexOf(item);
                            if (index == -1) {
                                // Attempt to match by url
                                index = audioPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 from a failed search leaves the new playlist's own cursor
                    // unchanged.
                    if (audioPlaylist.isValidIndex(index)) {
                        audioPlaylist.setCurrentIndex(index);
                    }
                }
                audioPlaylist.playbackState = audioService.getPlaybackState();
            }

            // Also reached when the service has no playlist at all, which attaches the new one
            // directly.
            audioService.setPlaylist(audioPlaylist);
            audioService.playerType = 0;
        }
    }

    /**
     * True only when both the service and the playlist exist and the service's playlist
     * isSamePlaylist with this screen's. Most controls use it to tell "this screen is playing"
     * apart from "something else is playing".
     */
    private boolean isCurrentPlaylistActive() {
        boolean result = (audioService != null && playlist != null);
        if (result) {
            Playlist servicePlaylist = audioService.getPlaylist();
            result = playlist.isSamePlaylist(servicePlaylist);
        }
        return result;
    }

    /**
     * Creates the adapter once and afterwards only swaps its playlist, so the list keeps its
     * scroll state. It then scrolls to the saved index (0 if none) and, when resumeOnConnect is
     * set, starts track 0 if the service is stopped or is paused on another playlist.
     */
    private void refreshList() {
        // Update the list adapter
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                // Set up the recycler adapter
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio204192));
            } else {
                // Refresh the recycler adapter
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // Restore the playlist scroll position
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt(LIST_INDEX, 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            if (resumeOnConnect && playlist != null && audioService != null) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    // Play from the beginning
                    playTrack(0);
                }
                resumeOnConnect = false;
            }
        }
    }

    /**
     * False for a null url and for the url whose lookup last failed with a recorded code. Any
     * other url, including one that failed with another code, gets a fresh lookup.
     */
    private boolean hasNewHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * The stored name is used first, with SEQUENTIAL as the default, so the result is non-null
     * whenever preferences are available. The fallback to the playlist, then the service, then
     * SEQUENTIAL applies only when getSharedPreferences returned null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode;
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (prefs != null) {
            String name = prefs.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(name);
        } else {
            shuffleMode = null;
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Same order as getShuffleMode, with OFF as the default.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode;
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (prefs != null) {
            String name = prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(name);
        } else {
            repeatMode = null;
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Stores the first fully visible row; -1, which occurs when no row is fully visible, is stored
     * as 0. When a playlist exists, its playback state and current index are stored as well. Does
     * nothing before the layout manager exists.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }

            // Persist the playlist scroll position
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX, index);
                    if (playlist != null) {
                        editor.putString(PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * With a menu item, the indeterminate progress view replaces it and no replay is needed.
     * Without one, progressStarted is set so that onCreateOptionsMenu can show the spinner later.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            progressStarted = false;
        } else {
            progressStarted = true;
        }
    }

    /**
     * Clears any pending replay even when the menu item does not exist yet.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        progressStarted = false;
    }

    /**
     * The manager saves whichever playlist is registered as current, so this playlist is
     * registered before the service starts.
     */
    private void savePlaylist() {
        Intent serviceIntent = new Intent("com.crystal.clear.sound.Audio204192.PlaylistManager.action.SAVE",
                null, this, Audio204192_PlaylistManager.class);
        serviceIntent.putExtra("com.crystal.clear.sound.PlaylistManager.extra.FILENAME", FILENAME);

        // Set the current playlist to save
        Audio204192_PlaylistManager.setCurrentPlaylist(playlist);

        // Save playlist in background
        startService(serviceIntent);
    }

    /**
     * Fills dialog 2 for a live stream from a metadata lookup. The work is posted to the
     * main-thread handler because it touches dialogs. A null result, or one equal by reference to
     * LookupResult.empty(), leaves only the item's title and description. Otherwise the title gets
     * two line breaks and the stream title appended when that is non-empty, and the status and
     * listener counts are built below. Artist, album and year are always blank on this path.
     */
    private void showTrackInfo(final AudioItem audioItem, final LookupResult result) {
        pendingTrackItem = null;
        trackInfoTask = null;

        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    AudioItem item = audioItem;
                    removeDialog(3);
                    if (result != null && result != LookupResult.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        // Example: title "Radio" and stream title "Song" give "Radio", a blank
                        // line, then "Song".
                        if (result.getStreamTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + result.getStreamTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A status of 0 shows the offline label; any other value shows online.
                        trackInfoShoutcast = (result.status == 0) ?
                            getString(R.string.metadata_status_offline) : getString(R.string.metadata_status_online);
                        trackInfoShoutcast += lineSeparator + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) +
                                lineSeparator + getString(R.string.metadata_peak_listeners, result.peakListeners) +
                                lineSeparator + getString(R.string.metadata_max_listeners, result.maxListeners) +
                                lineSeparator + getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                }
            });
        }
    }

    /**
     * Shows the tags of a file or an asset with the item's own title and description. A null
     * result leaves artist, album and year blank. Runs on the main thread.
     */
    private void showTrackInfo(AudioItem item, TrackInfo result) {
        // Dismisses the progress dialog and discards it, so the next request builds a new one.
        removeDialog(3);
        pendingTrackItem = null;
        trackInfoTask = null;
        trackInfoTitle = item.title;
        trackInfoArtist = result != null ? result.artist : "";
        trackInfoAlbum = result != null ? result.album : "";
        trackInfoYear = result != null ? result.year : "";
        trackInfoShoutcast = "";
        trackInfoDescription = item.description;
        trackInfoScrollY = 0;
        showingTrackInfo = true;
        showDialog(2);
    }

    // Receive playlist load, expand and save events
    public class PlaylistManagerReceiver extends BroadcastReceiver{

        /**
         * PLAYLIST_LOADED and PLAYLIST_EXPANDED both adopt the manager's current playlist, reapply
         * the stored modes over whatever the loaded playlist carried, attach it to the player and
         * refresh the list and indicators. Only LOADED saves immediately and rebinds the seek bar
         * and blinking. NOT_LOADED falls through to an expansion. Only ERROR_EXPANDING hides the
         * spinner.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.crystal.clear.sound.Audio204192.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the field is replaced, so it compares the service's playlist
                // with the old activity playlist. A service without a playlist counts as the same;
                // a missing service counts as not the same.
                boolean isSamePlaylist = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                         audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio204192_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    // Restore the saved repeat and shuffle modes
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    attachPlaylist(playlist);
                    refreshList();

                    refreshIndicators();

                    // Immediately save the playlist state
                    savePlaylist();

                    // When the service held the old version of this playlist, it is handed the new
                    // one even if attachPlaylist returned early.
                    if (isSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }

                    // Initialize the seekbar
                    bindSeekBar();

                    // After a reload during a pause, the elapsed time starts blinking again.
                    if (audioService != null && isCurrentPlaylistActive()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinkToggle != null) {
                                blinkToggle.start();
                            }
                        }
                    }
                }
            } else if ("com.crystal.clear.sound.Audio204192.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Expand playlist and save in background
                expandPlaylist();
            } else if ("com.crystal.clear.sound.Audio204192.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same check as for PLAYLIST_LOADED, taken before the field changes.
                boolean isSamePlaylist = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                         audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio204192_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    // Restore the saved repeat and shuffle modes
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    attachPlaylist(playlist);
                    refreshList();

                    refreshIndicators();

                    if (isSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }

                // The spinner is hidden even when the manager had no playlist to hand over.
                hideRefreshAction();
            } else if ("com.crystal.clear.sound.Audio204192.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.crystal.clear.sound.Audio204192.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.crystal.clear.sound.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The status extra must name a PlaylistStatus constant, or valueOf throws.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Registered in onStart for the two SetRingtoneService actions and unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver{

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.crystal.clear.sound.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.crystal.clear.sound.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Runs off the main thread and reconciles each row's cache record with the disk and the
     * player, using the activity fields directly through the activity reference that syncCache
     * sets. doInBackground returns whether any record changed, and onPostExecute redraws the list
     * on the main thread only if something changed and the task was not cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio204192 activity;

        @SuppressWarnings("deprecation")
        @Override
        protected final Object doInBackground(Object... params) {
            boolean changed;

            // Without a playlist or a bound cache service there is nothing to compare, so the task
            // reports no change.
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean storageAvailable = ConnectivityUtils.isStorageAvailable();
                boolean downloadAllowed = ConnectivityUtils.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() is the comparison
                    // target, so no row here is treated as the current track.
                    AudioItem playingItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    changed = false;
                    // The loop checks isCancelled on every row, so the cancel in onStop ends the
                    // scan early.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            boolean isCurrentTrack = audioItem.isSameTrack(playingItem);
                            if (activity.audioCacheService.containsItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                // A cached item stays marked downloaded only while its storage is readable and
                                // its cached file exists on disk. In any other case the flag is
                                // cleared.
                                if (cacheItem.downloaded && !(storageAvailable && activity.hasCachedFile(url))) {
                                    activity.audioCacheService.setDownloaded(url, false);
                                    changed = true;
                                }
                                CacheItem.CacheStatus status = cacheItem.status;
                                // Queued items start downloading only when automatic downloads are
                                // allowed and the item is downloadable and not a live stream.
                                // Starting a download does not set changed.
                                if (downloadAllowed && status == CacheItem.CacheStatus.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.download(audioItem.uri, false, false);
                                    }
                                } else if ((status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING)
                                        && (!isCurrentPlaylist || !isCurrentTrack)) {
                                    // A PLAYING or STREAMING status left on a row that is no
                                    // longer the service's current track is reset to STOPPED.
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheStatus.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's status is set from the service even if the cache
                            // has no record for it. STREAMING or PLAYING depends on isStreaming;
                            // PAUSED applies when paused; any other state leaves it unchanged.
                            if (isCurrentPlaylist && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheStatus.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheStatus.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheStatus.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player, only the downloaded flags are checked against the disk.
                    int size = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            if (activity.audioCacheService.containsItem(url)
                                    && activity.audioCacheService.getItem(url).downloaded
                                    && !(storageAvailable && activity.hasCachedFile(url))) {
                                activity.audioCacheService.setDownloaded(url, false);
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
        protected final void onPostExecute(Object result) {
            // doInBackground returns a Boolean on every path, so this cast does not fail.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Brings the rows' cache flags in line with the player and the disk.
     */
    private void syncCache() {
        // A new task is needed on each call because an AsyncTask executes only once; the field
        // keeps only the newest for onStop to cancel.
        cacheTask = new CacheSyncTask();
        // Set before execute because doInBackground dereferences it at once.
        cacheTask.activity = this;
        cacheTask.execute();
    }

    /**
     * Registered through registerCacheReceiver in onStart and unregistered in onStop.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver{

        /**
         * A download asked to play once it is in the cache plays its track; a loaded cache is
         * synced again; any change redraws the list.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.crystal.clear.sound.AudioCache.broadcast.LOADED".equals(intent.getAction())) {
                syncCache();
            }
            // A result of -1 means the broadcast asks for no autoplay; any other value is passed
            // to playTrack as a row index.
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

    /**
     * Play re-attaches the playlist and asks the service to play the current index with player
     * type 0. Previous and next go to the service only when it plays this playlist; otherwise they
     * move the local cursor and redraw without playing. Shuffle toggles between its two modes.
     * Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast at each step.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Make sure audioService has current playlist
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // With no playlist, index 0 is sent.
                    intent.putExtra("com.crystal.clear.sound.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.crystal.clear.sound.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    buildEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isCurrentPlaylistActive()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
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
                if (isCurrentPlaylistActive()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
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
                // Any mode other than SEQUENTIAL switches to SEQUENTIAL.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Toggle the repeat mode
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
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

    /**
     * Runs each time the menu is shown and checks the radio items from the stored modes, so the
     * menu matches changes made with the on-screen toggles.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Set the shuffle mode checkbox
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
            if (shuffleMenu != null) {
                // Any shuffle mode other than SEQUENTIAL checks the "on" item.
                int preferenceId = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                MenuItem preferenceMenuItem = shuffleMenu.findItem(preferenceId);
                if (preferenceMenuItem != null) {
                    preferenceMenuItem.setChecked(true);
                }
            }
        }

        // Set the repeat mode checkbox
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatMenu = repeatMenuItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int preferenceId;
                switch (repeatMode) {
                    case OFF:
                        preferenceId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        preferenceId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        preferenceId = R.id.repeat_mode_all;
                        break;
                    default:
                        preferenceId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem preferenceMenuItem = repeatMenu.findItem(preferenceId);
                if (preferenceMenuItem != null) {
                    preferenceMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Shows share as a permanent toolbar action or removes it. The refresh item is kept and
     * remembered only for expandable playlists, and a spinner requested before the menu existed is
     * shown now. The base class overload receives the inflater and a false flag.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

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
            // Save the refresh action
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressStarted) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Share text comes, in order, from the service's now-playing text (the no_track placeholder is
     * skipped) plus the playing item's link, then from the playlist's current item through
     * buildTrackLabel, and finally from the theme colour name. Refresh saves the scroll state
     * before expanding again. The shuffle entries leave handled false, so super also receives
     * them; the repeat entries need a playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Intent intent;
        switch (item.getItemId()) {
            case R.id.share:
                String playerLabel = "";

                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        playerLabel = getString(R.string.listening_to, title);
                    }
                    AudioItem playingItem = audioService.getCurrentItem();
                    if (playingItem != null && playingItem.hasLink()) {
                        if (playerLabel.length() > 0) {
                            playerLabel += " ";
                        }
                        playerLabel += playingItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    playerLabel = buildTrackLabel(audioItem);
                }

                // Let user choose a sharing app
                if (playerLabel.length() == 0) {
                    playerLabel = getString(R.string.listening_to, ColorNames.getName(this, themeColor));
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, playerLabel);
                startActivity(intent);
                handled = true;
                break;

            // Sent even when the service plays another playlist; only a missing service reference
            // skips it.
            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();
                buildEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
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
            // Shows the no_current_track message whatever the playback state.
            case R.id.goto_current_track:
                String message = getString(R.string.no_current_track);
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * The item id is the row index and the group id chooses the action, matching what
     * onCreateItemContextMenu adds. For groups 1 to 3 the chain starts with write-settings
     * approval when canWriteSettings is false, then storage permission, then setRingtone. Unknown
     * groups and an id of -1 go to super; every other group reports the item as handled.
     */
    @SuppressWarnings("deprecation")
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled;
        int index = item.getItemId();
        if (index != -1) {
            int group = item.getGroupId();
            switch (group) {
                case 1: // Ringtone
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            requestSaveStorage(MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE, index);
                        } else {
                            requestWriteSettings(MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE, index);
                        }
                    }
                    break;
                case 2: // Notification sound
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestSaveStorage(MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION, index);
                        } else {
                            requestWriteSettings(MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION, index);
                        }
                    }
                    break;
                case 3: // Alarm sound
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestSaveStorage(MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_ALARM, index);
                        } else {
                            requestWriteSettings(MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_FOR_ALARM, index);
                        }
                    }
                    break;
                case 4: // Share
                    if (shareMenuEnabled) {
                        Intent sendIntent = null;
                        AudioItem currentItem = null;
                        if (playlist != null) {
                            currentItem = playlist.getItem(index);
                            if (currentItem != null) {
                                String audioString = buildTrackLabel(currentItem);
                                if (audioString.length() == 0) {
                                    audioString = getString(R.string.listening_to, ColorNames.getName(this, themeColor));
                                }
                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, audioString);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    break;
                // Only records the row and opens progress dialog 3; onPrepareDialog starts the
                // actual lookup.
                case 6: // Track info
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            pendingTrackItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                // The last download argument is true here and false for group 12. Without a bound
                // cache service, the same request goes as an intent whose AUTOPLAY extra matches
                // that argument.
                case 11: // Download and play
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                            // Request download in background
                            if (audioCacheService != null) {
                                audioCacheService.download(selectedItem.uri, false, true);
                            } else {
                                Intent serviceIntent = new Intent("com.crystal.clear.sound.AudioCache.action.DOWNLOAD",
                                        null, this.getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.crystal.clear.sound.extra.FROM_URI", selectedItem.uri);
                                serviceIntent.putExtra("com.crystal.clear.sound.extra.AUTOPLAY", true);
                                startService(serviceIntent);
                            }

                            buildEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case 12: // Download
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                            // Request download in background
                            if (audioCacheService != null) {
                                audioCacheService.download(selectedItem.uri, false, false);
                            } else {
                                Intent serviceIntent = new Intent("com.crystal.clear.sound.AudioCache.action.DOWNLOAD",
                                        null, this.getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.crystal.clear.sound.extra.FROM_URI", selectedItem.uri);
                                serviceIntent.putExtra("com.crystal.clear.sound.extra.AUTOPLAY", false);
                                startService(serviceIntent);
                            }
                        }
                    }
                    break;
                // Needs a bound cache service; without one the entry does nothing.
                case 13: // Cancel download
                    if (playlist != null && audioCacheService != null) {
                        AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null) {
                            audioCacheService.cancelDownload(selectedItem.uri);
                        }
                    }
                    break;
                // Play and Resume both call playTrack, which restarts that row through the
                // service.
                case 14: // Play
                    playTrack(index);
                    buildEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 15: // Resume
                    playTrack(index);
                    buildEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Pause and Stop act only on the row the service is currently playing from this
                // playlist.
                case 16: // Pause
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.playerType = 0;
                            audioService.setAutoplay(false);

                            // Pause the audio
                            Intent serviceIntent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                            startService(serviceIntent);
                        }
                    }
                    break;
                case 17: // Stop
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.playerType = 0;
                            audioService.setAutoplay(false);

                            // Stop the audio
                            Intent serviceIntent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                            startService(serviceIntent);
                        }
                    }
                    break;
                // For the current row, the player seeks to 0 and the cached progress is zeroed.
                // For any other row, only the cached progress is zeroed, which needs a bound cache
                // service. The list redraws only when something changed.
                case 18: // Restart
                    if (audioService != null && playlist != null) {
                        boolean updated;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.playerType = 0;
                            audioService.setAutoplay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(index), 0);
                            }
                            updated = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(index), 0);
                            updated = true;
                        } else {
                            updated = false;
                        }
                        if (updated) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes through the bound service when there is one, otherwise through a DELETE
                // intent to AudioCacheService.
                case 19: // Delete
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(selectedItem.uri);
                            } else {
                                Intent serviceIntent = new Intent("com.crystal.clear.sound.AudioCache.action.DELETE",
                                        null, this.getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.crystal.clear.sound.extra.FROM_URI", selectedItem.uri);
                                startService(serviceIntent);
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
     * The base activity calls this to supply the main layout.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Inflates the control bar, wires the buttons and sets up a vertical list, then restores the
     * saved state. If the manager is not already expanding, an expandable playlist is loaded in
     * the background, while a fixed one is built from the resource arrays here and shown at once.
     * If it is expanding, only the spinner state is restored. Volume keys, the ad, the rotation
     * and the colours follow.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio204192_activity_title);

        // Inflate the music controls layout
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated layout's own root id in place.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Attach player controls
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        // Attach shuffle indicator
        ImageButton shuffleToggle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleToggle != null){
            shuffleToggle.setOnClickListener(this);
        }

        // Attach repeat indicator
        ImageButton repeatToggle = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatToggle != null){
            repeatToggle.setOnClickListener(this);
        }

        // Carry the current audio collection
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The layout must contain R.id.recycler; every later list call assumes this field is set.
        recyclerView.setHasFixedSize(true);

        // Present the playlist in a vertical layout
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1) {
            themeColor = ColorNames.getDefault(this);
        }

        // Restore the saved state if available
        boolean isGettingTrackInfo = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML_KEY);
            // A parcel found here means a lookup was in progress when the activity was destroyed.
            pendingTrackItem = savedInstanceState.getParcelable(IS_GETTING_TRACK_INFO_KEY);
            isGettingTrackInfo = (pendingTrackItem != null);
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // Restored so that a spinner requested before the menu existed is replayed in
            // onCreateOptionsMenu.
            progressStarted = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        resumeOnConnect = false;

        // Load the playlist asynchronously
        if (!Audio204192_PlaylistManager.isExpanding(this)) {
            // Computed only when no expansion is running. On the other path it is recomputed only
            // for a fresh start, and a recreated activity keeps the restored value.
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Audio204192_track_types, R.array.Audio204192_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // Load the playlist
                loadPlaylist((showingTrackInfo || isGettingTrackInfo) ? 0 : DateUtils.DAY_IN_MILLIS);
            } else {
                // Build the local collection
                Playlist.PlaylistExpander builder =
                    new Playlist.PlaylistExpander(this);

                builder.id = "Audio204192/playlist_679890_584538_204192";

                builder = builder.withResources(this,
                    R.array.Audio204192_track_files,
                    R.array.Audio204192_track_titles,
                    R.array.Audio204192_track_descriptions,
                    R.array.Audio204192_track_types);

                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClass = getClass().getName();

                // Built synchronously, so the list shows at once; the player receives it when the
                // service connects.
                playlist = builder.build();

                refreshList();
            }
        } else {
            // Show busy state
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio204192_track_types, R.array.Audio204192_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio204192_PlaylistManager.isLoading(this)) {
                showRefreshAction();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load the ad
        AdHelper.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Remember the display rotation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 asks applyThemeColor for theme-derived colours; onToolbarSwatchReady repeats this
        // later with the swatch's content colour.
        applyThemeColor(-1);
    }

    /**
     * The pending item is stored only when present, so onCreate can treat a missing parcel as "no
     * lookup". The scroll offset is read live from the dialog's scroll view only while the dialog
     * is showing; otherwise the last stored offset is kept.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null) {
            outState.putParcelable(IS_GETTING_TRACK_INFO_KEY, pendingTrackItem);
        }

        outState.putString(LAST_BAD_HTML_KEY, lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView =  trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressStarted);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Only expandable playlists reload. An EXPANDED status expands again, and a SAVED status
     * reloads a file up to one day old; any other status leaves the current list in place.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            // Reload the ad
            AdHelper.refresh();

            PlaylistStatus status = Audio204192_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Saves the scroll position and player state each time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistState();
        retainingConfig = false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Refreshes the player mode and binds the player with the START action and player type 0,
     * unless a bind is already done or pending. It also binds the cache service and registers the
     * four receivers; each receiver field is null only after onStop, so registrations and
     * unregistrations stay paired. bindSeekBar runs at once with any service reference left from
     * before.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerMode = PodcastPreferences.getDefaultPlayMode(this);

        if (!serviceBound && !serviceBinding) {
            // Track the pending connection to the player service
            serviceBinding = true;

            Intent intent = new Intent("com.crystal.clear.sound.audio.action.START",
                null, this, AudioService.class);
            intent.putExtra("com.crystal.clear.sound.extra.PLAYER_TYPE", 0);

            // Bind the service
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (cacheReceiver == null) {
            cacheReceiver = new AudioCacheServiceReceiver();
            registerCacheReceiver(cacheReceiver);
        }

        if (audioReceiver == null) {
            // Register the broadcast receiver
            IntentFilter filter = new IntentFilter("com.crystal.clear.sound.broadcast.STATE_CHANGED");
            filter.addAction("com.crystal.clear.sound.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.crystal.clear.sound.broadcast.POSITION_CHANGED");
            filter.addAction("com.crystal.clear.sound.broadcast.TRACK_CHANGED");
            filter.addAction("com.crystal.clear.sound.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            // Register the broadcast receiver
            IntentFilter filter = new IntentFilter("com.crystal.clear.sound.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.crystal.clear.sound.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            // Register the broadcast receiver
            IntentFilter filter = new IntentFilter("com.crystal.clear.sound.Audio204192.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.crystal.clear.sound.Audio204192.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.crystal.clear.sound.Audio204192.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.crystal.clear.sound.Audio204192.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.crystal.clear.sound.Audio204192.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        // Bind the seekbar
        bindSeekBar();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving, cancels the cache sync,
     * unbinds both services and unregisters every receiver. It also drops the cached views and
     * hides the spinner. Broadcasts sent while stopped are missed, and the next onStart rebinds
     * and resyncs.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio204192_PlaylistManager.isSaving(this)) {
                // Save the expanded playlist in background
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbind from service when leaving app
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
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
            // Cleared so that the fallback paths send intents instead of calling an unbound
            // service.
            audioCacheService = null;
        }

        if (cacheReceiver != null) {
            unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Cancels any running lookup and drops the pending item and the service reference.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Delegates to the shared static helper with the key "material".
     */
    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio204192_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * A swatch of -1 leaves the control bar's background unchanged. The content colour is passed
     * on even then, and -1 selects theme-derived colours.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int contentColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColor(contentColor);
    }

    /**
     * Negative indices are ignored. In DOWNLOAD mode, a downloadable track that is not yet on disk
     * is downloaded with autoplay so it plays once it arrives; every other case plays straight
     * away.
     */
    @Override
    public void onItemClick(int index) {
        if (index >= 0) {
            // With the DOWNLOAD play mode, a track the cache does not hold yet is downloaded
            // first and plays once it has arrived.
            AudioItem item = playlist != null ? playlist.getItem(index) : null;
            if (playerMode == PlayerMode.DOWNLOAD && item != null && item.isDownloadable()
                    && audioCacheService != null && !hasCachedFile(item.uri)) {
                audioCacheService.download(item.uri, false, true);
            } else {
                playTrack(index);
            }
            buildEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * The group ids match the switch in onContextItemSelected and the item id carries the row
     * index. The track-info entry needs a non-null item, and the ringtone entry also needs
     * telephony.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem track = playlist.getItem(index);
            if (track != null) {
                menu.setHeaderTitle(track.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dialog 3 is an indeterminate progress dialog whose cancel also cancels the running lookup.
     * Dialog 2 shows the track details, and its inflated view is kept in trackInfoView. Its OK and
     * cancel handlers both clear showingTrackInfo so that it is not restored again.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog result = null;
        switch (id) {
            case 3:
                ProgressDialog progress = new ProgressDialog(this);
                result = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        // Cleanup runs only while a lookup exists; after a result, showTrackInfo
                        // has already cleared the task and removed this dialog.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            case 2:
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                result = new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.audio_context_menu_track_info)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new android.content.DialogInterface.OnClickListener() {
                       public void onClick(DialogInterface dialog, int buttonId) {
                           showingTrackInfo = false;
                       }
                    })
                    .setOnCancelListener(new android.content.DialogInterface.OnCancelListener() {
                       public void onCancel(DialogInterface dialog) {
                           showingTrackInfo = false;
                       }
                    })
                    .create();
                break;
            default:
                result = super.onCreateDialog(id);
                break;
        }
        return result;
    }

    /**
     * For dialog 2, each section (heading, rule and text) is shown only when its string is
     * non-empty, and a missing title falls back to track_has_no_title. For dialog 3, the lookup
     * starts here: live streams query their metadata unless that url last failed, assets are read
     * through a file descriptor, and other items go through FileMetadataTask.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo) {
                View trackInfo = trackInfoView;
                if (trackInfo != null) {
                    TextView titleText = (TextView)trackInfo.findViewById(R.id.title_text);
                    if (titleText != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleText.setText(trackInfoTitle);
                        } else {
                            titleText.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    View artistHeading = trackInfo.findViewById(R.id.artist_heading);
                    View artistLine = trackInfo.findViewById(R.id.artist_line);
                    TextView artistText = (TextView)trackInfo.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }
                    View albumHeading = trackInfo.findViewById(R.id.album_heading);
                    View albumLine = trackInfo.findViewById(R.id.album_line);
                    TextView albumText = (TextView)trackInfo.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }
                    View yearHeading = trackInfo.findViewById(R.id.year_heading);
                    View yearLine = trackInfo.findViewById(R.id.year_line);
                    TextView yearText = (TextView)trackInfo.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHeading = trackInfo.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfo.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView)trackInfo.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }
                    View descriptionHeading = trackInfo.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfo.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView)trackInfo.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfo.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the stored offset is applied after the new description
                                // has been laid out.
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem audioItem = pendingTrackItem;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    if (hasNewHtml(audioItem.uri)) {
                        pendingTrackItem = audioItem;
                        MetadataTask.LookupListener listener = new MetadataTask.LookupListener() {
                            public void onLookupResult(LookupResult result) {
                                showTrackInfo(audioItem, result);
                            }

                            // Errors do not call showTrackInfo.
                            public void onLookupError(String input, int errorCode) {
                                switch (errorCode) {
                                    // Only error codes -3 and -1 record the input. After any other
                                    // error, the next request for the same url tries the lookup again.
                                    case -3:
                                    case -1:
                                        lastBadHtml = input;
                                        break;
                                    default:
                                        break;
                                }
                            }
                        };
                        MetadataTask metadataTask = new MetadataTask(listener);
                        trackInfoTask = metadataTask;
                        metadataTask.execute(new String[]{audioItem.uri});
                    } else {
                        // The url matches the last failed input, so the dialog opens with only the
                        // title and description instead of a new lookup.
                        showTrackInfo(audioItem, LookupResult.empty());
                    }
                } else {
                    pendingTrackItem = audioItem;
                    TrackInfoListener listener = new TrackInfoListener() {
                        public void onTrackInfo(TrackInfo result) {
                            showTrackInfo(audioItem, result);
                        }
                    };
                    if (audioItem.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                        trackInfoTask = assetInfoTask;
                        try {
                            String filename = audioItem.uri;
                            String folder = playlist.folder;
                            // Example: folder "audio" and uri "a.mp3" open the asset
                            // "audio/a.mp3"; a null or empty folder leaves the uri as it is.
                            if (folder != null && !"".equals(folder)) {
                                filename = folder + "/" + filename;
                            }
                            assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
                        } catch (IOException ie) {
                            ie.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    public void run() {
                                        AudioItem item = audioItem;
                                        removeDialog(3);
                                        trackInfoTitle = item.title;
                                        trackInfoArtist = "";
                                        trackInfoAlbum = "";
                                        trackInfoYear = "";
                                        trackInfoDescription = item.description;
                                        trackInfoShoutcast = "";
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    } else {
                        FileMetadataTask metadataTask = new FileMetadataTask(listener);
                        trackInfoTask = metadataTask;
                        metadataTask.execute(new String[]{audioItem.uri});
                    }
                }
            } else if (handler != null) {
                handler.post(new Runnable() {
                    public void run() {
                        removeDialog(3);
                        Toast.makeText(Audio204192.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }
}

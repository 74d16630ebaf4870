/*
 * An Android screen that lists an audio playlist, controls playback through a bound AudioService,
 * and manages downloads through a bound AudioCacheService. The playlist is built straight from
 * resource arrays, or, when those arrays need expanding, loaded and expanded by
 * Audio204203_PlaylistManager, whose results come back as broadcasts. onStart binds both services
 * and registers four broadcast receivers, and onStop saves state, unbinds and unregisters them, so
 * the service and receiver fields are normally non-null only between those two calls. Shuffle and
 * repeat modes are stored in shared preferences and pushed to both the local playlist and the
 * service's playlist. Setting a ringtone, notification or alarm sound goes through a
 * write-settings grant and then a storage grant, with two pending fields carrying the request
 * across the callbacks.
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
import android.graphics.Color;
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

import com.crystal.clear.sound.AudioService.PlaybackState;
import com.crystal.clear.sound.CacheItem.CacheStatus;
import com.crystal.clear.sound.Playlist.AdvanceReason;
import com.crystal.clear.sound.Playlist.ExpandMode;
import com.crystal.clear.sound.Playlist.PlaylistExpander;
import com.crystal.clear.sound.Playlist.ShuffleMode;
import com.crystal.clear.sound.Playlist.RepeatMode;

import java.io.File;
import java.io.IOException;

public class Audio204203 extends AndromoActivity 
	implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemLongClickListener {

	/**
	 * Sentinel meaning no colour was supplied; applyThemeColors then takes the accent from the
	 * toolbar theme instead of the argument.
	 */
	private static final int COLOR_NONE = -1;

	/**
	 * Dialog ids for showDialog; onCreateDialog builds each dialog once and onPrepareDialog
	 * refills it every time it is shown.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Values 1 to 3 also serve as the runtime-permission request codes in
	 * requestStoragePermission, so onRequestPermissionsResult can map a grant back to the kind of
	 * sound; 50 is the activity-result code of the write-settings screen.
	 */
	private static final int REQUEST_RINGTONE = 1;
	private static final int REQUEST_NOTIFICATION = 2;
	private static final int REQUEST_ALARM = 3;
	private static final int REQUEST_WRITE_SETTINGS = 50;

	/**
	 * Context menu group ids. Each menu entry's item id is the track index, so
	 * onContextItemSelected reads the action from the group and the track from the item id.
	 * onCreateItemContextMenu adds only the track info, ringtone, notification, alarm and share
	 * groups.
	 */
	private static final int RINGTONE_GROUP_ID = 1;
	private static final int NOTIFICATION_GROUP_ID = 2;
	private static final int ALARM_GROUP_ID = 3;
	private static final int SHARE_GROUP_ID = 4;
	private static final int TRACK_INFO_GROUP_ID = 6;
	private static final int ADD_TO_CACHE_GROUP_ID = 11;
	private static final int DOWNLOAD_GROUP_ID = 12;
	private static final int DELETE_FROM_CACHE_GROUP_ID = 13;
	private static final int GOTO_TRACK_GROUP_ID = 14;
	private static final int PLAY_TRACK_GROUP_ID = 15;
	private static final int PAUSE_TRACK_GROUP_ID = 16;
	private static final int STOP_TRACK_GROUP_ID = 17;
	private static final int RESET_TRACK_GROUP_ID = 18;
	private static final int REMOVE_FROM_CACHE_GROUP_ID = 19;

	/**
	 * File for the "PLAYLIST_MODE" and "REPEAT_MODE" keys. The list scroll position goes to
	 * getPreferences instead, a separate per-activity file.
	 */
	private static final String SHARED_PREFERENCES = "com.crystal.clear.sound.AudioActivity";

	/**
	 * Color.WHITE acts as an unset marker that onCreate replaces with ColorNames.getDefault; the
	 * colour's name fills the share text when no track label is available.
	 */
	int defaultAccentColor = Color.WHITE;

	private static boolean sAutoPlayEnabled = true;

	/**
	 * Mirror of the text shown in the title view, written by setTrackTitle and saved across
	 * recreation; comparing it with the no_track string decides whether a stop or a text change
	 * blanks the title.
	 */
	private String statusText;
	private View trackInfoView;

	/**
	 * Contents of the track info dialog, filled by showTrackInfo and read by onPrepareDialog; all
	 * of them are saved and restored so the dialog shows the same data after recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Item whose info is being fetched; non-null while the progress dialog is up, and saved in the
	 * bundle so a recreated activity repeats the lookup.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * Running lookup, cancelled when the progress dialog is cancelled or the activity is
	 * destroyed.
	 */
	TrackInfoTask trackInfoTask;

	/**
	 * Live-stream url whose last lookup ended with error -3 or -1; hasNewTrackHtml compares
	 * against it so that url is not looked up again.
	 */
	volatile String lastTrackInfoHtml;

	/**
	 * Chooses between the PlaylistManager load/expand path and building the playlist directly from
	 * resources.
	 */
	private boolean playlistExpandable;
	private boolean needsPlaylistRefresh;
	private boolean retainingConfig;

	protected RecyclerView playlistView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Refresh action item; null until the menu is built, and also when the menu has no refresh
	 * entry.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records a spinner start asked for before the menu existed; onCreateOptionsMenu honours it.
	 */
	private boolean refreshPending;
	/**
	 * Keeps the refresh entry in the options menu; onCreateOptionsMenu removes the entry when this
	 * is false.
	 */
	private boolean refreshActionNeeded;

	/**
	 * True while the track info dialog is open; OK and cancel clear it.
	 */
	boolean showingTrackInfo;

	private Playlist playlist;
	private CacheClient cacheClient;

	private ImageButton playButton;
	private ImageButton pauseButton;

	private SeekBar seekBar;
	private TextView timeTotalView;
	private TextView timeCurrentView;
	private TextView trackTitleView;

	/**
	 * Kind of sound (1 to 3) and track index of a request waiting on a permission dialog, the
	 * settings screen or the permission callback; -1 means none, and each path ends by setting
	 * both back to -1.
	 */
	private int pendingPermissionType = -1;
	private int pendingPermissionTrack = -1;

	/**
	 * Play mode read in onStart; with DOWNLOAD, onItemClick downloads an uncached track before
	 * playing it.
	 */
	private PlayerMode streamType = PlayerMode.STREAM;

	/**
	 * One toast reused by showToast, so a new message replaces the shown one instead of queueing
	 * behind it.
	 */
	private Toast toast = null;

	private int toolbarColor;
	/**
	 * Colour for active controls; 0xdfffffff holds only until applyThemeColors runs in onCreate.
	 */
	private int themeAccentColor = 0xdfffffff;
	/**
	 * Colour for inactive shuffle and repeat indicators, derived from the accent by
	 * applyThemeColors.
	 */
	private int themeTintColor = 0xdfffffff;

	/**
	 * serviceBound is set by the connection callback; serviceStartRequested is set as soon as
	 * bindService is called, so onStart does not bind twice before the connection arrives, and
	 * onStop unbinds when either is set.
	 */
	private boolean serviceBound = false;
	private boolean serviceStartRequested = false;

	private boolean showRingtoneItem = true;
	private boolean showNotificationItem = true;
	private boolean showAlarmItem = true;
	private boolean showShareItem = true;
	private boolean showShareAction = true;
	private CacheSyncTask cacheSyncTask;
	/**
	 * Static, so one helper is shared by every instance; isParentReachable asks it about the
	 * parent screen.
	 */
	private static AndromoActivity.NavigationHelper parentChecker = new AndromoActivity.NavigationHelper();

	/**
	 * Flips on each blink tick; the blink runnable shows the current-time view when it is set and
	 * hides it when it is not.
	 */
	private boolean blinkOn = false;

	/**
	 * Created with the activity on the main thread; task callbacks post dialog work to it.
	 */
	private final Handler handler = new Handler();

	private SetRingtoneReceiver setRingtoneReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;

	private int displayRotation = -1;

	private AudioCacheService audioCacheService;
	private boolean cacheServiceBound;

	private AudioService audioService;

	/**
	 * On connect, hands the local playlist to an idle service, or adopts the service's copy when
	 * it already holds the same list, so both sides share one index and state.
	 */
	private ServiceConnection playServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			// The binder must be a ServiceBinder whose serviceReference holds an AudioService;
			// anything else fails the casts.
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			serviceBound = true;

			updateSeekBar();

			// Binding to a paused service starts the time blink at once, matching what the Paused
			// broadcast would do.
			if (audioService.getPlaybackState() == PlaybackState.Paused) {
				if (blinkHandler != null) {
					blinkHandler.start();
				}
			}

			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();

				// An empty service gets this list without autoplay, so binding alone never starts
				// playback.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);

					audioService.playerType = 0;
					audioService.setAutoplay(false);
				} else {
					// A service holding a different list is left alone; isPlayingCurrentPlaylist
					// then stays false and the transport buttons act only on the local list.
					boolean isSame = playlist.isSamePlaylist(servicePlaylist);
					if (isSame) {
						// Replacing the field with the service's instance makes index changes made
						// by the service visible to the adapter.
						playlist = servicePlaylist;

						audioService.playerType = 0;
						audioService.setAutoplay(false);

						PlaylistAdapter playlistAdapter = (PlaylistAdapter) playlistView.getAdapter();
						if (playlistAdapter != null) {
							playlistAdapter.setPlaylist(servicePlaylist);
						}
					}
				}

				if (needsPlaylistRefresh) {
					playTrack(0);
					needsPlaylistRefresh = false;
				}
			}

			// Icons follow the stored preferences, which getShuffleMode and getRepeatMode read
			// first.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			// Loading the cache file is only requested here; AudioCacheServiceReceiver runs
			// syncCache again when the LOADED broadcast arrives, so rows get their cached state
			// even if this first sync runs too early.
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheServiceBound = true;

			audioCacheService.requestLoad("Audio204203_cache.dat");

			syncCache();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheServiceBound = false;
			cacheClient = null;
		}
	};

	/**
	 * Ticks while paused; the states that stop it also force the time view visible, because a tick
	 * may have left it hidden.
	 */
	private BlinkHandler blinkHandler = new BlinkHandler(new Runnable() {
		@Override
		public void run() {
			if (timeCurrentView != null) {
				if (blinkOn) {
					timeCurrentView.setVisibility(View.VISIBLE);
				} else {
					timeCurrentView.setVisibility(View.INVISIBLE);
				}

				blinkOn = !blinkOn;
			}
		}
	});

	/**
	 * Refreshes the seek bar and time once a second and reschedules itself only while the service
	 * plays; pausing, or onStop clearing seekBar, ends the chain. A position of -1 shows 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();

					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Back from the system write-settings screen: if access was granted, the saved request
		// moves on to the storage step; otherwise it is dropped.
		if (requestCode == REQUEST_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if ((pendingPermissionType != -1) && (pendingPermissionTrack != -1)) {
					requestStoragePermission(pendingPermissionType, pendingPermissionTrack);
				}
			} else {
				pendingPermissionType = -1;
				pendingPermissionTrack = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();

			// Start goes through startService with the play action, not only the binding, and
			// passes the list's current index, or 0 without a list.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 0;

					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.crystal.clear.sound.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.crystal.clear.sound.extra.PLAYER_TYPE", 0);

					startService(intent);

					getEventName();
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
				// When the service plays this list, the service moves to the previous track;
				// otherwise only the local cursor moves and the rows are redrawn to show it.
				if (isPlayingCurrentPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				} else {
					if (playlist != null) {
						playlist.previous();

						RecyclerView.Adapter adapter = playlistView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				// Same split as previous: the service advances when it plays this list, else the
				// local list advances with reason MANUAL.
				if (isPlayingCurrentPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				} else {
					if (playlist != null) {
						playlist.advance(AdvanceReason.MANUAL);

						RecyclerView.Adapter adapter = playlistView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				ShuffleMode playlistMode = getShuffleMode();
				// Any mode other than SEQUENTIAL toggles back to SEQUENTIAL.
				if (playlistMode == ShuffleMode.SEQUENTIAL) {
					setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				RepeatMode repeatMode = getRepeatMode();

				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
				// step.
				switch (repeatMode) {
					case OFF:
						setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;

					case ONE_TRACK:
						setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;

					case ALL_TRACKS:
						setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// A recognised group returns true after its case; an unknown group breaks out of the
		// labelled block, and an item id of -1 skips it, both ending in the superclass handler.
		itemHandled: {
			if (item.getItemId() != -1) {

				int trackIndex = item.getItemId();

				switch (item.getGroupId()) {
					case RINGTONE_GROUP_ID:
						if (showRingtoneItem) {
							// Setting a sound takes two grants in order, write access to system
							// settings first and then storage; without the first, the user is
							// asked to open the settings screen and onActivityResult resumes the
							// chain.
							if (canWriteSettings()) {
								requestStoragePermission(REQUEST_RINGTONE, trackIndex);
							} else {
								requestWriteSettingsPermission(REQUEST_RINGTONE, trackIndex);
							}
						}
						break;
	
					case NOTIFICATION_GROUP_ID:
						if (showNotificationItem) {
							if (canWriteSettings()) {
								requestStoragePermission(REQUEST_NOTIFICATION, trackIndex);
							} else {
								requestWriteSettingsPermission(REQUEST_NOTIFICATION, trackIndex);
							}
						}
						break;
	
					case ALARM_GROUP_ID:
						if (showAlarmItem) {
							if (canWriteSettings()) {
								requestStoragePermission(REQUEST_ALARM, trackIndex);
							} else {
								requestWriteSettingsPermission(REQUEST_ALARM, trackIndex);
							}
						}
						break;
	
					case SHARE_GROUP_ID:
						Intent intent = null;

						// Shares the row's label as plain text; a missing item or playlist only
						// shows a toast and starts nothing.
						if (showShareItem) {
							if (playlist != null) {
								AudioItem audioItem = playlist.getItem(trackIndex);
								if (audioItem != null) {

									String listeningTo =	formatTrackLabel(audioItem);

									// Fallback text naming the default accent colour, used when
									// the label comes back empty.
									if (listeningTo.length() == 0) {
										listeningTo = getString(R.string.listening_to, ColorNames.getName(this, defaultAccentColor));
									}

									intent = new Intent(Intent.ACTION_SEND);
									intent.setType("text/plain");
									intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
								} else {
									Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
									toast.show();
								}
							} else {
								Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
								toast.show();
							}
						}

						if (intent != null) {
							startActivity(intent);
						}
						break;
	
					case GOTO_TRACK_GROUP_ID:
						playTrack(trackIndex);

						getEventName();
						getActivityTitleForAnalytics();
						break;

					// Behaves exactly like the go-to-track group.
					case PLAY_TRACK_GROUP_ID:
						playTrack(trackIndex);

						getEventName();
						getActivityTitleForAnalytics();
						break;

					case TRACK_INFO_GROUP_ID:
						// Only records the item and opens the progress dialog; onPrepareDialog
						// starts the actual lookup.
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(trackIndex);
							if (audioItem != null) {
								audioItem.type.isLiveStream();
								pendingTrackInfoItem = audioItem;
								showDialog(DIALOG_GETTING_TRACK_INFO);
							}
						}
						break;
	
					case ADD_TO_CACHE_GROUP_ID:
						if (playlist != null) {
							AudioItem playlistItem = playlist.getItem(trackIndex);
							if (playlistItem != null) {
								// Live streams and non-downloadable items are ignored. A bound
								// cache service is called directly; otherwise the request goes out
								// as a DOWNLOAD intent. The third download argument mirrors the
								// AUTOPLAY extra of the intent path.
								if (playlistItem.isDownloadable()) {
									if (!playlistItem.type.isLiveStream()) {
										if (audioCacheService != null) {
											audioCacheService.download(playlistItem.uri, false, true);
										} else {
											Intent intent1 = new Intent("com.crystal.clear.sound.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

											intent1.putExtra("com.crystal.clear.sound.extra.FROM_URI", playlistItem.uri);
											intent1.putExtra("com.crystal.clear.sound.extra.AUTOPLAY", true);

											startService(intent1);
										}

										getEventName();
										getActivityTitleForAnalytics();
									}
								}
							}
						}
						break;
	
					// Same as adding to the cache, but with autoplay off in both paths.
					case DOWNLOAD_GROUP_ID:
						if (playlist != null) {
							AudioItem playlistItem = playlist.getItem(trackIndex);
							if (playlistItem != null) {
								if (playlistItem.isDownloadable()) {
									if (!playlistItem.type.isLiveStream()) {
										if (audioCacheService != null) {
											audioCacheService.download(playlistItem.uri, false, false);
										} else {
											Intent intent1 = new Intent("com.crystal.clear.sound.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

											intent1.putExtra("com.crystal.clear.sound.extra.FROM_URI", playlistItem.uri);
											intent1.putExtra("com.crystal.clear.sound.extra.AUTOPLAY", false);

											startService(intent1);
										}
									}
								}
							}
						}
						break;
	
					case DELETE_FROM_CACHE_GROUP_ID:
						// Cancels the item's download; unlike the other cache actions it has no
						// intent fallback, so it does nothing while the cache service is unbound.
						if (playlist != null && audioCacheService != null) {
							AudioItem playlistItem = playlist.getItem(trackIndex);
							if (playlistItem != null) {
								audioCacheService.cancelDownload(playlistItem.uri);
							}
						}
						break;
	
					case PAUSE_TRACK_GROUP_ID:
						if (audioService != null && playlist != null) {
							boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
							// Pause and stop act only on the row that is the current track of the
							// list the service is playing.
							if (isSame && playlist.isCurrentIndex(trackIndex)) {
								audioService.playerType = 0;
								audioService.setAutoplay(false);
								startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
							}
						}
						break;

					case STOP_TRACK_GROUP_ID:
						if (audioService != null && playlist != null) {
							boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
							if (isSame && playlist.isCurrentIndex(trackIndex)) {
								audioService.playerType = 0;
								audioService.setAutoplay(false);
								startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
							}
						}
						break;

					case RESET_TRACK_GROUP_ID:
						if (audioService != null && playlist != null) {
							boolean progressReset = false;
							boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
							// For the row now playing, the player seeks to 0 and the stored
							// progress is cleared; for any other row only the stored progress is
							// cleared, which needs the cache service. The list is redrawn only
							// when something was reset.
							if (isSame && playlist.isCurrentIndex(trackIndex)) {

								audioService.playerType = 0;
								audioService.setAutoplay(false);
								audioService.seekTo(0);
								progressReset = true;

								if (audioCacheService != null) {
									audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
								}
							} else if (audioCacheService != null) {
								audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
								progressReset = true;
							}
	
							if (progressReset) {
								RecyclerView.Adapter adapter = playlistView.getAdapter();
								if (adapter != null) {
									adapter.notifyDataSetChanged();
								}
							}
						}
						break;

					case REMOVE_FROM_CACHE_GROUP_ID:
						if (playlist != null) {
							AudioItem playlistItem = playlist.getItem(trackIndex);
							if (playlistItem != null) {

								// Deletes the cached copy, by direct call when bound or by a
								// DELETE intent otherwise.
								if (audioCacheService != null) {
									audioCacheService.deleteItem(playlistItem.uri);
								} else {
									Intent intent1 = new Intent("com.crystal.clear.sound.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
									intent1.putExtra("com.crystal.clear.sound.extra.FROM_URI", playlistItem.uri);

									startService(intent1);
								}
							}
						}
						break;
							
					default:
						break itemHandled;
				}
				
				return true;
			}
		}

		return super.onContextItemSelected(item);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Order matters: the controls are inflated and wired before state is restored, and the
		// playlist is built or requested only after the saved refresh flags are read.
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio204203_activity_title);

		ViewStub controlIncludeStub = (ViewStub) findViewById(R.id.music_controls);
		if (controlIncludeStub != null) {
			// Swaps the stub for music_controls; NO_ID lets the inflated view keep the id from its
			// own layout.
			controlIncludeStub.setLayoutResource(R.layout.music_controls);
			controlIncludeStub.setInflatedId(android.view.View.NO_ID);
			View inflatedView = controlIncludeStub.inflate();

			if (inflatedView == null) {
				controlIncludeStub.setVisibility(View.GONE);
			}
		}

		// playButton and pauseButton are looked up lazily, the same pattern updatePlayPauseButtons
		// uses.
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

		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}

		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		playlistView = (RecyclerView) findViewById(R.id.recycler);

		playlistView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		playlistView.setLayoutManager(layoutManager);

		// Replaces the WHITE marker with the real default only once.
		if (defaultAccentColor == Color.WHITE) {
			defaultAccentColor = ColorNames.getDefault(this);
		}

		boolean needsTrackInfo = false;

		if (savedInstanceState != null) {

			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastTrackInfoHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// A pending lookup or an open info dialog both count as needing track info, which
			// makes the playlist reload below use a maximum age of 0 instead of a day.
			needsTrackInfo = pendingTrackInfoItem != null || showingTrackInfo;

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

			refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshActionNeeded = savedInstanceState.getBoolean("NeedRefreshAction");

			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		needsPlaylistRefresh = false;

		// A PlaylistManager already loading or expanding is left to finish; otherwise the playlist
		// source is chosen here.
		if (!Audio204203_PlaylistManager.isLoadingOrExpanding(this)) {

			playlistExpandable = Playlist.isExpandable(this, R.array.Audio204203_track_types, R.array.Audio204203_track_files);

			// Expandable lists are loaded from the saved file in the background; the answer
			// arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which triggers expansion.
			if (playlistExpandable) {
				refreshActionNeeded = true;
				long maxAge = (showingTrackInfo || needsTrackInfo) ? 0 : DateUtils.DAY_IN_MILLIS;
				loadPlaylistWithAge(maxAge);
			} else {
				// A list that needs no expansion is built synchronously from the four resource
				// arrays and shown right away.
				PlaylistExpander expander = new PlaylistExpander(this);
				expander.id = "Audio204203/playlist_679890_584538_204203";
				expander = expander.withResources(this, R.array.Audio204203_track_files, R.array.Audio204203_track_titles,
						R.array.Audio204203_track_descriptions, R.array.Audio204203_track_types);
				expander.expandMode = ExpandMode.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.ownerClass = getClass().getName();

				playlist = expander.build();

				setupAdapter();
			}

		} else {
			// On a fresh start the flags are computed again, because there is no bundle to restore
			// them from; with a saved bundle the restored values stand.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio204203_track_types, R.array.Audio204203_track_files);
				refreshActionNeeded = playlistExpandable;
			}

			// Shows the spinner while an expansion started earlier is still running; the EXPANDED
			// or ERROR broadcast stops it.
			if (Audio204203_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Hardware volume keys adjust the music stream while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.load(this, contentAdLayout);

		WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// COLOR_NONE makes the controls take colours from the toolbar theme until
		// onToolbarSwatchReady supplies a swatch.
		applyThemeColors(COLOR_NONE);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			// The inflated view is kept in trackInfoView so onPrepareDialog can fill its fields on
			// each show.
			case DIALOG_TRACK_INFO:	{
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView =
					inflater.inflate(R.layout.audio_track_info, null);

				Dialog dialog = new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(R.string.audio_context_menu_track_info)
					.setView(trackInfoView)

					.setPositiveButton(android.R.string.ok, new android.content.DialogInterface.OnClickListener() {
	
						@Override
						public void onClick(DialogInterface dialog, int which) {
							showingTrackInfo = false;
						};
	
					})
					.setOnCancelListener(new android.content.DialogInterface.OnCancelListener() {
	
						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						};
	
					})
					.create();

				return dialog;
			}

			case DIALOG_GETTING_TRACK_INFO: {
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				// Cancelling the progress dialog cancels the lookup, forgets the item, and removes
				// the dialog so it is rebuilt the next time.
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;

							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				return dialog;
			}
		}

		return super.onCreateDialog(id);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// The share entry is pinned to the action bar with its icon, or removed when the share
		// action is turned off.
		if (showShareAction) {
			MenuItem menuItem = menu.findItem(R.id.share);
			if (menuItem != null) {
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (menuItem != null) {
					menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					menuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		
		// A refresh requested before the menu existed starts its spinner here, now that the menu
		// item exists.
		if (refreshActionNeeded) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshPending) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// A lookup still running would call back into a destroyed activity, so it is cancelled
		// here.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;

		audioService = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
			case R.id.share:
				// With a prepared player, the text is the now-playing title plus the current
				// item's uri when it has a link, e.g. "Listening to X" followed by a space and the
				// uri. Otherwise the local current item is labelled by formatTrackLabel.
				String listeningTo = "";

				if (audioService != null && audioService.isPrepared()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0
							&& !title.equals(getString(R.string.no_track))) {
						listeningTo = getString(R.string.listening_to, title);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null) {
						if (currentItem.hasLink()) {
							if (listeningTo.length() > 0) {
								listeningTo += " ";
							}
							listeningTo += currentItem.uri;
						}
					}
				} else {
					if (playlist != null && playlist.getCurrentIndex() != -1) {
						AudioItem audioItem = playlist.getCurrentItem();
						listeningTo = formatTrackLabel(audioItem);
					}
				}

				if (listeningTo.length() == 0) {
					listeningTo = getString(R.string.listening_to, ColorNames.getName(this, defaultAccentColor));
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
				startActivity(intent);

				handled = true;
				break;

			case R.id.stop: {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;
			}

			// Saves the scroll position first, then re-expands the playlist from resources and
			// starts the spinner.
			case R.id.refresh:
				savePlaylistState();
				expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;

			// The menu shuffle entries show no toast and leave handled false, so the superclass
			// also sees the item.
			case R.id.shuffle_mode_on:
				setShuffleMode(ShuffleMode.SHUFFLE, null);
				break;

			case R.id.shuffle_mode_off:
				setShuffleMode(ShuffleMode.SEQUENTIAL, null);
				break;

			// The repeat entries count as handled only when a playlist exists.
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(RepeatMode.OFF, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;

			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}
		}

		if (!handled) {
			handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}
	
	@Override
	protected void onPause() {
		super.onPause();

		// Saving on pause keeps the scroll position and playback state in preferences even if the
		// process is stopped afterwards.
		savePlaylistState();
		retainingConfig = false;
	}

	@Override
	protected void onPrepareDialog(int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {

			// Fills the track info dialog. Artist, album, year, stream data and description each
			// show their heading, divider and text only when non-empty, and hide all three
			// otherwise; an empty title falls back to track_has_no_title.
			case DIALOG_TRACK_INFO:  {
				if (showingTrackInfo) {
					if (trackInfoView != null) {
						final TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
						if (titleText != null) {
							if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
								titleText.setText(trackInfoTitle);
							} else {
								titleText.setText(getString(R.string.track_has_no_title));
							}
						}

						View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
						View artistLineView = trackInfoView.findViewById(R.id.artist_line);

						TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
						if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
							if (artistHeadingView != null) {
								artistHeadingView.setVisibility(View.VISIBLE);
							}
							if (artistLineView != null) {
								artistLineView.setVisibility(View.VISIBLE);
							}
							if (artistText != null) {
								artistText.setText(trackInfoArtist);
								artistText.setVisibility(View.VISIBLE);
							}
						} else {
							if (artistHeadingView != null) {
								artistHeadingView.setVisibility(View.GONE);
							}
							if (artistLineView != null) {
								artistLineView.setVisibility(View.GONE);
							}
							if (artistText != null) {
								artistText.setVisibility(View.GONE);
							}
						}

						View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
						View albumLineView = trackInfoView.findViewById(R.id.album_line);

						TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
						if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
							if (albumHeadingView != null) {
								albumHeadingView.setVisibility(View.VISIBLE);
							}
							if (albumLineView != null) {
								albumLineView.setVisibility(View.VISIBLE);
							}
							if (albumText != null) {
								albumText.setText(trackInfoAlbum);
								albumText.setVisibility(View.VISIBLE);
							}
						} else {
							if (albumHeadingView != null) {
								albumHeadingView.setVisibility(View.GONE);
							}
							if (albumLineView != null) {
								albumLineView.setVisibility(View.GONE);
							}
							if (albumText != null) {
								albumText.setVisibility(View.GONE);
							}
						}

						View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
						View yearLineView = trackInfoView.findViewById(R.id.year_line);

						TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
						if (trackInfoYear != null && trackInfoYear.length() > 0) {
							if (yearHeadingView != null) {
								yearHeadingView.setVisibility(View.VISIBLE);
							}
							if (yearLineView != null) {
								yearLineView.setVisibility(View.VISIBLE);
							}
							if (yearText != null) {
								yearText.setText(trackInfoYear);
								yearText.setVisibility(View.VISIBLE);
							}
						} else {
							if (yearHeadingView != null) {
								yearHeadingView.setVisibility(View.GONE);
							}
							if (yearLineView != null) {
								yearLineView.setVisibility(View.GONE);
							}
							if (yearText != null) {
								yearText.setVisibility(View.GONE);
							}
						}

						View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
						View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);

						TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
						if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
							if (shoutcastHeadingView != null) {
								shoutcastHeadingView.setVisibility(View.VISIBLE);
							}
							if (shoutcastLineView != null) {
								shoutcastLineView.setVisibility(View.VISIBLE);
							}
							if (shoutcastText != null) {
								shoutcastText.setText(trackInfoShoutcast);
								shoutcastText.setVisibility(View.VISIBLE);
							}
						} else {
							if (shoutcastHeadingView != null) {
								shoutcastHeadingView.setVisibility(View.GONE);
							}
							if (shoutcastLineView != null) {
								shoutcastLineView.setVisibility(View.GONE);
							}
							if (shoutcastText != null) {
								shoutcastText.setVisibility(View.GONE);
							}
						}

						View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
						View descriptionLineView = trackInfoView.findViewById(R.id.description_line);

						TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
						if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
							if (descriptionHeadingView != null) {
								descriptionHeadingView.setVisibility(View.VISIBLE);
							}
							if (descriptionLineView != null) {
								descriptionLineView.setVisibility(View.VISIBLE);
							}
							if (descriptionText != null) {
								descriptionText.setText(trackInfoDescription);
								descriptionText.setVisibility(View.VISIBLE);

								final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
								if (scrollView != null) {
									// Posting the scroll lets it run after the dialog is laid out;
									// scrolling earlier would have no content height to scroll
									// within.
									scrollView.post(new Runnable() {
										@Override
										public void run() {
											scrollView.scrollTo(0, trackInfoScrollY);
										}
									});
								}
							}
						} else {
							if (descriptionHeadingView != null) {
								descriptionHeadingView.setVisibility(View.GONE);
							}
							if (descriptionLineView != null) {
								descriptionLineView.setVisibility(View.GONE);
							}
							if (descriptionText != null) {
								descriptionText.setVisibility(View.GONE);
							}
						}
					}
				}

				break;
			}

			// Starts the lookup for pendingTrackInfoItem. Live streams go to MetadataTask, assets
			// to AssetInfoTask, other files to FileMetadataTask; each task reports back through a
			// showTrackInfo overload.
			case DIALOG_GETTING_TRACK_INFO: {
				final AudioItem audioItem = pendingTrackInfoItem;
				if (audioItem != null) {
					final boolean isLiveStream = audioItem.type.isLiveStream();

					if (isLiveStream) {
						// A live-stream url whose last lookup failed with -3 or -1 is not queried
						// again; the dialog shows only the item's own data.
						if (hasNewTrackHtml(audioItem.uri)) {
							pendingTrackInfoItem = audioItem;

							final MetadataTask.LookupListener taskCompletedCallback =
									new MetadataTask.LookupListener() {
										@Override
										public void onLookupResult(LookupResult result) {
											showTrackInfo(audioItem, result);
										}

										@Override
										public void onLookupError(String input, int errorCode) {
											// Only codes -3 and -1 keep the input, so the same url is
											// not looked up again. Other codes are ignored.
											switch (errorCode) {
												case -3:
												case -1:
													lastTrackInfoHtml = input;
													break;
												default:
													break;
											}
										}
									};

							MetadataTask metadataTask = new MetadataTask(taskCompletedCallback);
							trackInfoTask = metadataTask;
							metadataTask.execute(new String[]{audioItem.uri});
						} else {
							showTrackInfo(audioItem, LookupResult.empty());
						}
					} else {
						pendingTrackInfoItem = audioItem;

						final TrackInfoListener taskCompletedCallback =
								new TrackInfoListener() {
									@Override
									public void onTrackInfo(TrackInfo result) {
										showTrackInfo(audioItem, result);
									}
								};

						if (audioItem.isAsset()) {
							AssetInfoTask assetInfoTask = new AssetInfoTask(taskCompletedCallback);
							trackInfoTask = assetInfoTask;
							try {
								String fileUri = audioItem.uri;
								// Asset paths are prefixed with the playlist folder when it is
								// set, e.g. folder "audio" and uri "a.mp3" open "audio/a.mp3".
								String folder = playlist.folder;
								if (folder != null && !"".equals(folder)) {
									fileUri = folder + "/" + fileUri;
								}

								AssetFileDescriptor afd = getAssets().openFd(fileUri);
								assetInfoTask.execute(new AssetFileDescriptor[] { afd });
							} catch (IOException e) {
								e.printStackTrace();
								trackInfoTask = null;
								pendingTrackInfoItem = null;

								// Posted through the handler so the dialog is removed after this
								// prepare call has returned.
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											removeDialog(DIALOG_GETTING_TRACK_INFO);
											showTrackInfo(audioItem, LookupResult.empty());
										}
									});
								}
							}
						} else {
							FileMetadataTask metadataTask = new FileMetadataTask(taskCompletedCallback);
							trackInfoTask = metadataTask;
							metadataTask.execute(new String[]{audioItem.uri});
						}
					}
				} else {
					// No item to look up, for example after recreation without a pending item, so
					// the dialog is closed with a toast.
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(DIALOG_GETTING_TRACK_INFO);
								Toast.makeText(Audio204203.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
							}
						});
					}
				}

				break;
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu shuffleMenu = shuffleItem.getSubMenu();
			if (shuffleMenu != null) {
				// Checks the submenu entry matching the stored mode, so the radio group shows the
				// current choice.
				int checkedShuffleId = getShuffleMode() == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem checkedShuffleItem = shuffleMenu.findItem(checkedShuffleId);
				if (checkedShuffleItem != null) {
					checkedShuffleItem.setChecked(true);
				}
			}
		}

		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu repeatMenu = repeatItem.getSubMenu();
			if (repeatMenu != null) {
				int checkedRepeatId = 0;
				RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
					case OFF:
						checkedRepeatId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						checkedRepeatId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						checkedRepeatId = R.id.repeat_mode_all;
						break;
					default:
						checkedRepeatId = R.id.repeat_mode_off;
						break;
				}
				MenuItem checkedRepeatItem = repeatMenu.findItem(checkedRepeatId);
				if (checkedRepeatItem != null) {
					checkedRepeatItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case REQUEST_RINGTONE: {
				// The request code is the kind of sound, so each grant calls setRingtone with the
				// matching RingtoneManager type and the saved track; a denial does nothing.
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}

			case REQUEST_NOTIFICATION: {
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}

			case REQUEST_ALARM: {
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
				}
				break;
			}

			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}

		// Every outcome, granted or not, clears the pending request.
		pendingPermissionType = -1;
		pendingPermissionTrack = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// On return to a stopped screen, an expandable list is refreshed from the manager's last
		// status: EXPANDED expands again, SAVED reloads the saved file with a one-day age.
		if (playlistExpandable) {
			AdHelper.refresh();

			PlaylistStatus playlistStatus = Audio204203_PlaylistManager.readStatus(this);
			if (playlistStatus	== PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				loadPlaylistWithAge(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the activity is being recreated for a configuration change; onPause clears
		// the mark.
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// The pending item is saved only when a lookup is running, which is how onCreate knows to
		// repeat it.
		AudioItem savePendingTrackInfoItem = pendingTrackInfoItem;
		if (savePendingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", savePendingTrackInfoItem);
		}

		outState.putString("LastBad7Html", lastTrackInfoHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The scroll offset is read from the live dialog only while it is open; otherwise the
		// saved value stays as last set.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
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

		outState.putBoolean("StartProgressWhenActionReady", refreshPending);
		outState.putBoolean("NeedRefreshAction", refreshActionNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// The play mode is read again on every start, so changes made elsewhere apply on return.
		streamType = PodcastPreferences.getDefaultPlayMode(this);

		// Binding with BIND_AUTO_CREATE creates the player service if needed; the connection
		// callback arrives later, so serviceStartRequested prevents a second bind meanwhile.
		if (!serviceBound && !serviceStartRequested) {
			serviceStartRequested = true;
			Intent serviceIntent = new Intent("com.crystal.clear.sound.audio.action.START", null, this, AudioService.class);
			serviceIntent.putExtra("com.crystal.clear.sound.extra.PLAYER_TYPE", 0);

			bindService(serviceIntent, playServiceConnection, Context.BIND_AUTO_CREATE);
		}

		if (!cacheServiceBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered once and nulled by onStop, so register and unregister calls
		// stay paired.
		if (audioCacheServiceReceiver == null) {
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			registerCacheReceiver(audioCacheServiceReceiver);
		}

		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.crystal.clear.sound.broadcast.STATE_CHANGED");
			filter.addAction("com.crystal.clear.sound.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.crystal.clear.sound.broadcast.POSITION_CHANGED");
			filter.addAction("com.crystal.clear.sound.broadcast.TRACK_CHANGED");
			filter.addAction("com.crystal.clear.sound.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.crystal.clear.sound.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.crystal.clear.sound.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.crystal.clear.sound.Audio204203.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.crystal.clear.sound.Audio204203.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.crystal.clear.sound.Audio204203.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.crystal.clear.sound.Audio204203.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.crystal.clear.sound.Audio204203.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Runs now in case the service is already bound; the connection callback calls it again
		// once binding completes.
		updateSeekBar();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// The expandable list is saved unless the manager is already saving or expanding, which
		// would write the same file.
		if (playlistExpandable && !Audio204203_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinding lets the player service keep running only because playback was started with
		// startService.
		if (serviceBound || serviceStartRequested) {
			unbindService(playServiceConnection);
			serviceBound = false;
			serviceStartRequested = false;
		}

		if (cacheServiceBound) {
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
			audioCacheService = null;
		}

		if (audioCacheServiceReceiver != null) {
			unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}

		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
	
		if (setRingtoneReceiver != null) {
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Clearing the cached views makes the next updateSeekBar look them up again and re-set the
		// title from the service.
		trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	/**
	 * swatchColor is the toolbar colour and COLOR_NONE (-1) means none was found. As an int, opaque white
	 * 0xFFFFFFFF is also -1, so an opaque white swatch is treated as no colour. It then leaves the
	 * controls background unchanged and makes applyThemeColors fall back to the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int rgba) {
		// A real swatch recolours the controls background; in every case applyThemeColors then
		// recolours the controls.
		if (swatchColor != COLOR_NONE) {
			this.toolbarColor = swatchColor;

			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColors(rgba);
	}

	@Override
	protected void onUserLeaveHint() {
		// Deliberately does not call super.
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio204203_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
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
		return Audio204203.parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if (!"com.crystal.clear.sound.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.crystal.clear.sound.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Reacts to PlaylistManager results: a loaded or expanded list replaces the local one, gets
	 * the stored modes, is synced with the service and rebound to the adapter; a failed load
	 * triggers expansion, and an expansion error stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if ("com.crystal.clear.sound.Audio204203.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean updateService = true;
				// Parses as service null OR (service has a list AND it is a different list); in
				// either case the service is not given the new list directly below.
				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
					updateService = false;
				}

				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode playlistMode = getShuffleMode();

				Playlist newPlaylist = Audio204203_PlaylistManager.getCurrentPlaylist();

				if (newPlaylist != null) {

					playlist = newPlaylist;
					// The manager's list carries no user choice, so the stored repeat and shuffle
					// modes are applied before anyone reads it.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = playlistMode;

					syncServicePlaylist(playlist);

					setupAdapter();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					// Writes the freshly loaded list back through the manager.
					savePlaylist();

					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 0;
					}
					updateSeekBar();

					if (audioService != null) {
						boolean isPlaying = isPlayingCurrentPlaylist();
						PlaybackState playbackState = audioService.getPlaybackState();

						// Restores the paused blink for a list the service already holds in paused
						// state.
						if (isPlaying && playbackState == PlaybackState.Paused) {
							if (blinkHandler != null) {
								blinkHandler.start();
							}
						}
					}

				}

			} else if ("com.crystal.clear.sound.Audio204203.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved list, so it is rebuilt from resources; the result arrives as
				// PLAYLIST_EXPANDED.
				expandPlaylist();
			} else if ("com.crystal.clear.sound.Audio204203.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean updateService = true;
				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
					updateService = false;
				}

				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode playlistMode = getShuffleMode();

				Playlist newPlaylist = Audio204203_PlaylistManager.getCurrentPlaylist();

				// Unlike the loaded case, nothing is saved here, since expandPlaylist asked the
				// manager to save after expanding.
				if (newPlaylist != null) {

					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = playlistMode;

					syncServicePlaylist(playlist);

					setupAdapter();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 0;
					}

				}

				stopRefreshAnimation();
			} else if (!"com.crystal.clear.sound.Audio204203.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.crystal.clear.sound.Audio204203.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status extra must be a PlaylistStatus name, as valueOf throws otherwise;
				// only ERROR_EXPANDING has an effect, stopping the spinner. PLAYLIST_SAVED is
				// received but ignored.
				String status = intent.getStringExtra("com.crystal.clear.sound.PlaylistManager.extra.STATUS");
				if (status != null) {
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;

						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Brings the rows' cache records in line with the player and the disk.
	 */
	private void syncCache() {
		// Each call starts a new task; onStop cancels the one held in the field.
		cacheSyncTask = new CacheSyncTask();
		cacheSyncTask.activity = this;
		cacheSyncTask.execute();
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		/**
		 * A download asked to play once it is in the cache plays its track; a loaded cache is
		 * synced again; any change redraws the list.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			if ("com.crystal.clear.sound.AudioCache.broadcast.LOADED".equals(intent.getAction())) {
				syncCache();
			}
			// getAutoplayIndex gives the row to play for this broadcast, or -1 for none.
			int position = getAutoplayIndex(intent, playlist);
			if (position != -1) {
				playTrack(position);
			}

			RecyclerView.Adapter adapter = playlistView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			// Every broadcast is ignored unless the service holds this activity's playlist, so
			// another screen's playback never drives these controls.
			if (isPlayingCurrentPlaylist()) {
				if ("com.crystal.clear.sound.broadcast.STATE_CHANGED".equals(action)) {
					String serviceState = intent.getStringExtra("com.crystal.clear.sound.extra.STATE");
					PlaybackState playbackState = PlaybackState.valueOf(serviceState);

					switch (playbackState) {
						// Stopped zeroes the seek bar, shows play, ends the blink with the time
						// visible, and blanks the title unless it already reads no_track.
						case Stopped:
							resetSeekBar();

							updatePlayPauseButtons(false);

							if (blinkHandler != null && timeCurrentView != null) {
								blinkHandler.stop();

								timeCurrentView.setVisibility(View.VISIBLE);
							}

							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}
							break;

						// Preparing shows the service's title and the pause button and zeroes the
						// progress before any position is known.
						case Preparing:
							if (audioService != null) {
								setTrackTitle(audioService.getNowPlayingText());
							}
							updatePlayPauseButtons(true);
							if (blinkHandler != null && timeCurrentView != null) {
								blinkHandler.stop();

								timeCurrentView.setVisibility(View.VISIBLE);
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");
							break;

						// Playing goes through updateSeekBar, which sets the maximum and restarts
						// the once-a-second progress loop.
						case Playing: {
							updateSeekBar();
							updatePlayPauseButtons(true);
							if (blinkHandler != null && timeCurrentView != null) {
								blinkHandler.stop();

								timeCurrentView.setVisibility(View.VISIBLE);
							}
							break;
						}

						// Paused shows play and starts the blink; the seek bar keeps its last
						// position.
						case Paused:
							updatePlayPauseButtons(false);
							if (blinkHandler != null) {
								blinkHandler.start();
							}
							break;
					}

					RecyclerView.Adapter adapter = playlistView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.crystal.clear.sound.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						int seekPosition = intent.getIntExtra("com.crystal.clear.sound.extra.SEEK_POSITION", 0);
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormatter.format(seekPosition));
					}
				} else if ("com.crystal.clear.sound.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					// Empty text shows no_track; text arriving while stopped is blanked unless the
					// title already reads no_track.
					String text = intent.getStringExtra("com.crystal.clear.sound.extra.NOW_PLAYING_TEXT");

					if (text != null && text.length() != 0) {
						if (audioService != null && audioService.getPlaybackState() == PlaybackState.Stopped) {
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								text = "";
							}
						}
					} else {
						text = getString(R.string.no_track);
					}

					setTrackTitle(text);
				} else if (!"com.crystal.clear.sound.broadcast.TRACK_CHANGED".equals(action)
						&& "com.crystal.clear.sound.broadcast.ERROR".equals(action)) {
					String errorMessage = intent.getStringExtra("com.crystal.clear.sound.extra.ERROR_MESSAGE");
					if (errorMessage != null) {
						setTrackTitle(errorMessage);
					}
				}
			}
		}
	}

	@Override
	public void onItemClick(int position) {
		if (position >= 0) {
			// With the DOWNLOAD play mode, a track the cache does not hold yet is downloaded
			// first and plays once it has arrived.
			AudioItem item = playlist != null ? playlist.getItem(position) : null;
			if (streamType == PlayerMode.DOWNLOAD && item != null && item.isDownloadable()
					&& audioCacheService != null && !isFileCached(item.uri)) {
				audioCacheService.download(item.uri, false, true);
			} else {
				playTrack(position);
			}

			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Runs off the main thread and reads the activity's fields directly; doInBackground returns a
	 * Boolean telling onPostExecute whether any cache record changed and the list must be redrawn.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio204203 activity;

		@Override
		protected final void onCancelled() {

		}

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean updated = false;

			// Needs both a playlist and a bound cache service; without them nothing changes and
			// false is returned.
			if (activity.playlist != null && activity.audioCacheService != null) {
				boolean storageAvailable = ConnectivityUtils.isStorageAvailable();
				boolean autoDownloadEnabled = ConnectivityUtils.isAutoDownloadEnabled();

				if (activity.audioService != null) {

					boolean isPlayingSameList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// Rows are compared with the service's current item only when the service
					// plays this list; otherwise an empty item is used and isPlayingSameList is
					// false.
					AudioItem currentItem = isPlayingSameList ? activity.audioService.getCurrentItem() : AudioItem.empty();

					final int listSize = activity.playlist.size();
					for (int index = 0; index < listSize; index++) {
						if (isCancelled()) {
							break;
						}

						AudioItem audioItem = activity.playlist.getItem(index);
						if (audioItem != null) {
							String contentUri = audioItem.uri;
							boolean isCurrentTrack = audioItem.isSameTrack(currentItem);

							if (activity.audioCacheService.containsItem(contentUri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(contentUri);
								boolean isDownloaded = cacheItem.downloaded;

								if (isDownloaded) {
									// The downloaded mark stays only while the storageAvailable and
									// isFileCached check passes. Otherwise it is cleared.
									if (!(storageAvailable && activity.isFileCached(contentUri))) {
										activity.audioCacheService.setDownloaded(contentUri, false);
										updated = true;
									}
								}

								CacheStatus cacheStatus = cacheItem.status;

								// Queued items start downloading only with auto-download on, and never for live
								// streams.
								if (autoDownloadEnabled && cacheStatus == CacheStatus.QUEUED) {
									if (audioItem.isDownloadable()) {
										if (!audioItem.type.isLiveStream()) {
											activity.audioCacheService.download(audioItem.uri, false, false);
										}
									}
								} else if (cacheStatus == CacheStatus.PLAYING || cacheStatus == CacheStatus.STREAMING) {
									// A row still marked playing or streaming that is not the
									// service's current track in this list is marked STOPPED.
									if (!isPlayingSameList || !isCurrentTrack) {
										activity.audioCacheService.setStatus(contentUri, CacheStatus.STOPPED);
										updated = true;
									}
								}
							}

							if (isPlayingSameList) {
								// The current track's record follows the player: STREAMING or
								// PLAYING while playing, PAUSED while paused, and unchanged when
								// stopped.
								if (isCurrentTrack) {
									if (activity.audioService.isPlaying()) {
										if (activity.audioService.isStreaming()) {
											activity.audioCacheService.setStatus(contentUri, CacheStatus.STREAMING);
										} else {
											activity.audioCacheService.setStatus(contentUri, CacheStatus.PLAYING);
										}
										updated = true;
									} else if (activity.audioService.isPaused()) {
										activity.audioCacheService.setStatus(contentUri, CacheStatus.PAUSED);
										updated = true;
									}
								}
							}
						}
					}

				} else {

					// Without the player service only the downloaded flags are checked, as in the
					// first loop.
					final int listSize = activity.playlist.size();
					for (int index = 0; index < listSize; index++) {
						if (isCancelled()) {
							break;
						}

						AudioItem audioItem = activity.playlist.getItem(index);
						if (audioItem != null) {
							String contentUri = audioItem.uri;
							if (activity.audioCacheService.containsItem(contentUri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(contentUri);
								boolean isDownloaded = cacheItem.downloaded;

								if (isDownloaded) {
									if (!(storageAvailable && activity.isFileCached(contentUri))) {
										activity.audioCacheService.setDownloaded(contentUri, false);
										updated = true;
									}
								}
							}
						}
					}
				}
			}

			return updated;
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean updated = (Boolean) result;

			// The cast expects doInBackground's Boolean; a cancelled task redraws nothing.
			if (!isCancelled() && updated) {
				if (activity.playlistView != null) {
					RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}
	
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		// Each entry's item id is the row position, read back as the track index in
		// onContextItemSelected.
		if (playlist != null && playlist.isValidIndex(position)) {

			AudioItem item = playlist.getItem(position);

			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(TRACK_INFO_GROUP_ID, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry appears only on devices whose phone type is not PHONE_TYPE_NONE.
			if (this.showRingtoneItem && hasTelephony()) {
				menu.add(RINGTONE_GROUP_ID, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (this.showNotificationItem) {
				menu.add(NOTIFICATION_GROUP_ID, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (this.showAlarmItem) {
				menu.add(ALARM_GROUP_ID, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (this.showShareItem) {
				menu.add(SHARE_GROUP_ID, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener confirmListener, DialogInterface.OnCancelListener cancelListener) {
		// Both buttons go to the same listener, which tells them apart by the which argument.
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, confirmListener)
			.setNegativeButton(android.R.string.cancel, confirmListener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	/**
	 * Builds the share text. With a title: title, then album, artist and year joined by ", " in
	 * brackets, e.g. title "T", album "A", year "Y" gives "T (A, Y)"; a linked item then appends a
	 * space and its uri. Without a title the uri alone is used. The result is wrapped in the
	 * listening_to string, also for a null item.
	 */
	private String formatTrackLabel(AudioItem item) {
		String labelText = "";
		boolean hasTitle = false;
		boolean hasDisplayItems = false;
		boolean hasAlbum = false;
		boolean hasArtist = false;
		boolean hasYear = false;

		if (item != null) {
			String title = item.title;

			hasTitle = (title != null && title.length() > 0);

			if (hasTitle) {
				labelText = title;

				String album = item.album;
				String artist = item.artist;
				String year = item.year;

				hasAlbum = (album != null && album.length() > 0);
				hasArtist = (artist != null && artist.length() > 0);
				hasYear = (year != null && year.length() > 0);

				hasDisplayItems = (hasAlbum || hasArtist || hasYear);

				if (hasDisplayItems) {
					labelText += " (";

					if (hasAlbum) {
						labelText += album;
						if (hasArtist) {
							labelText += ", " + artist;
						}
						if (hasYear) {
							labelText += ", " + year;
						}
					} else {
						if (hasArtist) {
							labelText += artist;
							if (hasYear) {
								labelText += ", " + year;
							}
						} else {
							if (hasYear) {
								labelText += year;
							}
						}
					}

					labelText += ")";
				}

				if (item.hasLink()) {
					if (labelText.length() > 0) {
						labelText += " ";
					}
					labelText += item.uri;
				}
			} else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					labelText = item.uri;
				}
			}
		}

		labelText = getString(R.string.listening_to, labelText);

		return labelText;
	}

	private void requestStoragePermission(int ringtoneType, int trackIndex) {

		// The request is stored first, because the rationale dialog and the permission callback
		// both read it later.
		pendingPermissionType = ringtoneType;
		pendingPermissionTrack = trackIndex;

		boolean canWriteFile = false;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
			canWriteFile = true;
		}

		if (!canWriteFile) {
			// When the system wants a rationale, the explanation comes first and OK then asks with
			// the stored type as request code; negative or cancel drops the request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),

						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Audio204203.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
										pendingPermissionType = -1;
										pendingPermissionTrack = -1;
										break;
									default:
										pendingPermissionType = -1;
										pendingPermissionTrack = -1;
										break;
								}
							}

						}, new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingPermissionType = -1;
								pendingPermissionTrack = -1;
							}
						});
			} else {
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, ringtoneType);
			}
		} else {
			// Storage already granted: the sound is set at once and the pending request cleared.
			switch (ringtoneType) {
				case REQUEST_RINGTONE:
					setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case REQUEST_NOTIFICATION:
					setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case REQUEST_ALARM:
					setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}

			pendingPermissionType = -1;
			pendingPermissionTrack = -1;
		}
	}

	/**
	 * Asks the manager to load the saved playlist file with the given maximum age; the answer
	 * arrives as a broadcast handled by PlaylistManagerReceiver.
	 */
	private void loadPlaylistWithAge(long mediaCacheMaxAge) {
		Intent intent = new Intent("com.crystal.clear.sound.Audio204203.PlaylistManager.action.LOAD", null, this, Audio204203_PlaylistManager.class);
		intent.putExtra("com.crystal.clear.sound.PlaylistManager.extra.FILENAME", "Audio204203_playlist.json");
		intent.putExtra("com.crystal.clear.sound.PlaylistManager.extra.MAX_AGE_MILLISECS", mediaCacheMaxAge);
		startService(intent);
	}

	/**
	 * Called from a lookup callback, so the dialog work is posted to the main thread. An empty
	 * result, compared by identity with LookupResult.empty(), shows only the item's title;
	 * otherwise the stream title is added after a blank line and the stream data (status, current
	 * and unique listeners, peak, maximum, bitrate) fills the stream section, one line each.
	 */
	private void showTrackInfo(final AudioItem item, final LookupResult result) {
		trackInfoTask = null;
		pendingTrackInfoItem = null;

		Runnable showTrackInfo = new Runnable() {
			@Override
			public void run() {
				removeDialog(DIALOG_GETTING_TRACK_INFO);

				if (result == null || result == LookupResult.empty()) {
					trackInfoTitle = item.title;
					trackInfoShoutcast = "";
				} else {
					String lineSeparator = System.getProperty("line.separator");

					if (result.getStreamTitle().length() > 0) {
						trackInfoTitle = item.title + lineSeparator + lineSeparator + result.getStreamTitle();
					} else {
						trackInfoTitle = item.title;
					}

					StringBuilder builder = new StringBuilder();
					trackInfoShoutcast = builder.
							append((result.status != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)).append(lineSeparator).
							append(getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)).append(lineSeparator).
							append(getString(R.string.metadata_peak_listeners, result.peakListeners)).append(lineSeparator).
							append(getString(R.string.metadata_max_listeners, result.maxListeners)).append(lineSeparator).
							append(getString(R.string.metadata_bitrate, result.bitrate)).toString();
				}

				trackInfoArtist = "";
				trackInfoAlbum  = "";
				trackInfoYear = "";
				trackInfoDescription = item.description;
				trackInfoScrollY = 0;
				showingTrackInfo = true;

				showDialog(DIALOG_TRACK_INFO);
			}
		};

		if (handler != null) {
			handler.post(showTrackInfo);
		}
	}

	/**
	 * Shows the tags of a file or an asset with the item's own title and description. A null
	 * result leaves artist, album and year blank. Runs on the main thread.
	 */
	private void showTrackInfo(AudioItem item, TrackInfo result) {
		removeDialog(DIALOG_GETTING_TRACK_INFO);
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		trackInfoTitle = item.title;
		trackInfoArtist = result != null ? result.artist : "";
		trackInfoAlbum = result != null ? result.album : "";
		trackInfoYear = result != null ? result.year : "";
		trackInfoShoutcast = "";
		trackInfoDescription = item.description;
		trackInfoScrollY = 0;
		showingTrackInfo = true;
		showDialog(DIALOG_TRACK_INFO);
	}

	/**
	 * A null url counts as not new, so the dialog opens with the item's own data and no lookup.
	 */
	private boolean hasNewTrackHtml(String url) {
		return url != null && !url.equals(lastTrackInfoHtml);
	}

	/**
	 * True only when the cache service is bound and the file at its cache path exists on disk.
	 */
	private boolean isFileCached(String uri) {
		return audioCacheService != null && uri != null && uri.length() > 0
				&& new File(audioCacheService.getPath(uri)).exists();
	}

	private boolean canWriteSettings() {
		boolean canWrite = true;

		// Before Marshmallow there is no separate grant, so writing settings counts as allowed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		}

		return canWrite;
	}

	private void requestWriteSettingsPermission(int ringtoneType, int trackIndex) {

		pendingPermissionType = ringtoneType;
		pendingPermissionTrack = trackIndex;

		// OK opens the system screen for this package; its result returns to onActivityResult as
		// REQUEST_WRITE_SETTINGS.
		showConfirmDialog(getString(R.string.write_settings_permission_request),

			new android.content.DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.crystal.clear.sound"));
							startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
							pendingPermissionType = -1;
							pendingPermissionTrack = -1;
							break;

						default:
							pendingPermissionType = -1;
							pendingPermissionTrack = -1;
							break;
					}
				}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingPermissionType = -1;
				pendingPermissionTrack = -1;
			}
		});
	}

	/**
	 * Hands a new list to the service, keeping the service's current track. A service list with no
	 * match to the local list and a different identity from the new list is left untouched. A null
	 * service list simply receives the new one.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.clearPending();
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}

					// The service list's own index is kept only while it points, in the new list,
					// at the item the service is playing. Otherwise the item is looked up in the new
					// list, first as an item and then by URI.
					int index = servicePlaylist.getCurrentIndex();
					// Example: the service is at index 3, but row 3 of the new list is another
					// item; the item is then searched with indexOf, then indexOfUri, and if both
					// give -1 the new list's index is left as it was.
					if (index == -1 || !AudioItem.areSame(newPlaylist.getItem(index), audioService.getCurrentItem())) {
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

					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new list takes the player's state so rows show playing or paused correctly.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 0;
		}
	}

	private void updateShuffleIcon(ShuffleMode playlistMode) {
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			// SEQUENTIAL and unknown modes restore the shuffle drawable with the inactive tint;
			// SHUFFLE keeps the drawable and uses the accent colour.
			switch (playlistMode) {
				case SEQUENTIAL:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(themeTintColor, PorterDuff.Mode.SRC_IN);
					break;

				case SHUFFLE:
					shuffleButton.setColorFilter(themeAccentColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(themeTintColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void setShuffleMode(ShuffleMode playlistMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = playlistMode;
			// Shuffling runs only when switching to SHUFFLE; SEQUENTIAL only changes the mode
			// field.
			if (playlistMode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = playlistMode;
			// The service's copy is shuffled only when hasSameOrder reports that its order differs
			// from the local list's.
			if (playlistMode == ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
				servicePlaylist.shuffle();
			}
		}

		updateShuffleIcon(playlistMode);

		SharedPreferences prefs = getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// commit writes synchronously, so getShuffleMode reads the new value at once.
				editor.putString("PLAYLIST_MODE", playlistMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void updateRepeatIcon(RepeatMode repeatMode) {
		ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			switch (repeatMode) {
				case OFF:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatView.setColorFilter(themeTintColor, PorterDuff.Mode.SRC_IN);
					break;

				case ONE_TRACK:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatView.setColorFilter(themeAccentColor, PorterDuff.Mode.SRC_IN);
					break;

				case ALL_TRACKS:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					repeatView.setColorFilter(themeAccentColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatView.setColorFilter(themeTintColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Applies the mode to the service, the local list, the icon and the preferences, then shows
	 * the optional toast.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIcon(repeatMode);

		SharedPreferences prefs = getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * True when the service holds the same playlist as this screen, whether playing, paused or
	 * stopped.
	 */
	private boolean isPlayingCurrentPlaylist() {
		boolean isPlaying = false;

		if (audioService != null) {
			if (playlist != null) {
				isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
			}
		}

		return isPlaying;
	}

	private void updatePlayPauseButtons(boolean isPlaying) {
		// The pause button is shown only while playing this screen's list; the two buttons are
		// never visible together.
		boolean showPause = isPlaying && isPlayingCurrentPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void setTotalTimeText(String text) {
		if (timeTotalView == null) {
			timeTotalView = (TextView) findViewById(R.id.time_total);
		}
		if (timeTotalView != null) {
			timeTotalView.setText(text);
		}
	}

	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void applyThemeColors(int rgba) {
		ImageView imageView = null;

		// The accent is the given colour, or with COLOR_NONE the toolbar theme's foreground; the
		// tint is the theme's inactive colour derived from that accent, or the accent itself when
		// there is no toolbar theme.
		if (rgba == COLOR_NONE) {
			int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (toolbarThemeId != 0) {
				themeAccentColor = ThemeUtils.getForegroundColor(ThemeUtils.resolveTheme(this, toolbarThemeId));
			}
		} else {
			themeAccentColor = rgba;
		}

		themeTintColor = themeAccentColor;

		int toolbarThemeResourceId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (toolbarThemeResourceId != 0) {
			themeTintColor = ThemeUtils.getInactiveColor(ThemeUtils.resolveTheme(this, toolbarThemeResourceId), themeAccentColor);
		}

		// imageView can be null here during onCreate()
		imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(themeAccentColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(themeAccentColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = null;

		textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(themeAccentColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(themeAccentColor);
		}

		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(themeAccentColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(themeAccentColor, PorterDuff.Mode.SRC_IN);
		}

		// Shuffle and repeat start with the inactive tint; updateShuffleIcon and updateRepeatIcon
		// switch them to the accent when a mode is on.
		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(themeTintColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(themeTintColor, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(themeAccentColor);
		}
	}

	private boolean hasTelephony() {
		boolean hasTelephony = true;

		// Without a TelephonyManager the device is assumed to have telephony.
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		if (telephonyManager != null) {
			if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
				hasTelephony = false;
			}
		}

		return hasTelephony;
	}

	private void setRingtone(int trackIndex, int ringtoneType) {
		// Checks in order: external storage mounted, playlist present, valid index, not a live
		// stream, and a phone radio for ringtones; each failure shows its own toast. The work
		// itself is done by SetRingtoneService.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (this.playlist != null) {
				final AudioItem item = (this.playlist.isValidIndex(trackIndex)) ? this.playlist.getItem(trackIndex) : null;
				if (item != null) {
					boolean isLiveStream = item.type.isLiveStream();
					if (isLiveStream) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
					} else {
						boolean hasPhone = hasTelephony();
						if (!hasPhone && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						} else {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.crystal.clear.sound.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.crystal.clear.sound.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.crystal.clear.sound.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(intent);
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Accepts only the three RingtoneManager types and throws for anything else; setRingtone's
	 * callers pass only those three.
	 */
	private String getTypeLabel(int ringtoneType) {
		String label = "";

		switch (ringtoneType) {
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
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}

		return label;
	}

	private void playTrack(int position) {
		if (playlist != null) {
			// The index is set before the adapter lookup, so even a row that yields no item moves
			// the local cursor.
			playlist.setCurrentIndex(position);
		}

		PlaylistAdapter playlistAdapter = (PlaylistAdapter) playlistView.getAdapter();
		AudioItem item = (playlistAdapter != null) ? (AudioItem) playlistAdapter.getItem(position) : null;

		if (item == null) {
			return;
		}

		if (audioService != null) {
			// The service gets this list without autoplay, and playback starts through
			// startService at the row's position.
			audioService.setPlaylist(playlist);
			audioService.playerType = 0;
			audioService.setAutoplay(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.crystal.clear.sound.extra.TRACK_INDEX", position);
			startService(intent);

			// Forces updateSeekBar to re-set the title from the service.
			trackTitleView = null;

			// If not yet bound, binds with the same play intent; the connection callback then
			// refreshes the controls.
			if (!serviceBound) {
				serviceStartRequested = true;
				bindService(intent, playServiceConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}

	private void updateSeekBar() {
		// Looked up on every call because onStop clears the field. The bar is disabled unless the
		// service holds this list, and that early return also skips the button update at the end.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService == null || !isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(false);
				return;
			} else {
				seekBar.setEnabled(true);
			}

			if (audioService.isPrepared()) {
				// The maximum is the track duration, so seek bar progress and seekTo use the same
				// units as getPosition.
				seekBar.setMax(audioService.getDuration());

				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}

				int position = audioService.getPosition();
				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				} else {
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}

				int duration = audioService.getDuration();
				if (duration != -1) {
					setTotalTimeText(TimeFormatter.format(duration));
				} else {
					setTotalTimeText("0:00");
				}

				if (audioService.isPlaying()) {
					this.seekBar.postDelayed(progressUpdater, 1000);
				}
			} else {
				seekBar.setProgress(0);
			}

			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

				@Override
				public void onStartTrackingTouch(SeekBar arg0) {}

				@Override
				public void onProgressChanged(SeekBar arg0, int progress, boolean fromTouch) {
					// Only user drags seek, and only on this screen's list; programmatic progress
					// updates pass fromTouch false.
					if (fromTouch && audioService != null) {
						if (isPlayingCurrentPlaylist()) {
							audioService.seekTo(progress);
						}
						setCurrentTimeText(TimeFormatter.format(progress));
					}
				}

				@Override
				public void onStopTrackingTouch(SeekBar arg0) {}
			});

			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * Always returns "audio_event".
	 */
	private static String getEventName() {
		return String.format("%s_event", "Audio".toLowerCase());
	}

	private void savePlaylist() {
		Intent intent = new Intent("com.crystal.clear.sound.Audio204203.PlaylistManager.action.SAVE", null, this, Audio204203_PlaylistManager.class);
		intent.putExtra("com.crystal.clear.sound.PlaylistManager.extra.FILENAME", "Audio204203_playlist.json");
		// The list goes to the manager through its static holder before the SAVE request starts.
		Audio204203_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void expandPlaylist() {
		Intent intent = new Intent("com.crystal.clear.sound.Audio204203.PlaylistManager.action.EXPAND", null,
			getApplicationContext(), Audio204203_PlaylistManager.class);

		// The expander gets only id and modes, not the resource arrays; the resource ids go to the
		// manager in the intent extras instead.
		PlaylistExpander expander = new PlaylistExpander(this);
		expander.id = "Audio204203/playlist_679890_584538_204203";
		expander.expandMode = ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClass = getClass().getName();

		// This local shadows the field, which is replaced only when the PLAYLIST_EXPANDED
		// broadcast arrives.
		Playlist playlist = expander.build();
		Audio204203_PlaylistManager.setCurrentPlaylist(playlist);

		intent.putExtra("com.crystal.clear.sound.PlaylistManager.extra.FILES_RES_ID", R.array.Audio204203_track_files);
		intent.putExtra("com.crystal.clear.sound.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio204203_track_titles);
		intent.putExtra("com.crystal.clear.sound.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio204203_track_descriptions);
		intent.putExtra("com.crystal.clear.sound.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio204203_track_types);
		intent.putExtra("com.crystal.clear.sound.PlaylistManager.extra.FILENAME", "Audio204203_playlist.json");
		// Tells the manager to save after expanding, which is why the EXPANDED handler does not
		// save itself.
		intent.putExtra("com.crystal.clear.sound.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		startRefreshAnimation();
	}

	/**
	 * If the menu is not built yet, the request is kept in refreshPending, and
	 * onCreateOptionsMenu starts it later.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
			refreshPending = false;
		} else {
			refreshPending = true;
		}
	}

	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		// Also clears a pending request, so a menu built afterwards shows no spinner.
		refreshPending = false;
	}

	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	private void setupAdapter() {
		if (playlistView != null) {
			if (playlistView.getAdapter() == null) {
				// The first call creates the adapter with this activity as its click listeners;
				// later calls only swap the list.
				playlistView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist,
						R.layout.audio_list_row_audio204203));
			} else {
				PlaylistAdapter playlistAdapter = (PlaylistAdapter) playlistView.getAdapter();
				if (playlistAdapter != null) {
					playlistAdapter.setPlaylist(playlist);
				}
			}

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				// Restores the first fully visible row saved by savePlaylistState, 0 when none was
				// saved.
				int listIndex = prefs.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(listIndex);
				}
			}

			if (needsPlaylistRefresh && playlist != null && audioService != null) {
				boolean playlistMatches = playlist.isSamePlaylist(audioService.getPlaylist());
				boolean isIdle = audioService.isStopped();
				if (isIdle || audioService.isPaused() && !playlistMatches) {
					playTrack(0);
				}

				needsPlaylistRefresh = false;
			}
		}
	}

	private RepeatMode getRepeatMode() {
		RepeatMode repeat = null;

		SharedPreferences prefs = getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);
		if (prefs != null) {
			// The default is the OFF name, so the fallbacks below run only if the preferences
			// object is null; a stored name that is not a RepeatMode makes valueOf throw.
			String repeatValue = prefs.getString("REPEAT_MODE", RepeatMode.OFF.name());
			repeat = RepeatMode.valueOf(repeatValue);
		}

		if (repeat == null) {
			if (playlist != null) {
				repeat = playlist.repeatMode;
			} else if (audioService != null) {
				repeat = audioService.getRepeatMode();
			} else {
				repeat = RepeatMode.OFF;
			}
		}

		return repeat;
	}

	private ShuffleMode getShuffleMode() {
		ShuffleMode shuffle = null;

		SharedPreferences prefs = getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);
		if (prefs != null) {
			// Same pattern as getRepeatMode, with SEQUENTIAL as the default name.
			String shuffleValue = prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());
			shuffle = ShuffleMode.valueOf(shuffleValue);
		}

		if (shuffle == null) {
			if (playlist != null) {
				shuffle = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffle = audioService.getShuffleMode();
			} else {
				shuffle = ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffle;
	}

	private void savePlaylistState() {
		if (layoutManager != null) {
			// The first fully visible row; NO_POSITION, as with an empty list, is stored as 0.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);

					if (playlist != null) {
						// The playback state name and current index are stored with the scroll
						// position.
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	private void setCurrentTimeText(String text) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}

		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}

	private void setTrackTitle(String trackTitle) {
		// statusText is updated even when no title view is found, so it can still be saved and
		// compared.
		this.statusText = trackTitle;

		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(trackTitle);
		}
	}
	
}

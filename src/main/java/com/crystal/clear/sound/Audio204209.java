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

public class Audio204209 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemLongClickListener {

	private static boolean firstLaunch = true;
	private static AndromoActivity.NavigationHelper parentChecker = new AndromoActivity.NavigationHelper();

	// Preference name
	private static final String ACTIVITY_PREFS_NAME = "com.crystal.clear.sound.AudioActivity";

	private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String REPEAT_MODE = "REPEAT_MODE";

	private static final int DOWNLOAD_ACTION = 11;
	private static final int SHOW_TRACK_INFO_ACTION = 6;

	private static final int SETTINGS_REQUEST_CODE = 50;

	private Playlist playlist;
	private LinearLayoutManager layoutManager;
	private CacheClient cacheClient;
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private boolean serviceBound = false;
	private boolean serviceBinding = false;

	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;

	private SeekBar seekBar;
	private TextView totalTimeView;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private ImageButton pauseButton;
	private ImageButton playButton;

	private String statusText;
	private final Handler handler = new Handler();

	private static final int DIALOG_TRACK_INFO = 2;

	int defaultColor = -1; // Used for sharing
	private int toolbarColor;
	/**
	 * The alpha byte 0xdf is 223 of 255, so the default is about 87% opaque.
	 */
	private int themeColor = 0xdfffffff; // Default is semi-transparent white

	private int inactiveColor = 0xdfffffff;

	private boolean showRingtoneOption = true; // Default
	private boolean showNotificationOption = true; // Default
	private boolean showAlarmOption = true; // Default
	private boolean showShareOption = true; // Default

	private boolean showShareAction = true; // Default
	boolean showingTrackInfo;
	String trackInfoShoutcast;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoDescription;
	String trackInfoTitle;
	int trackInfoScrollY; // Package access to simplify access from inner class
	private CacheSyncTask cacheSyncTask;
	AudioItem gettingTrackItem; // Package access to simplify access from inner
								// class
	TrackInfoTask trackInfoTask;

	volatile String lastBadHtml;

	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	private boolean playlistExpandable;

	private boolean pendingInitialPlay;

	private View trackInfoView;
	private int displayRotation = -1;
	private PlayerMode playerType = PlayerMode.STREAM;

	/**
	 * Receiver to handle broadcasts from AudioService
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Broadcasts are ignored unless the service is playing this activity's playlist.
			// Another list's state must not drive these controls.
			if (isPlayingCurrentPlaylist()) {
				if ("com.crystal.clear.sound.broadcast.STATE_CHANGED".equals(action)) {
					String state = intent.getStringExtra("com.crystal.clear.sound.extra.STATE");
					// valueOf throws on a null or unknown state name, so STATE_CHANGED must carry
					// an exact AudioService.PlaybackState name.
					switch (AudioService.PlaybackState.valueOf(state)) {
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						// Make sure the current time label is visible
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					case Stopped:
						resetSeekBar();
						updatePlayPauseButtons(false);
						// Make sure the current time label is visible
						stopBlinking();
						if (statusText != null
								&& !statusText
										.equals(getString(R.string.no_track))) {
							// Clear any status text
							setTrackTitle("");
						}
						break;
					case Playing:
						shouldUpdateSeekBar();
						// Make sure these are up to date
						updateSeekBar();
						updatePlayPauseButtons(true);
						// Make sure the current time label is visible
						stopBlinking();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						// Start the blinker to indicate it is paused
						startBlinking();
						break;
					default:
						break;
					}
					// Always update the adapter in case the state changed
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.crystal.clear.sound.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						int position = intent.getIntExtra(
								"com.crystal.clear.sound.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						checkSeekBar();
					}
				} else if ("com.crystal.clear.sound.broadcast.NOW_PLAYING_TEXT_CHANGED"
						.equals(action)) {
					shouldUpdateNowPlaying();
					String message = intent
							.getStringExtra("com.crystal.clear.sound.extra.NOW_PLAYING_TEXT");
					// A text that arrives after playback stopped is blanked, unless "no track" is
					// already shown, so a stale title does not reappear.
					if (message != null && message.length() != 0) {
						// Check for case where the track has ended and "no
						// track" has already been displayed
						if (audioService != null
								&& audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
								&& statusText != null
								&& !statusText
										.equals(getString(R.string.no_track))) {
							message = "";
						}
					} else {
						// If no message given, just put up a generic "no track"
						message = getString(R.string.no_track);
					}
					setTrackTitle(message);
				} else if (!"com.crystal.clear.sound.broadcast.TRACK_CHANGED".equals(action)
						&& "com.crystal.clear.sound.broadcast.ERROR".equals(action)) {
					String error = intent
							.getStringExtra("com.crystal.clear.sound.extra.ERROR_MESSAGE");
					if (error != null) {
						setTrackTitle(error);
					}
				}
			}
		}
	}

	/**
	 * Receiver to handle broadcasts from SetRingtoneService
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.crystal.clear.sound.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.crystal.clear.sound.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Receiver to handle broadcasts from the playlist manager
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.crystal.clear.sound.Audio204209.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				// Resume only when a service exists and either has no playlist or holds the same
				// list as the current one. A service playing some other non-null list keeps
				// playing it.
				boolean resumePlaying = true;
				if (audioService == null
						|| audioService.getPlaylist() != null
						&& !audioService.getPlaylist().isSamePlaylist(playlist)) {
					resumePlaying = false;
				}
				// Save the existing modes....
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio204209_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					// Apply the previous modes
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// syncServicePlaylist maps the service's current track into the new list
					// before it is handed over. The list is then saved again through the manager.
					syncServicePlaylist(playlist);
					updateAdapter();
					updateModeIndicators();
					savePlaylist();
					if (resumePlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 0;
					}
					shouldUpdateSeekBar();
					updateSeekBar();
					checkSeekBar();
					if (audioService != null && isPlayingCurrentPlaylist()
							&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
					updateCacheStatus();
				}
			} else if ("com.crystal.clear.sound.Audio204209.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// Expand the local playlist
				expandPlaylist();
			} else if ("com.crystal.clear.sound.Audio204209.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				// Same handover as PLAYLIST_LOADED, but without savePlaylist. expandPlaylist
				// already asks the manager to save after expanding.
				boolean resumePlaying = true;
				if (audioService == null
						|| audioService.getPlaylist() != null
						&& !audioService.getPlaylist().isSamePlaylist(playlist)) {
					resumePlaying = false;
				}
				// Save the existing modes....
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist expandedPlaylist = Audio204209_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					// Apply the previous modes
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					updateAdapter();
					updateModeIndicators();
					if (resumePlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 0;
					}
					updateCacheStatus();
				}
				hideRefreshAction();
			} else if (!"com.crystal.clear.sound.Audio204209.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)
					&& "com.crystal.clear.sound.Audio204209.PlaylistManager.broadcast.ERROR"
							.equals(action)) {
				// This local shadows the statusText field; the field is not changed here.
				String statusText = intent
						.getStringExtra("com.crystal.clear.sound.PlaylistManager.extra.STATUS");
				if (statusText != null) {
					// valueOf throws if the status extra is not the exact name of a PlaylistStatus
					// constant.
					PlaylistStatus status = PlaylistStatus
							.valueOf(statusText);
					switch (status) {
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
	 * Brings the rows' cache flags in line with the player and the disk.
	 */
	private void syncCache() {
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
			int index = getAutoplayIndex(intent, playlist);
			if (index != -1) {
				playTrack(index);
			}
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
			updateCacheStatus();
		}
	}

	/**
	 * Gets the current shuffle mode. This comes from the saved preference
	 * state, or else from the playlist or AudioService.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		// A missing key returns the SEQUENTIAL name, so the stored preference always wins. The
		// playlist and service fallback runs only if no preferences object is returned. valueOf
		// throws if the stored text is not a constant name.
		Playlist.ShuffleMode shuffleMode = null;
		// First check the preferences
		SharedPreferences prefs = getSharedPreferences(ACTIVITY_PREFS_NAME,
				MODE_PRIVATE);
		if (prefs != null) {
			String playlistMode = prefs.getString(PLAYLIST_MODE,
					Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(playlistMode);
		}
		// If not set, use either playlist or AudioService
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
	 * Updates the playlist shuffle mode. Updates the preferences, the loaded
	 * playlist, and AudioService. Updates the button indicator for the mode.
	 * Displays a toast message.
	 * 
	 * @param shuffleMode
	 *            - The shuffle mode to set
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode,
			String message) {
		// Update the current playlist
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			// If turning shuffle on, need to actually shuffle the playlist
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		// Update AudioService
		Playlist audioServicePlaylist = null;
		if (audioService != null) {
			audioServicePlaylist = audioService.getPlaylist();
		}
		if (audioServicePlaylist != null) {
			audioServicePlaylist.shuffleMode = shuffleMode;
			// If turning shuffle on, need to actually shuffle the playlist
			// if it wasn't just shuffled previously.
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				// The service's list is shuffled only when there is no local playlist, or when its
				// order differs from the local one just shuffled above. A list already in the
				// local order is not shuffled a second time.
				boolean shuffleServicePlaylist = playlist == null;
				if (!shuffleServicePlaylist) {
					shuffleServicePlaylist = !audioServicePlaylist
							.hasSameOrder(playlist);
				}
				if (shuffleServicePlaylist) {
					audioServicePlaylist.shuffle();
				}
			}
		}

		// Update the button indicator
		updateShuffleIndicator(shuffleMode);

		// Finally, save to the shared preference
		SharedPreferences prefs = getSharedPreferences(ACTIVITY_PREFS_NAME,
				MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// shuffleMode must be non-null, since name() is called on it. commit() writes
				// synchronously, so the next getShuffleMode sees the new value.
				editor.putString(PLAYLIST_MODE, shuffleMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Update the indicator for the shuffle mode
	 * 
	 * @param newShuffleMode
	 *            - The new shuffle mode
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode newShuffleMode) {
		ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (indicator != null) {
			// Switching on an enum throws on null, so callers must pass a mode.
			switch (newShuffleMode) {
			case SEQUENTIAL:
				indicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_shuffle_black_24dp));
				indicator.setColorFilter(inactiveColor,
						PorterDuff.Mode.SRC_IN);
				break;
			// SHUFFLE only recolors. It relies on the shuffle drawable already being set by the
			// layout or a previous SEQUENTIAL call.
			case SHUFFLE:
				indicator.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				// Sequential mode
				indicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_shuffle_black_24dp));
				indicator.setColorFilter(inactiveColor,
						PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Gets the current repeat mode. This comes from the saved preference
	 * state, or else from the playlist or AudioService.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		// As with shuffle, a missing key yields OFF. The fallback runs only without a preferences
		// object, and an unknown stored name throws.
		Playlist.RepeatMode repeatMode = null;
		// First check the preferences
		SharedPreferences prefs = getSharedPreferences(ACTIVITY_PREFS_NAME,
				MODE_PRIVATE);
		if (prefs != null) {
			String mode = prefs.getString(REPEAT_MODE,
					Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(mode);
		}
		// If not set, use either playlist or AudioService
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
	 * Updates the playlist repeat mode. Updates the preferences, the loaded
	 * playlist, and AudioService. Updates the button indicator for the mode.
	 * Displays a toast message.
	 * 
	 * @param repeatMode
	 *            - The repeat mode to set
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode,
			String message) {
		// Update AudioService
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		// Update the current playlist
		if (playlist != null)
			playlist.repeatMode = repeatMode;
		// Update the button indicator
		updateRepeatIndicator(repeatMode);
		// Finally, save to the shared preference
		SharedPreferences prefs = getSharedPreferences(ACTIVITY_PREFS_NAME,
				MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// repeatMode must be non-null. This is the value getRepeatMode reads back first.
				editor.putString(REPEAT_MODE, repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * Update the indicator for the repeat mode
	 * 
	 * @param newRepeatMode
	 *            - The new repeat mode
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode newRepeatMode) {
		ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (indicator != null) {
			switch (newRepeatMode) {
			case OFF:
				indicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				indicator.setColorFilter(inactiveColor,
						PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				indicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				// The later setColorFilter replaces this one, so the theme color with SRC_IN is
				// what shows.
				indicator.setColorFilter(
						ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
				indicator.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				indicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_one_black_24dp));
				indicator.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				// This case handles OFF and anything else
				indicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				indicator.setColorFilter(inactiveColor,
						PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Updates both mode indicators from the current shuffle and repeat modes
	 */
	private void updateModeIndicators() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	/**
	 * Called after the connection to AudioService is complete.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			// The binder must be a ServiceBinder for AudioService, or this cast fails.
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			serviceBound = true;
			updateSeekBar();
			checkSeekBar();
			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}

			if (playlist != null && audioService != null) {
				Playlist audioPlaylist = audioService.getPlaylist();
				if (audioPlaylist != null
						&& audioPlaylist.size() != 0) {
					// If both sides hold the same list, adopt the service's instance so its
					// current index and state are kept. If they hold different lists, the service
					// keeps its list.
					if (playlist.isSamePlaylist(audioPlaylist)) {
						// Same playlist, but will need to use the latest saved
						// state
						playlist = audioPlaylist;
						audioService.playerType = 0;
						audioService.setAutoplay(false);
						updateCacheStatus();
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
								.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(audioPlaylist);
						}
					}
				} else {
					// Unable to compare
					audioService.setPlaylist(playlist);
					audioService.playerType = 0;
					audioService.setAutoplay(false);
				}
				updateCacheStatus();
				// Play index 0 once after connecting, then clear the flag so a later reconnect
				// does not restart playback.
				if (pendingInitialPlay) {
					// Expect to play the first song
					playTrack(0);
					pendingInitialPlay = false;
				}
			}
			updateModeIndicators();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheBound = true;
			// The cache is loaded from this file every time the cache service connects.
			audioCacheService.requestLoad("Audio204209_cache.dat");
			syncCache();
			updateCacheStatus();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			cacheClient = null;
			updateCacheStatus();
		}
	};

	/**
	 * A value of -1 means no pending permission request. The type holds 1 to 3, matching the
	 * context-menu group, and is set and cleared together with pendingTrackIndex.
	 */
	private int pendingType = -1;
	private int pendingTrackIndex = -1;
	protected RecyclerView recyclerView;
	private Toast toast = null;

	private boolean startProgressWhenReady;

	private MenuItem refreshMenuItem;

	private boolean needRefreshAction;

	private boolean blinkVisible = false;
	private boolean retainingInstance;

	/**
	 * Toggles the visibility of the current time label while paused
	 */
	private BlinkHandler blinkHandler = new BlinkHandler(new Runnable() {
		// Each tick flips the flag after applying it, so the label alternates between visible and
		// invisible.
		@Override
		public final void run() {
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Gets the title for this activity to use for analytics
	 * 
	 * @return The analytics title
	 */
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio204209_activity_title);
	}

	/**
	 * Gets the name for this activity type to use for analytics
	 * 
	 * @return The analytics activity type name in singular form
	 */
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio"; // $NON-NLS-1$
	}

	/**
	 * Gets the event name for this activity to use for analytics
	 * 
	 * @return The analytics event name in lower case
	 */
	private static String getAnalyticsEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Handle receiving result from activity launched for result.
	 * 
	 * @param requestCode
	 *            - Code that was sent along with the request to indicate the
	 *            action
	 * @param resultCode
	 *            - Code that came back from the called activity to indicate the
	 *            result
	 * @param intent
	 *            - The intent that was returned
	 * 
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		// The result code is ignored. Only the current WRITE_SETTINGS state decides whether to go
		// on to the storage permission step.
		if (requestCode == SETTINGS_REQUEST_CODE) {
			if (canWriteSettings()) {
				// Both pending fields must be set. A value of -1 in either means the request was
				// cancelled, denied or already handled.
				if (pendingType != -1 && pendingTrackIndex != -1) {
					// A pending type was requested but had not yet been handled
					requestStoragePermission(pendingType, pendingTrackIndex);
				}
			} else {
				// Permission was not granted, clear the pending track
				pendingType = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	/**
	 * Handle intercepting the back key.
	 * 
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Handle clicking a button
	 * 
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					// Every Play press hands the local list to the service and resets its resume
					// position. Without a local playlist, track index 0 is sent.
					audioService.setPlaylist(playlist);
					audioService.playerType = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this,
							audioService.getClass());
					int playTrackIndex = playlist != null ? playlist
							.getCurrentIndex() : 0;
					intent.putExtra("com.crystal.clear.sound.extra.TRACK_INDEX",
							playTrackIndex);
					intent.putExtra("com.crystal.clear.sound.extra.PLAYER_TYPE", 0);
					startService(intent);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null,
							this, audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this,
							audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				// Need to perform previous on audio service
				boolean playingCurrentPlaylist = isPlayingCurrentPlaylist();
				if (playingCurrentPlaylist) {
					startService(new Intent(audioService
							.getPreviousAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					// Music service is not playing tracks in the current
					// playlist. Go backwards in the local playlist.
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				// Need to perform next on audio service
				boolean playingCurrentPlaylist = isPlayingCurrentPlaylist();
				if (playingCurrentPlaylist) {
					startService(new Intent(audioService
							.getNextAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					// Music service is not playing tracks in
					// the current playlist. Go forwards in local
					// playlist.
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// Toggle the shuffle mode between sequential/shuffle
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Cycle the repeat button among off/one/all
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
				case OFF:
					setRepeatMode(
							Playlist.RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
					break;
				case ALL_TRACKS:
					setRepeatMode(
							Playlist.RepeatMode.OFF,
							getString(R.string.repeat_is_off));
					break;
				case ONE_TRACK:
					setRepeatMode(
							Playlist.RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
					break;
				default:
					break;
				}
			}

		}

	}

	/**
	 * Handle selection of a context menu item
	 * 
	 * @param item
	 *            - The item that was selected from the context menu
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean result = true;
		int groupId = item.getGroupId();
		// The item id is the index of the item in the playlist.
		final int trackIndex = item.getItemId();
		if (trackIndex != -1) {
			switch (groupId) {
			// Setting a system sound needs WRITE_SETTINGS first and then storage permission.
			// Without WRITE_SETTINGS, the user is sent to the settings screen and the request is
			// resumed in onActivityResult.
			case 1:
				if (showRingtoneOption) {
					if (canWriteSettings()) {
						requestStoragePermission(1, trackIndex);
					} else {
						requestWriteSettingsPermission(1, trackIndex);
					}
				}
				break;
			case 2:
				if (showNotificationOption) {
					if (canWriteSettings()) {
						requestStoragePermission(2, trackIndex);
					} else {
						requestWriteSettingsPermission(2, trackIndex);
					}
				}
				break;
			case 3:
				if (showAlarmOption) {
					if (canWriteSettings()) {
						requestStoragePermission(3, trackIndex);
					} else {
						requestWriteSettingsPermission(3, trackIndex);
					}
				}
				break;
			case 4:
				if (showShareOption) {
					Intent intent = null;
					if (playlist != null) {

						AudioItem audioItem = playlist
								.getItem(trackIndex);
						if (audioItem != null) {
							String source = describeItem(audioItem);
							if (source.length() == 0) {
								source = getString(R.string.listening_to,
										ColorNames.getName(this,
												defaultColor));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, source);
						} else {
							Toast.makeText(this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			case SHOW_TRACK_INFO_ACTION:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						audioItem.type.isLiveStream();
						// The dialog remains up until the lookup completes
						gettingTrackItem = audioItem;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;
			case DOWNLOAD_ACTION:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						// Live streams and non-downloadable items are never downloaded. Without a
						// bound cache service, the request goes through an intent with auto-play
						// on. The plain download group (12) sends auto-play off.
						if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.download(audioItem.uri,
										false, true);
							} else {
								Intent intent = new Intent(
										"com.crystal.clear.sound.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(),
										AudioCacheService.class);
								intent.putExtra(
										"com.crystal.clear.sound.extra.FROM_URI",
										audioItem.uri);
								// autoPlay is set in this case.
								intent.putExtra("com.crystal.clear.sound.extra.AUTOPLAY",
										true);
								startService(intent);
							}
							getAnalyticsEventName();
							getActivityTitleForAnalytics();
						}
					}
				}
				break;
			case 12:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.download(audioItem.uri, false, false);
							} else {
								Intent intent = new Intent(
										"com.crystal.clear.sound.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(),
										AudioCacheService.class);
								intent.putExtra(
										"com.crystal.clear.sound.extra.FROM_URI",
										audioItem.uri);
								intent.putExtra("com.crystal.clear.sound.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
				}
				break;
			case 13:
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						audioCacheService
								.cancelDownload(audioItem.uri);
					}
				}
				break;
			case 14:
				playTrack(trackIndex);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
			case 15:
				playTrack(trackIndex);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
			// Pause (and Stop, below) act only when the chosen row is the current track of the
			// list the service is playing. Other rows are ignored.
			case 16:
				// Only change the track if the selection is the current
				// track of the current playlist.
				if (audioService != null && playlist != null) {
					boolean playingCurrentPlaylist = isPlayingCurrentPlaylist();
					boolean itemInPlaylist = playingCurrentPlaylist && playlist
							.isCurrentIndex(trackIndex);
					if (itemInPlaylist) {
						audioService.playerType = 0;
						audioService.setAutoplay(false);
						startService(new Intent(audioService
								.getPauseAction(), null, this, audioService
								.getClass()));
					}
				}
				break;
			case 17:
				if (audioService != null && playlist != null) {
					boolean playingCurrentPlaylist = isPlayingCurrentPlaylist();
					boolean itemInPlaylist = playingCurrentPlaylist && playlist
							.isCurrentIndex(trackIndex);
					if (itemInPlaylist) {
						audioService.playerType = 0;
						audioService.setAutoplay(false);
						startService(new Intent(audioService
								.getStopAction(), null, this, audioService
								.getClass()));
					}
				}
				break;
			// On the current track, both the player position and the cached progress are reset to
			// 0. On other rows, only the cached progress is reset, and only while the cache
			// service is bound.
			case 18:
				if (audioService != null && playlist != null) {
					boolean changedProgress = false;
					boolean playingCurrentPlaylist = isPlayingCurrentPlaylist();
					boolean itemInPlaylist = playingCurrentPlaylist && playlist
							.isCurrentIndex(trackIndex);
					if (itemInPlaylist) {
						audioService.playerType = 0;
						audioService.setAutoplay(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setProgress(
									playlist.getUri(trackIndex),
									0);
						}
						changedProgress = true;
					} else {
						if (audioCacheService != null) {
							audioCacheService.setProgress(
									playlist.getUri(trackIndex),
									0);
							changedProgress = true;
						}
					}
					if (changedProgress) {
						RecyclerView.Adapter adapter = recyclerView
								.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case 19:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						if (audioCacheService != null) {
							audioCacheService
									.deleteItem(audioItem
											.uri);
						} else {
							Intent intent = new Intent(
									"com.crystal.clear.sound.AudioCache.action.DELETE", null,
									getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra(
									"com.crystal.clear.sound.extra.FROM_URI",
									audioItem.uri);
							startService(intent);
						}
					}
				}
				break;
			default:
				// Groups not handled here, and items without a track index, go to the superclass.
				result = super.onContextItemSelected(item);
				break;
			}
		} else {
			result = super.onContextItemSelected(item);
		}
		return result;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio204209_activity_title);
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// With NO_ID, the inflated controls keep the ID declared in their own layout.
			stub.setInflatedId(View.NO_ID);
			View musicControls = stub.inflate();
			if (musicControls == null) {
				stub.setVisibility(View.GONE);
			}
		}
		// Play button
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		// Pause button
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		// Prev button
		ImageButton button = (ImageButton) findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}
		// Next button
		button = (ImageButton) findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}
		// Shuffle indicator
		button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}
		// Repeat indicator
		button = (ImageButton) findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}

		// The layout must contain R.id.recycler, because the view is used here without a null
		// check.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		// Use a LinearLayoutManager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		// A value of -1 means no default color has been chosen yet.
		if (defaultColor == -1) {
			defaultColor = ColorNames.getDefault(this);
		}

		boolean needTrackInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState
					.getBoolean("ShowingTrackInfo");
			// The bundle keys must match those written in onSaveInstanceState exactly, including
			// "LastBad7Html".
			lastBadHtml = savedInstanceState
					.getString("LastBad7Html");
			gettingTrackItem = (AudioItem) savedInstanceState
					.getParcelable("GettingTrackInfo");
			// A lookup in progress, or an open info dialog, means the saved playlist is loaded
			// without forcing a refresh.
			needTrackInfo = gettingTrackItem != null || showingTrackInfo;
			trackInfoTitle = savedInstanceState
					.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState
					.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState
					.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState
					.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState
					.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState
					.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState
					.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState
					.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState
					.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState
					.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState
					.getBoolean("PlaylistIsExpandable");
		}
		pendingInitialPlay = false;
		if (!Audio204209_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio204209_track_types,
					R.array.Audio204209_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// Load the saved playlist, refreshing it if it is older than a
				// day unless track info is being shown.
				loadPlaylist(!showingTrackInfo && !needTrackInfo ? DateUtils.DAY_IN_MILLIS
						: 0L);
			} else {
				// Load the static local playlist
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				// This ID must match the one in expandPlaylist so both build the same playlist.
				expander.id = "Audio204209/playlist_679890_584538_204209";
				Playlist.PlaylistExpander filledExpander = expander.withResources(this,
						R.array.Audio204209_track_files,
						R.array.Audio204209_track_titles,
						R.array.Audio204209_track_descriptions,
						R.array.Audio204209_track_types);
				filledExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				filledExpander.shuffleMode = getShuffleMode();
				filledExpander.repeatMode = getRepeatMode();
				filledExpander.ownerClass = getClass().getName();
				playlist = filledExpander.build();
				// Populate the list with the built-in files
				updateAdapter();
			}
		} else {
			// On recreation the flags come from the saved state. Only a fresh start recomputes
			// them.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio204209_track_types,
						R.array.Audio204209_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio204209_PlaylistManager.isExpanding(
					this)) {
				/*
				 * If the manager is currently expanding the playlist, show the
				 * refresh action.
				 */
				showRefreshAction();
			}
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.load(this, adLayout);

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		// If there is no color set, use the default
		applyThemeColor(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case DIALOG_TRACK_INFO:
			LayoutInflater inflater = LayoutInflater.from(this);
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			// Both the button click and cancel clear showingTrackInfo, so the dialog is not shown
			// again after recreation.
			dialog = new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(R.string.audio_context_menu_track_info)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog,
								int which) {
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					}).create();
			break;
		case DIALOG_GETTING_TRACK_INFO:
			dialog = new ProgressDialog(this);
			((ProgressDialog) dialog)
					.setMessage(getString(R.string.getting_track_info));
			((ProgressDialog) dialog).setIndeterminate(true);
			((ProgressDialog) dialog)
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog) {
							// Cancel any pending task
							if (trackInfoTask != null) {
								trackInfoTask.cancel(true);
								trackInfoTask = null;
								gettingTrackItem = null;
								// Make sure the dialog is gone.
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
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		int menuId = R.menu.audio_list_options_menu;
		menuInflater.inflate(menuId, menu);
		if (showShareAction) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(
						MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(
							MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh item exists only for expandable playlists. If progress was requested before
		// the menu existed, it starts now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	protected void onDestroy() {
		// Cancel any lookup so it does not show dialogs on a destroyed activity, and drop the
		// service reference.
		super.onDestroy();
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackItem = null;
		audioService = null;
	}

	/**
	 * Handle selections from options menu
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean itemHandled = true;
		switch (item.getItemId()) {
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track,
					Toast.LENGTH_LONG).show();
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF,
						null);
			} else {
				itemHandled = false;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(
						Playlist.RepeatMode.ONE_TRACK,
						null);
			} else {
				itemHandled = false;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(
						Playlist.RepeatMode.ALL_TRACKS,
						null);
			} else {
				itemHandled = false;
			}
			break;
		// The shuffle items leave itemHandled false, so the superclass is also called for them.
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
					null);
			itemHandled = false;
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
					null);
			itemHandled = false;
			break;
		case R.id.refresh:
			// Save the scroll position first, because updateAdapter scrolls back to the saved
			// index once the new list arrives.
			saveListPosition();
			expandPlaylist();
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			break;
		case R.id.share:
			String source = "";
			// While a track is prepared, share the service's now-playing text plus its URL.
			// Otherwise describe the local current item. If both are empty, fall back to the
			// default color name.
			if (audioService != null && audioService.isPrepared()) {
				String trackTitle = audioService.getNowPlayingText();
				if (trackTitle != null
						&& trackTitle.length() > 0
						&& !trackTitle
								.equals(getString(R.string.no_track))) {
					source = getString(R.string.listening_to, trackTitle);
				}
				// Add the URL if it is set
				AudioItem trackItem = audioService
						.getCurrentItem();
				if (trackItem != null && trackItem.hasLink()) {
					if (source.length() > 0) {
						source += " ";
					}
					source += trackItem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				source = describeItem(playlist.getCurrentItem());
			}
			if (source.length() == 0) {
				source = getString(R.string.listening_to,
						ColorNames.getName(this, defaultColor));
			}
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, source);
			startActivity(intent);
			break;
		case R.id.stop:
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null,
						this, audioService.getClass()));
			}
			break;
		default:
			itemHandled = false;
			break;
		}
		// The superclass sees the item only when it was not handled here.
		return itemHandled || super.onOptionsItemSelected(item);
	}

	/**
	 * Handle the activity being put in the background
	 */
	@Override
	protected void onPause() {
		super.onPause();
		// Store the first fully visible row so updateAdapter can restore it.
		saveListPosition();
		retainingInstance = false;
	}

	/**
	 * Prepares a dialog prior to showing.
	 * 
	 * @param id
	 *            - The id of the dialog to just before being shown
	 * @param dialog
	 *            - The dialog to be prepared
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo && trackInfoView != null) {
				// Title
				TextView view = (TextView) trackInfoView
						.findViewById(R.id.title_text);
				if (view != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						view.setText(trackInfoTitle);
					} else {
						view.setText(getString(R.string.track_has_no_title));
					}
				}
				// Artist
				View headerView = trackInfoView
						.findViewById(R.id.artist_heading);
				View lineView = trackInfoView
						.findViewById(R.id.artist_line);
				view = (TextView) trackInfoView
						.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (headerView != null) {
						headerView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (view != null) {
						view.setText(trackInfoArtist);
						view.setVisibility(View.VISIBLE);
					}
				} else {
					if (headerView != null) {
						headerView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (view != null) {
						view.setVisibility(View.GONE);
					}
				}
				// Album
				headerView = trackInfoView.findViewById(R.id.album_heading);
				lineView = trackInfoView
						.findViewById(R.id.album_line);
				view = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (headerView != null) {
						headerView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (view != null) {
						view.setText(trackInfoAlbum);
						view.setVisibility(View.VISIBLE);
					}
				} else {
					if (headerView != null) {
						headerView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (view != null) {
						view.setVisibility(View.GONE);
					}
				}
				// Year
				headerView = trackInfoView.findViewById(R.id.year_heading);
				lineView = trackInfoView.findViewById(R.id.year_line);
				view = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (headerView != null) {
						headerView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (view != null) {
						view.setText(trackInfoYear);
						view.setVisibility(View.VISIBLE);
					}
				} else {
					if (headerView != null) {
						headerView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (view != null) {
						view.setVisibility(View.GONE);
					}
				}
				// SHOUTcast
				headerView = trackInfoView
						.findViewById(R.id.shoutcast_heading);
				lineView = trackInfoView
						.findViewById(R.id.shoutcast_line);
				view = (TextView) trackInfoView
						.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null
						&& trackInfoShoutcast.length() > 0) {
					if (headerView != null) {
						headerView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (view != null) {
						view.setText(trackInfoShoutcast);
						view.setVisibility(View.VISIBLE);
					}
				} else {
					if (headerView != null) {
						headerView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (view != null) {
						view.setVisibility(View.GONE);
					}
				}
				// Description
				headerView = trackInfoView
						.findViewById(R.id.description_heading);
				lineView = trackInfoView
						.findViewById(R.id.description_line);
				view = (TextView) trackInfoView
						.findViewById(R.id.description_text);
				if (trackInfoDescription != null
						&& trackInfoDescription.length() > 0) {
					if (headerView != null) {
						headerView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (view != null) {
						view.setText(trackInfoDescription);
						view.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView
								.findViewById(R.id.scrollview);
						// The scroll is posted so it runs after the dialog's layout, when scrollTo
						// has a real content height.
						if (scrollView != null) {
							// Restore the saved scroll position once laid out
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (headerView != null) {
						headerView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (view != null) {
						view.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == DIALOG_GETTING_TRACK_INFO) {
			final AudioItem item = gettingTrackItem;
			if (item != null) {
				// A live stream whose URI equals lastBadHtml gets an empty result at once instead
				// of a new lookup. A null URI is never treated as new.
				if (item.type.isLiveStream()) {
					if (isNewBadHtml(item.uri)) {
						// Start the stream metadata lookup
						gettingTrackItem = item;
						MetadataTask.LookupListener lookupListener = new MetadataTask.LookupListener() {
							@Override
							public void onLookupResult(LookupResult result) {
								onTrackInfoReady(item, result);
							}

							@Override
							public void onLookupError(String input, int errorCode) {
								// Only codes -3 and -1 record the input, so the same url is not
								// looked up again. After any other error the next request retries.
								switch (errorCode) {
								case -3:
								case -1:
									lastBadHtml = input;
									break;
								default:
									break;
								}
							}
						};
						MetadataTask task = new MetadataTask(
								lookupListener);
						trackInfoTask = task;
						task.execute(new String[] { item.uri });
					} else {
						onTrackInfoReady(item, LookupResult.empty());
					}
				} else {
					gettingTrackItem = item;
					TrackInfoListener lookupListener = new TrackInfoListener() {
						@Override
						public void onTrackInfo(TrackInfo result) {
							onTrackInfoReady(item, result);
						}
					};

					if (item.isAsset()) {
						// Local asset
						AssetInfoTask task = new AssetInfoTask(
								lookupListener);
						trackInfoTask = task;
						try {
							String filename = item.uri;
							// The asset path is the playlist folder plus the file name. For
							// example, folder "a" and file "b.mp3" give "a/b.mp3". A null or empty
							// folder uses the file name alone.
							String dir = playlist.folder;
							String path = dir != null && !"".equals(dir) ? dir
									+ "/" + filename : filename;
							task.execute(new AssetFileDescriptor[] { getAssets()
									.openFd(path) });
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							gettingTrackItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public final void run() {
										onTrackInfoReady(item,
												LookupResult.empty());
									}
								});
							}
						}
					} else {
						// Local file
						FileMetadataTask task = new FileMetadataTask(
								lookupListener);
						trackInfoTask = task;
						task.execute(new String[] { item.uri });
					}
				}
			} else if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public final void run() {
						removeDialog(DIALOG_GETTING_TRACK_INFO);
						Toast.makeText(Audio204209.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
					}
				});
			}
		}
	}

	/**
	 * Handle preparing the options menu for display
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				MenuItem subItem;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					subItem = subMenu.findItem(R.id.shuffle_mode_off);
				} else {
					subItem = subMenu.findItem(R.id.shuffle_mode_on);
				}
				if (subItem != null) {
					subItem.setChecked(true);
				}
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				MenuItem subItem = null;
				int id = R.id.repeat_mode_off;
				switch (repeatMode) {
				case OFF:
					id = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					id = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					id = R.id.repeat_mode_all;
					break;
				default:
					id = R.id.repeat_mode_off;
					break;
				}
				subItem = subMenu.findItem(id);
				if (subItem != null) {
					subItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Callback for response to permission request, from ActivityCompat.
	 * 
	 * @param requestCode
	 *            - The request code passed into requestPermissions
	 * @param permissions
	 *            - The permissions that were requested
	 * @param grantResults
	 *            - The grant results for the corresponding permissions which is
	 *            either PERMISSION_GRANTED or PERMISSION_DENIED
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		// Only one permission is requested, so only the first result matters
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				// Proceed with setting the ringtone
				setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				// Proceed with setting the notification sound
				setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				// Proceed with setting the alarm sound
				setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			// It was not our permission
			super.onRequestPermissionsResult(requestCode, permissions,
					grantResults);
			break;
		}
		// Both pending fields are cleared after every result, including codes this activity did
		// not request.
		pendingType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Handle restarting the activity
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		// On return, follow the manager's state. An expanded list is expanded again locally, and a
		// saved one is reloaded if it is up to a day old.
		if (playlistExpandable) {
			AdHelper.refresh();
			PlaylistStatus status = Audio204209_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				// Expand the local playlist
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
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Indicate that this activity is retaining state
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves the instance state. Overridden to save additional instance members.
	 * 
	 * @param saveInstanceState
	 *            - A current instance state
	 */
	@Override
	public void onSaveInstanceState(Bundle saveInstanceState) {
		super.onSaveInstanceState(saveInstanceState);
		if (gettingTrackItem != null) {
			saveInstanceState.putParcelable("GettingTrackInfo",
					gettingTrackItem);
		}
		// The key must match the one read in onCreate.
		saveInstanceState.putString("LastBad7Html", lastBadHtml);

		saveInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView
					.findViewById(R.id.scrollview);
			if (scrollView != null) {
				// The scroll position is captured only while the info dialog is showing. Otherwise
				// the last stored value is saved.
				trackInfoScrollY = scrollView.getScrollY();
				saveInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		saveInstanceState.putString("TrackInfoTitle",
				trackInfoTitle);
		saveInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		saveInstanceState.putString("TrackInfoArtist",
				trackInfoArtist);
		saveInstanceState.putString("TrackInfoYear",
				trackInfoYear);
		saveInstanceState.putString("TrackInfoShoutcast",
				trackInfoShoutcast);
		saveInstanceState.putString(
				"TrackInfoDescription",
				trackInfoDescription);
		saveInstanceState.putBoolean(
				"StartProgressWhenActionReady",
				startProgressWhenReady);
		saveInstanceState.putBoolean(
				"NeedRefreshAction",
				needRefreshAction);
		saveInstanceState.putBoolean(
				"PlaylistIsExpandable",
				playlistExpandable);
		saveInstanceState.putString(
				"StatusText", statusText);
	}

	/**
	 * Handle starting the activity
	 */
	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getDefaultPlayMode(this);
		// If the audio service is not bound and not currently in the
		// process of binding, do so now.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.crystal.clear.sound.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra("com.crystal.clear.sound.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioCacheServiceReceiver == null) {
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			registerCacheReceiver(audioCacheServiceReceiver);
		}
		// A non-null receiver field means the receiver is registered. onStop unregisters it and
		// clears the field, keeping the pair balanced.
		if (audioServiceReceiver == null) {
			// Register a receiver for events from AudioService
			IntentFilter filter = new IntentFilter(
					"com.crystal.clear.sound.broadcast.STATE_CHANGED");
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
			// Register a receiver for events from SetRingtoneService
			IntentFilter filter = new IntentFilter(
					"com.crystal.clear.sound.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.crystal.clear.sound.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null) {
			// Register a receiver for events from
			// Audio204209_PlaylistManager
			IntentFilter filter = new IntentFilter(
					"com.crystal.clear.sound.Audio204209.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.crystal.clear.sound.Audio204209.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.crystal.clear.sound.Audio204209.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.crystal.clear.sound.Audio204209.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.crystal.clear.sound.Audio204209.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, filter);
			}
		}

		updateSeekBar();

	}

	@Override
	protected void onStop() {
		super.onStop();
		// The playlist is not saved while the manager reports it is busy.
		if (playlistExpandable
				&& !Audio204209_PlaylistManager.isSavingOrExpanding(
						this)) {
			// Save the local playlist
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceBound || serviceBinding) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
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
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
			audioCacheService = null;
		}
		if (audioCacheServiceReceiver != null) {
			unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}
		// These views are found again on next use by setTrackTitle and updateSeekBar.
		trackTitleView = null; // Don't hold onto the stale view
		seekBar = null;
		hideRefreshAction();
	}

	/**
	 * Event called when a swatch from the toolbar image is available
	 * 
	 * @param swatch
	 *            - The swatch from the toolbar image for the requested
	 *            background color or -1 if not available
	 * @param themeColor
	 *            - The color to use to stand out against the requested
	 *            background color
	 */
	@Override
	protected void onToolbarSwatchReady(int swatch, int themeColor) {
		// A swatch of -1 means no toolbar color. The controls keep their background, but the theme
		// color is still applied.
		if (swatch != -1) {
			toolbarColor = swatch;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColor(themeColor);
	}

	/**
	 * Tracks keep playing when the activity leaves the foreground.
	 */
	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Gets whether the parent activity (if any) is reachable
	 * 
	 * @return true - The parent activity is reachable<br/>
	 *         false - The parent activity is not reachable
	 */
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	/**
	 * Returns whether this is a detail activity
	 * 
	 * @return true - This is an detail activity<br/>
	 *         false - This is not an detail activity
	 */
	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Sets the content view.
	 */
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Check if the toolbar is enabled
	 * 
	 * @return true - Toolbar is enabled<br/>
	 *         false - Toolbar is not enabled
	 */
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Gets the array of class names used to build the parent hierarchy.
	 * 
	 * @return The string array of class names used to build the parent
	 *         hierarchy
	 */
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	private void showToast(String toastText) {
		if (toastText != null && toastText.length() > 0) {
			// A single Toast is reused so a quick series of messages replaces the text instead of
			// queueing.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(toastText);
				toast.show();
			}
		}
	}

	private void requestWriteSettingsPermission(int type, int trackIndex) {
		// Save the pending request
		pendingType = type;
		pendingTrackIndex = trackIndex;
		final String message = getString(R.string.write_settings_permission_request);
		// Show dialog before requesting the permission
		DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch(which) {
				case DialogInterface.BUTTON_POSITIVE:
					// The result comes back to onActivityResult under SETTINGS_REQUEST_CODE. A
					// negative answer or cancel clears the pending request.
					Intent intent = new Intent(
							Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.crystal.clear.sound"));
					startActivityForResult(intent, SETTINGS_REQUEST_CODE);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
				default:
					pendingType = -1;
					pendingTrackIndex = -1;
					break;
				}
			}
		};
		DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingType = -1;
				pendingTrackIndex = -1;
			}
		};
		showPermissionDialog(message, onClickListener, onCancelListener);
	}

	private void requestStoragePermission(int type, int trackIndex) {
		// Save the pending request
		pendingType = type;
		pendingTrackIndex = trackIndex;
		if (android.support.v4.content.ContextCompat
				.checkSelfPermission(this,
						Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			// Permission to write external storage has not yet been granted
			if (ActivityCompat
					.shouldShowRequestPermissionRationale(
							this,
							Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Permission was previously denied, explain before asking
				final String message = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog,
							int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat
									.requestPermissions(
											Audio204209.this,
											new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
											pendingType);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingType = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				};
				DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingType = -1;
						pendingTrackIndex = -1;
					}
				};
				showPermissionDialog(message, onClickListener, onCancelListener);
			} else {
				// First permission check (no decision made yet)
				ActivityCompat
						.requestPermissions(
								this,
								new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
								type);
			}
		} else {
			// Storage permission has already been granted.
			switch (type) {
			case 1:
				setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}
			pendingType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Helper to show a permission explanation dialog.
	 * 
	 * @param onClickListener
	 *            - Listener for positive/negative button clicks
	 * @param onCancelListener
	 *            - Listener for cancellation
	 */
	private void showPermissionDialog(String message,
			DialogInterface.OnClickListener onClickListener,
			DialogInterface.OnCancelListener onCancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener)
				.setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
	}

	private void savePlaylist() {
		Intent intent = new Intent(
				"com.crystal.clear.sound.Audio204209.PlaylistManager.action.SAVE",
				null, this, Audio204209_PlaylistManager.class);
		intent.putExtra("com.crystal.clear.sound.PlaylistManager.extra.FILENAME",
				"Audio204209_playlist.json");
		// The manager reads the playlist through this static setter, so it is set before the
		// service starts.
		Audio204209_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void loadPlaylist(long maxAgeMilliseconds) {
		Intent intent = new Intent(
				"com.crystal.clear.sound.Audio204209.PlaylistManager.action.LOAD",
				null, this, Audio204209_PlaylistManager.class);
		intent.putExtra("com.crystal.clear.sound.PlaylistManager.extra.FILENAME",
				"Audio204209_playlist.json");
		intent.putExtra("com.crystal.clear.sound.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMilliseconds);
		startService(intent);
	}

	/**
	 * Returns false for a null URI, and for a URI equal to lastBadHtml.
	 */
	private boolean isNewBadHtml(String html) {
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * Shows the given lookup result in the track info dialog for the given
	 * item.
	 * 
	 * @param result
	 *            - The result of the metadata lookup
	 */
	private void onTrackInfoReady(final AudioItem item, final LookupResult result) {
		// State is cleared at once. The dialog work is posted to the handler created with the
		// activity, so it runs on the main thread.
		trackInfoTask = null;
		gettingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					// Remove the progress dialog before showing the track info
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					setTrackInfo(item, result);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
				}
			});
		}
	}

	/**
	 * Shows the tags of a file or an asset with the item's own title and description. A null
	 * result leaves artist, album and year blank. Runs on the main thread.
	 */
	private void onTrackInfoReady(AudioItem item, TrackInfo result) {
		trackInfoTask = null;
		gettingTrackItem = null;
		removeDialog(DIALOG_GETTING_TRACK_INFO);
		setTrackInfo(item, null);
		if (result != null) {
			trackInfoArtist = result.artist;
			trackInfoAlbum = result.album;
			trackInfoYear = result.year;
		}
		trackInfoScrollY = 0;
		showingTrackInfo = true;
		showDialog(DIALOG_TRACK_INFO);
	}

	/**
	 * Stores the track info to be displayed by onPrepareDialog
	 */
	private void setTrackInfo(AudioItem item, LookupResult result) {
		// The result is compared to LookupResult.empty() by identity. A null or empty() result shows
		// only the title and an empty stream section.
		if (result != null && result != LookupResult.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			// With a stream title, the info title becomes the item title, a blank line, then the
			// stream title.
			if (result.getStreamTitle().length() > 0) {
				trackInfoTitle = item.title + lineSeparator + lineSeparator
						+ result.getStreamTitle();
			} else {
				trackInfoTitle = item.title;
			}
			trackInfoShoutcast = new StringBuilder()
					.append(result.status != 0 ? getString(R.string.metadata_status_online)
							: getString(R.string.metadata_status_offline))
					.append(lineSeparator)
					.append(getString(R.string.metadata_current_listeners,
							result.currentListeners,
							result.uniqueListeners))
					.append(lineSeparator)
					.append(getString(R.string.metadata_peak_listeners,
							result.peakListeners))
					.append(lineSeparator)
					.append(getString(R.string.metadata_max_listeners,
							result.maxListeners))
					.append(lineSeparator)
					.append(getString(R.string.metadata_bitrate,
							result.bitrate))
					.toString();
		} else {
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}
		// Artist, album and year are always empty here, so onPrepareDialog hides those sections.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	private void expandPlaylist() {
		Intent intent = new Intent(
				"com.crystal.clear.sound.Audio204209.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio204209_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Audio204209/playlist_679890_584538_204209";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClass = getClass().getName();
		// The manager starts from an empty list that already carries the ID and modes. It then
		// fills it from the resource arrays named below.
		Audio204209_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra(
				"com.crystal.clear.sound.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio204209_track_files);
		intent.putExtra(
				"com.crystal.clear.sound.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio204209_track_titles);
		intent.putExtra("com.crystal.clear.sound.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio204209_track_descriptions);
		intent.putExtra(
				"com.crystal.clear.sound.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio204209_track_types);
		intent.putExtra("com.crystal.clear.sound.PlaylistManager.extra.FILENAME",
				"Audio204209_playlist.json");
		// Saving after expansion is why PLAYLIST_EXPANDED does not call savePlaylist.
		intent.putExtra("com.crystal.clear.sound.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshAction();
	}

	/**
	 * Sets the given track as the system ringtone, notification sound or
	 * alarm sound.
	 * 
	 * @param trackIndex
	 *            - The index in the playlist of the track to set
	 * @param type
	 *            - The type of sound to set as: 1 ringtone, 2 notification,
	 *            4 alarm
	 */
	private void setAsRingtone(final int trackIndex, final int type) {
		// External storage must be mounted before any sound type can be set.
		if (Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(trackIndex)) {
					item = playlist.getItem(trackIndex);
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream,
										getRingtoneTypeName(type)),
								Toast.LENGTH_LONG).show();
					} else if (!hasTelephony()
							&& type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					} else {
						// Set the item as the ringtone
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.crystal.clear.sound.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.crystal.clear.sound.SetRingtoneService.AUDIO_FOLDER",
								playlist.folder);
						intent.putExtra("com.crystal.clear.sound.SetRingtoneService.RINGTONE_TYPE",
								type);
						startService(intent);
					}
				} else {
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(
					this,
					getString(R.string.unable_to_set_no_external_storage,
							getRingtoneTypeName(type)), Toast.LENGTH_LONG)
					.show();
		}
	}

	private String getRingtoneTypeName(int ringtoneType) {
		String result;
		switch (ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE:
			result = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			result = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			result = getString(R.string.alarm_sound);
			break;
		default:
			// Only 1 (ringtone), 2 (notification) and 4 (alarm) are valid. Any other value throws,
			// so the context-menu type 3 must be mapped to 4 before it reaches here.
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return result;
	}

	/**
	 * Check if there is telephony capability.
	 * 
	 * @return true If it is possible to get a phone call, false if there is no
	 *         telephony
	 */
	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having telephony. Only PHONE_TYPE_NONE reports
		// none.
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Check if app has permission to write system settings. From API 23 the
	 * user must grant this permission manually.
	 */
	private boolean canWriteSettings() {
		// Default value
		boolean hasPermission = true;
		// Before API 23 (M) this is always true. From M onward the user must grant WRITE_SETTINGS
		// on the system settings screen.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			hasPermission = Settings.System.canWrite(this);
		}
		return hasPermission;
	}

	private boolean isPlayingCurrentPlaylist() {
		return audioService != null && playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Checks whether the cached copy of the given track exists on storage
	 */
	boolean isCachedFileExisting(String uri) {
		// An empty or null URI, or an unbound cache service, gives false without touching storage.
		return audioCacheService != null && uri != null && uri.length() > 0
				&& new File(audioCacheService.getPath(uri)).exists();
	}

	/**
	 * Hands the given playlist to AudioService, keeping the service's current
	 * track selected in it.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist musicPlaylist = audioService.getPlaylist();
			if (musicPlaylist != null) {
				Playlist.clearPending();
				// The service's list is compared with the current field, not with newPlaylist. If
				// they differ and the service's list is not the same list as newPlaylist, the
				// method returns early and the service keeps its own list untouched.
				if (!musicPlaylist.matches(playlist)) {
					if (!musicPlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// Carry the service's current track into the new list. Keep the old index when
					// it still points at the item the service reports as current. Otherwise look
					// the item up, first by item and then by its URI. For example, if the playing
					// item sat at index 3 and is at index 5 in the new list, index 5 becomes
					// current.
					int adjIndex = musicPlaylist.getCurrentIndex();
					if (adjIndex == -1
							|| !AudioItem.areSame(newPlaylist.getItem(adjIndex),
									audioService.getCurrentItem())) {
						// The old index isn't correct for the new list
						AudioItem oldItem = audioService.getCurrentItem();
						if (oldItem != null) {
							adjIndex = newPlaylist.indexOf(oldItem);
							if (adjIndex == -1) {
								adjIndex = newPlaylist.indexOfUri(oldItem.uri);
							}
						} else {
							adjIndex = -1;
						}
					}
					// A lookup result of -1, or any other invalid index, leaves newPlaylist's own
					// current index as it was.
					if (newPlaylist.isValidIndex(adjIndex)) {
						newPlaylist.setCurrentIndex(adjIndex);
					}
				}
				// Copy the live player state so the list and adapter show the service's real
				// state.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 0;
		}
	}

	/**
	 * Plays the clicked item.
	 * 
	 * @param adapterPosition
	 *            - The adapter position of the item that was clicked
	 */
	@Override
	public final void onItemClick(int adapterPosition) {
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (adapterPosition >= 0) {
			// With the DOWNLOAD play mode, a track the cache does not hold yet is downloaded
			// first and plays once it has arrived.
			AudioItem item = playlist != null ? playlist.getItem(adapterPosition) : null;
			if (playerType == PlayerMode.DOWNLOAD && item != null && item.isDownloadable()
					&& audioCacheService != null && !isCachedFileExisting(item.uri)) {
				audioCacheService.download(item.uri, false, true);
			} else {
				playTrack(adapterPosition);
			}
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Primes and starts a track for play from the playlist
	 * 
	 * @param index
	 *            - The index in the playlist to prime and start
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			// The local current index moves even when no service is bound.
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
				.getAdapter();
		// This relies on adapter positions matching playlist indexes.
		AudioItem trackItem = adapter != null ? (AudioItem) adapter
				.getItem(index) : null;
		if (trackItem != null && audioService != null) {
			// Send list to the service
			audioService.setPlaylist(playlist);
			audioService.playerType = 0;
			audioService.setAutoplay(false);
			Intent intent = new Intent(audioService
					.getPlayAction(), null, this, audioService
					.getClass());
			intent.putExtra("com.crystal.clear.sound.extra.TRACK_INDEX", index);
			startService(intent);
			// Clearing the view makes updateSeekBar fetch the new now-playing text.
			trackTitleView = null;
			// If not yet bound, the play intent is reused to bind, and onServiceConnected
			// refreshes the controls.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, playerConnection,
						Context.BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}

	/**
	 * Fills the context menu for the long clicked item
	 * 
	 * @param position
	 *            - The adapter position of the item that was long clicked
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		// Each entry's group is its action and its item ID is the row position, as read back in
		// onContextItemSelected. Ringtone is offered only on devices with telephony.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(SHOW_TRACK_INFO_ACTION, position, 0,
						R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (showRingtoneOption && hasTelephony()) {
				menu.add(1, position, 0,
						R.string.audio_context_menu_ringtone);
			}
			if (showNotificationOption) {
				menu.add(2, position, 0,
						R.string.audio_context_menu_notification_sound);
			}
			if (showAlarmOption) {
				menu.add(3, position, 0,
						R.string.audio_context_menu_alarm_sound);
			}
			if (showShareOption) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Applies the foreground color to the music controls. If -1, the color is
	 * taken from the toolbar theme.
	 */
	private void applyThemeColor(int color) {
		// With -1 and no toolbar theme attribute, themeColor keeps its previous value, which
		// starts as 0xdfffffff.
		if (color == -1) {
			// Use the Toolbar theme as the default
			int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				themeColor = ThemeUtils.getForegroundColor(ThemeUtils
						.resolveTheme(this, toolbarTheme));
			}
		} else {
			themeColor = color;
		}
		// The inactive color equals the theme color unless the toolbar theme supplies a separate
		// one.
		inactiveColor = themeColor;
		int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			inactiveColor = ThemeUtils.getInactiveColor(
					ThemeUtils.resolveTheme(this, toolbarTheme), themeColor);
		}
		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(themeColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(themeColor);
		}
		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(themeColor,
					PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(themeColor,
					PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(inactiveColor,
					PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(inactiveColor,
					PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(themeColor);
		}
	}

	/**
	 * Helper to describe a track for sharing
	 * 
	 * @param item
	 *            The track item to describe
	 * 
	 * @return The description of the track
	 */
	private String describeItem(AudioItem item) {
		String description;
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				description = title;
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean haveArtist = artist != null && artist.length() > 0;
				boolean haveAlbum = album != null && album.length() > 0;
				boolean haveYear = year != null && year.length() > 0;
				if (haveArtist || haveAlbum || haveYear) {
					// Details are joined with ", " in the order artist, album, year. For example,
					// "Song", "Art" and "1999" with no album give "Song (Art, 1999)". Any URL
					// follows after a space.
					String details = title + " (";
					if (haveArtist) {
						details += artist;
						if (haveAlbum)
							details += ", " + album;
						if (haveYear) {
							details += ", " + year;
						}
					} else if (haveAlbum) {
						details += album;
						if (haveYear) {
							details += ", " + year;
						}
					} else if (haveYear) {
						details += year;
					}
					description = details + ")";
				}
				// Add the URL if it is set
				if (item.hasLink()) {
					if (description.length() > 0) {
						description += " ";
					}
					description += item.uri;
				}
			} else {
				String url = item.uri;
				if (url != null && url.length() > 0) {
					description = item.uri;
				} else {
					description = "";
				}
			}
		} else {
			description = "";
		}
		// The result is always wrapped in the listening_to string, even when the description is
		// empty.
		return getString(R.string.listening_to, description);
	}

	/**
	 * Updates the seek bar and the current and total time text views
	 */
	private void updateSeekBar() {
		// The seek bar is looked up again on every call because onStop drops it.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);
				boolean isTrackPrepared = audioService.isPrepared();
				if (isTrackPrepared) {
					// The seek bar's range is the service duration, so progress and the time
					// labels share the same units.
					seekBar.setMax(audioService.getDuration());
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int seekPosition = audioService.getPosition();
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormatter.format(seekPosition));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int durationMilliseconds = audioService.getDuration();
					if (durationMilliseconds != -1) {
						setTotalTimeText(TimeFormatter
								.format(durationMilliseconds));
					} else {
						setTotalTimeText("0:00");
					}
					boolean isPlaying = audioService.isPlaying();
					if (isPlaying) {
						seekBar.postDelayed(seekBarUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
				// Only user drags seek, and only while the service plays this activity's list. The
				// time label follows the drag either way.
				SeekBar.OnSeekBarChangeListener changeListener = new SeekBar.OnSeekBarChangeListener() {

					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress,
							boolean fromUser) {
						if (fromUser && audioService != null) {
							// This seek bar only affects the current
							// playlist
							if (isPlayingCurrentPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter
									.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) {
					}
				};
				seekBar.setOnSeekBarChangeListener(changeListener);
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Resets the seek bar and the current time text
	 */
	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * Updates the start/pause button
	 * 
	 * @param playing
	 *            - Set to true to show the pause button, set to false to show
	 *            the play button
	 */
	private void updatePlayPauseButtons(boolean playing) {
		// The pause button shows only while the service plays this activity's list.
		boolean showPause = playing && isPlayingCurrentPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R
					.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R
					.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Starts blinking the current time label
	 */
	private void startBlinking() {
		if (blinkHandler != null) {
			blinkHandler.start();
		}
	}

	/**
	 * Stops blinking and makes the current time label visible
	 */
	private void stopBlinking() {
		// If the time view has not been found yet, blinking is not stopped.
		if (blinkHandler != null && currentTimeView != null) {
			blinkHandler.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	// Hooks that currently have no effect
	private static boolean shouldUpdateSeekBar() {
		return true;
	}

	private static boolean checkSeekBar() {
		return false;
	}

	private static boolean shouldUpdateNowPlaying() {
		return true;
	}

	private static boolean updateCacheStatus() {
		return false;
	}

	/**
	 * Updates the seek bar position once a second while playing.
	 */
	private Runnable seekBarUpdater = new Runnable() {

		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int seekPosition = audioService.getPosition();
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormatter
								.format(seekPosition));
					} else {
						seekBar.setProgress(seekPosition);
						setCurrentTimeText("0:00");
					}
					// Do not repost unless still playing
					if (audioService
							.isPlaying()) {
						seekBar.postDelayed(seekBarUpdater, 1000L);
					}
				} else {
					checkSeekBar();
				}
			}
		}
	};

	/**
	 * Sets and updates the title for the track and status of playback
	 * 
	 * @param title
	 *            - The title of the track
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Updates the current time position
	 * 
	 * @param text
	 *            - The text string representing the time position
	 */
	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * Updates the total time/duration
	 * 
	 * @param text
	 *            - The text string representing the duration
	 */
	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	private void updateAdapter() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(
						this, this, this, playlist, R.layout.audio_list_row_audio204209));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
						.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			// The list position lives in the activity's own preferences, separate from the
			// ACTIVITY_PREFS_NAME file that holds the modes.
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				int savedIndex = prefs.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(savedIndex);
				}
			}
			if (pendingInitialPlay && playlist != null && audioService != null) {
				boolean matching = playlist
						.isSamePlaylist(audioService.getPlaylist());
				// The initial play runs only when the service is stopped, or paused on a different
				// list.
				if (audioService.isStopped() || (audioService.isPaused() && !matching)) {
					playTrack(0);
				}
				pendingInitialPlay = false;
			}
		}
	}

	private void saveListPosition() {
		if (layoutManager != null) {
			int listIndex = layoutManager
					.findFirstCompletelyVisibleItemPosition();
			// When no row is fully visible, position 0 is stored.
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (playlist != null) {
						editor.putString("playerState",
								playlist.playbackState.name());
						editor.putInt("currentTrack",
								playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Without a menu item yet, the flag makes onCreateOptionsMenu start the progress later.
	 */
	private void showRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
			startProgressWhenReady = false;
		} else {
			// Set a flag to start the refresh progress when ready.
			startProgressWhenReady = true;
		}
	}

	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Checks the cache state of every track in the playlist against the
	 * player and the storage, and refreshes the list if anything changed.
	 */
	final class CacheSyncTask extends AsyncTask {

		Audio204209 activity; // Calling activity

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean needRefresh;
			if (activity.playlist != null && activity.audioCacheService != null) {
				boolean storageAvailable = ConnectivityUtils.isStorageAvailable();
				boolean autoDownloadEnabled = ConnectivityUtils.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					boolean playingCurrentPlaylist = activity.playlist
							.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem audioItem = playingCurrentPlaylist ? activity.audioService
							.getCurrentItem() : AudioItem.empty();
					int trackCount = activity.playlist.size();
					needRefresh = false;
					for (int trackIndex = 0; trackIndex < trackCount && !isCancelled(); trackIndex++) {
						AudioItem trackItem = activity.playlist
								.getItem(trackIndex);
						if (trackItem != null) {
							String trackUri = trackItem.uri;
							boolean isTrackCurrent = trackItem
									.isSameTrack(audioItem);
							if (activity.audioCacheService.containsItem(trackUri)) {
								CacheItem item = activity.audioCacheService
										.getItem(trackUri);
								// A downloaded item whose file is gone is no
								// longer cached
								if (item.downloaded
										&& !(storageAvailable && activity
												.isCachedFileExisting(trackUri))) {
									activity.audioCacheService
											.setDownloaded(trackUri, false);
									needRefresh = true;
								}
								CacheItem.CacheStatus cacheStatus = item.status;
								// A queued download is started again only while the network is up
								// and the track is a downloadable non-live item.
								if (autoDownloadEnabled
										&& cacheStatus == CacheItem.CacheStatus.QUEUED) {
									// Ensure a requested download has started.
									if (trackItem.isDownloadable()
											&& !trackItem.type.isLiveStream()) {
										activity.audioCacheService
												.download(trackItem.uri, false, false);
									}
								} else if ((cacheStatus == CacheItem.CacheStatus.PLAYING
										|| cacheStatus == CacheItem.CacheStatus.STREAMING)
										&& (!playingCurrentPlaylist || !isTrackCurrent)) {
									// Not the current track, just reset it
									activity.audioCacheService.setStatus(trackUri,
											CacheItem.CacheStatus.STOPPED);
									needRefresh = true;
								}
							}
							if (playingCurrentPlaylist
									&& isTrackCurrent) {
								if (activity.audioService
										.isPlaying()) {
									if (activity.audioService
											.isStreaming()) {
										activity.audioCacheService
												.setStatus(
														trackUri,
														CacheItem.CacheStatus.STREAMING);
										needRefresh = true;
									} else {
										activity.audioCacheService
												.setStatus(
														trackUri,
														CacheItem.CacheStatus.PLAYING);
										needRefresh = true;
									}
								} else if (activity.audioService
										.isPaused()) {
									activity.audioCacheService
											.setStatus(
													trackUri,
													CacheItem.CacheStatus.PAUSED);
									needRefresh = true;
								}
							}
						}
					}
				} else {
					int trackCount = activity.playlist.size();
					needRefresh = false;
					for (int trackIndex = 0; trackIndex < trackCount && !isCancelled(); trackIndex++) {
						AudioItem trackItem = activity.playlist.getItem(trackIndex);
						if (trackItem != null) {
							String trackUri = trackItem.uri;
							if (activity.audioCacheService.containsItem(trackUri)
									&& activity.audioCacheService.getItem(trackUri).downloaded
									&& !(storageAvailable && activity
											.isCachedFileExisting(trackUri))) {
								activity.audioCacheService.setDownloaded(trackUri, false);
								needRefresh = true;
							}
						}
					}
				}
			} else {
				needRefresh = false;
			}
			return needRefresh;
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean needRefresh = (Boolean) result;
			// The list is refreshed only when something changed and the task was not cancelled.
			if (!isCancelled() && needRefresh && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView
						.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

	}
}

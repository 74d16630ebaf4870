/*
 * Drives a radio-style playlist screen: rows in a RecyclerView, a play/pause/stop bar, share and
 * refresh menu actions, per-row context actions and a track-info dialog. Playback never happens
 * here; every command goes as an intent to AudioService, which onStart binds and onStop unbinds,
 * and AudioServiceReceiver turns the service's broadcasts back into UI state. The playlist is
 * either built straight from resource arrays or loaded and expanded by
 * Radio190785_PlaylistManager, which hands it over through a static slot and answers with
 * broadcasts to PlaylistManagerReceiver. The playlist field, the audio service reference and the
 * cache service reference tie these paths together.
 */
package com.crystal.clear.sound;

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
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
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
 * Registers itself as the control bar's click listener and, through updateAdapter, as the
 * adapter's row click and long-click listener.
 */
public class Radio190785 extends AndromoActivity
	implements
		View.OnClickListener,
		PlaylistAdapter.OnItemClickListener,
		PlaylistAdapter.OnItemLongClickListener
{
	private static boolean firstLaunch = true;

	// Service
	private AudioService audioService;
	/**
	 * Cache service reference taken from the binder in cacheConnection; it is null until that
	 * connection arrives and again after onStop, so its uses here check it first.
	 */
	private AudioCacheService audioCacheService;
	/**
	 * True only between onServiceConnected and a disconnect or onStop; playTrackAt binds again
	 * while it is false.
	 */
	private boolean serviceBound = false;
	/**
	 * Set as soon as bindService is called, before the connection arrives, so onStart does not
	 * bind twice; onStop unbinds when either this or serviceBound is set.
	 */
	private boolean serviceBindRequested = false;
	/**
	 * Tracks the cache service binding: onStart binds only while it is false, and onStop unbinds
	 * and clears the reference while it is true.
	 */
	private boolean cacheBound;

	// Broadcast receiver
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private AudioCacheServiceReceiver cacheReceiver;

	// Playlist and manager
	private Playlist playlist;
	private CacheClient cacheClient;
	/**
	 * Latest cache sync task; syncCache replaces it on each call and onStop cancels the one held
	 * here.
	 */
	private Radio190785.CacheRefreshTask cacheTask;
	/**
	 * True when the playlist's tracks must be expanded by the playlist manager rather than used as
	 * listed; it decides whether the refresh item exists, whether onRestart reloads and whether
	 * onStop saves.
	 */
	private boolean playlistExpandable;
	/**
	 * Request to start the first track once both the playlist and the service are present;
	 * onServiceConnected and updateAdapter each clear it after acting, and onCreate resets it.
	 */
	private boolean autoPlayPending;

	// Playback UI controls
	private SeekBar seekBar;
	private TextView trackTitleView;
	private TextView timeCurrentView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * Last text given to setTrackTitle, kept even when the title view is missing, so it can be
	 * saved and shown again after recreation and compared with the no-track string when the player
	 * stops.
	 */
	private String statusText;

	// BlinkHandler
	private boolean blinkVisible = false;
	/**
	 * Handler used to post track-info results back to the UI; it is created with the field, so on
	 * the thread that builds the activity.
	 */
	private final Handler handler = new Handler();
	/**
	 * Blinks the elapsed-time text while playback of this playlist is paused; it is started on a
	 * Paused state and stopped, with the view forced visible, on Preparing, Playing and Stopped.
	 */
	private BlinkHandler blinkHandler = new BlinkHandler(new Runnable()
	{
		@Override
		public void run()
		{
			// Toggle the time display on each tick
			if (Radio190785.this.timeCurrentView != null)
			{
				if (Radio190785.this.blinkVisible)
					Radio190785.this.timeCurrentView.setVisibility(View.VISIBLE);
				else
					Radio190785.this.timeCurrentView.setVisibility(View.INVISIBLE);
				Radio190785.this.blinkVisible = !Radio190785.this.blinkVisible;
			}
		}
	});

	// Colors
	private int toolbarColor;
	/**
	 * Minus one means not chosen yet; onCreate then takes the default from ColorNames, and sharing
	 * falls back to the ColorNames name for this value.
	 */
	int themeColor = -1;
	/**
	 * Tint for the play, pause and stop icons and for the title and time text; applyToolbarTheme
	 * replaces it.
	 */
	private int contentColor = 0xDFFFFFFF;
	private int toolbarAccentColor = 0xDFFFFFFF;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	// Options menu state
	private MenuItem refreshMenuItem;
	/**
	 * Set when the refresh spinner is asked for before the menu exists, so that
	 * onCreateOptionsMenu starts it once the item is found; saved across recreation.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the options menu keeps the refresh item; it is true only for expandable playlists.
	 */
	private boolean needRefreshAction;

	/**
	 * One Toast reused by showToast, so a new message replaces the one on screen instead of
	 * queueing behind it.
	 */
	private Toast toast = null;

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * Minus one for the status bar color keeps the current background; any other value also paints
	 * the control bar. The item color goes to applyToolbarTheme, where minus one again means
	 * reading it from the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int statusBarColor, int toolbarItemColor)
	{
		// Recolor toolbar - use non-default color if present
		if (statusBarColor != -1)
		{
			this.toolbarColor = statusBarColor;

			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null)
				controls.setBackgroundColor(this.toolbarColor);
		}

		applyToolbarTheme(toolbarItemColor);
	}

	@Override
	protected boolean isParentReachable()
	{
		return navigationHelper.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();

	/**
	 * Builds the views, restores saved state, then takes one of three playlist paths: load or
	 * expand through the manager, build from resources, or wait for a manager run already in
	 * progress. Binding to the services waits for onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Becomes true when a track-info lookup was still pending at save time. Like an open info
		// dialog, this drops the age limit on the saved playlist below to zero.
		boolean restoredIsShowingTrackInfo = false;

		setToolbarTitle(R.string.Radio190785_activity_title);

		// Swaps the control stub for the radio control layout; NO_ID keeps the inflated layout's
		// own id instead of giving it the stub's.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

		if (stub != null)
		{
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			View stubView = stub.inflate();
			if (stubView == null)
				stub.setVisibility(View.GONE);
		}

		// A button may already be cached, so each lookup runs only while its field is null; the
		// activity is the click listener for all three.
		if (this.playButton == null)
			this.playButton = (ImageButton) findViewById(R.id.play);
		if (this.playButton != null)
			this.playButton.setOnClickListener(this);

		if (this.pauseButton == null)
			this.pauseButton = (ImageButton) findViewById(R.id.pause);
		if (this.pauseButton != null)
			this.pauseButton.setOnClickListener(this);

		if (this.stopButton == null)
			this.stopButton = (ImageButton) findViewById(R.id.stop);
		if (this.stopButton != null)
			this.stopButton.setOnClickListener(this);

		// The recycler is used without a null check here and in later methods, so audio_main has
		// to contain it.
		this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
		this.recyclerView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);

		if (this.themeColor == -1)
			this.themeColor = ColorNames.getDefault(this);

		// Restores what onSaveInstanceState wrote, under the same keys; a string missing from the
		// bundle comes back null.
		if (savedInstanceState != null)
		{
			this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.lastBadHtml = savedInstanceState.getString("LastBad" + "7" + "Html");
			this.pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (this.pendingTrack != null)
				restoredIsShowingTrackInfo = true;
			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			this.statusText = savedInstanceState.getString("StatusText");
			// Shows the restored status text at once, before the service is bound.
			if (this.statusText != null)
				setTrackTitle(this.statusText);

			this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		this.autoPlayPending = false;

		// When the manager is not already loading or expanding, the playlist path is decided here;
		// otherwise a run started earlier answers through PlaylistManagerReceiver.
		if (!Radio190785_PlaylistManager.isLoadingOrExpanding(this))
		{
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio190785_track_types, R.array.Radio190785_track_files);
			if (this.playlistExpandable)
			{
				this.needRefreshAction = true;

				// Load currently-saved playlist. No age limit applies
				// while track info is showing.
				long maxAge = (this.showingTrackInfo || restoredIsShowingTrackInfo) ? 0L
						: 24L * 3600L * 1000L;
				// Passes 24 * 3600 * 1000 = 86,400,000 ms, one day, in the normal case and zero
				// while track info is showing or pending. When nothing is loaded, the manager
				// answers PLAYLIST_NOT_LOADED and the receiver then calls expandPlaylist.
				startPlaylistLoad(maxAge);
			}
			else
			{
				// Not expandable: the playlist is built here from the four resource arrays with no
				// service round trip, shuffle taken from preferences and repeat off, then shown at
				// once.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = "Radio190785/radio_playlist_679890_584538_190785";
				expander = expander.withResources(this, R.array.Radio190785_track_files, R.array.Radio190785_track_titles, R.array.Radio190785_track_descriptions, R.array.Radio190785_track_types);
				expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				expander.shuffleMode = getPlaylistMode();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.ownerClass = getClass().getName();
				this.playlist = expander.build();
				updateAdapter();
			}
		}
		else
		{
			// A manager run is already under way: a fresh start recomputes the expandable flag,
			// while a recreated activity keeps its saved values.
			if (savedInstanceState == null)
			{
				this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio190785_track_types, R.array.Radio190785_track_files);
				this.needRefreshAction = playlistExpandable;
			}
			// If playlist is starting, start the refresh animation
			if (Radio190785_PlaylistManager.isExpanding(this))
				startRefreshAnimation();
		}

		// The hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Initialize display rotation state
		Display disp = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (disp != null)
			this.displayRotation = disp.getRotation();

		// Colors the controls from the toolbar theme now; onToolbarSwatchReady may recolor them
		// later with a palette color.
		applyToolbarTheme(-1);
	}

	/**
	 * Asks the manager service to read the saved playlist file. The result arrives as a broadcast,
	 * not a return value, and PlaylistManagerReceiver then takes the list from the manager's
	 * static current playlist.
	 */
	private void startPlaylistLoad(long maxAgeMillis)
	{
		Intent intent = new Intent(
				"com.crystal.clear.sound.Radio190785.PlaylistManager.action.LOAD",
				null,
				Radio190785.this,
				Radio190785_PlaylistManager.class);
		intent.putExtra("com.crystal.clear.sound.PlaylistManager.extra.FILENAME",
				"Radio190785_playlist.json");
		intent.putExtra("com.crystal.clear.sound.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Starts a fresh expansion of the resource arrays by the manager service, which saves the
	 * result afterwards and broadcasts PLAYLIST_EXPANDED or an ERROR status. The refresh spinner
	 * runs until one of those arrives.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent(
				"com.crystal.clear.sound.Radio190785.PlaylistManager.action.EXPAND",
				null,
				getApplicationContext(),
				Radio190785_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Radio190785/radio_playlist_679890_584538_190785";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClass = getClass().getName();
		// The shell carries the id and modes but no tracks; it is put in the manager's static slot
		// before the intent is sent, so it is already there when the service handles the intent.
		Radio190785_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("com.crystal.clear.sound.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio190785_track_files);
		intent.putExtra("com.crystal.clear.sound.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio190785_track_titles);
		intent.putExtra("com.crystal.clear.sound.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio190785_track_descriptions);
		intent.putExtra("com.crystal.clear.sound.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio190785_track_types);
		intent.putExtra("com.crystal.clear.sound.PlaylistManager.extra.FILENAME",
				"Radio190785_playlist.json");
		intent.putExtra("com.crystal.clear.sound.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		startRefreshAnimation();
	}

	/**
	 * Picks the content color: the theme's foreground when given minus one, or else the passed
	 * color. It derives an inactive accent from it when the toolbar theme exists, then tints
	 * whichever control views are present.
	 */
	private void applyToolbarTheme(int themeItemColor)
	{
		if (themeItemColor == -1)
		{
			int toolbarThemeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (toolbarThemeResId != 0)
				this.contentColor = ThemeUtils.getForegroundColor(ThemeUtils.resolveTheme(this, toolbarThemeResId));
		}
		else
			this.contentColor = themeItemColor;

		this.toolbarAccentColor = this.contentColor;

		int toolbarThemeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (toolbarThemeResId != 0)
		{
			this.toolbarAccentColor = ThemeUtils.getInactiveColor(ThemeUtils.resolveTheme(this, toolbarThemeResId),
					this.contentColor);
		}

		// Apply the content color to the control views.
		ImageView play = (ImageView) findViewById(R.id.play);
		// SRC_IN keeps each icon's shape and fills its pixels with the content color.
		if (play != null)
			play.setColorFilter(this.contentColor, PorterDuff.Mode.SRC_IN);

		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null)
			pause.setColorFilter(this.contentColor, PorterDuff.Mode.SRC_IN);

		TextView text = (TextView) findViewById(R.id.track_title);
		if (text != null)
			text.setTextColor(this.contentColor);
		text = (TextView) findViewById(R.id.time_current);
		if (text != null)
			text.setTextColor(this.contentColor);
		ImageView stop = (ImageView) findViewById(R.id.stop);
		if (stop != null)
			stop.setColorFilter(this.contentColor, PorterDuff.Mode.SRC_IN);
	}

	/**
	 * With an empty body and no super call, the base class's handling of this hint does not run
	 * for this screen.
	 */
	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * Polls the service once a second while it plays, writing the position to the seek bar when
	 * one exists and to the time text, and reschedules itself through the view it updated. When
	 * playback has stopped it does not repost, so the loop ends by itself.
	 */
	private Runnable progressRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			if (Radio190785.this.audioService != null)
			{
				if (Radio190785.this.seekBar != null)
				{
					// Preload case: show progress bar
					int position = Radio190785.this.audioService.getPosition();
					// A position of minus one means the service has none yet, so the time reads
					// 0:00.
					if (position != -1)
					{
						Radio190785.this.seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					}
					else
					{
						Radio190785.this.seekBar.setProgress(position);
						setTimeText("0:00");
					}
					// Each run queues at most one follow-up, posted through the seek bar so it
					// runs on the UI thread.
					if (Radio190785.this.audioService.isPlaying())
						Radio190785.this.seekBar.postDelayed(
								Radio190785.this.progressRunnable, 1000);
				}
				else
				{
					// Stream case: show time in lieu of progress bar
					int position = Radio190785.this.audioService.getPosition();
					if (position != -1)
						setTimeText(TimeFormatter.format(position));
					else
						setTimeText("0:00");
					if (Radio190785.this.audioService.isPlaying())
						Radio190785.this.timeCurrentView.postDelayed(
								Radio190785.this.progressRunnable, 1000);
				}
			}
		}
	};

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	/**
	 * On return from the stopped state, an expandable playlist is refreshed according to the
	 * manager's last status: EXPANDED triggers a new expansion, SAVED a reload limited to one day,
	 * and any other status does nothing here.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		if (this.playlistExpandable)
		{
			AdHelper.refresh();
			PlaylistStatus status = Radio190785_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (status == PlaylistStatus.SAVED)
				startPlaylistLoad(24L * 3600L * 1000L);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Writes every value that onCreate reads back. The scroll offset is taken from the open info
	 * dialog at save time, and the lookup item is written only when one is pending.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (this.pendingTrack != null)
			outState.putParcelable("GettingTrackInfo", this.pendingTrack);
		outState.putString("LastBad7Html", this.lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		if (this.showingTrackInfo && this.trackInfoView != null)
		{
			View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				this.trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", this.trackInfoTitle);
		outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
		outState.putString("TrackInfoArtist", this.trackInfoArtist);
		outState.putString("TrackInfoYear", this.trackInfoYear);
		outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		outState.putString("TrackInfoDescription", this.trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		outState.putString("StatusText", this.statusText);
	}

	/**
	 * Cancels a running track-info lookup with interruption and drops the item and service
	 * references held by this instance.
	 */
	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		if (this.trackInfoTask != null)
		{
			this.trackInfoTask.cancel(true);
			this.trackInfoTask = null;
		}
		this.pendingTrack = null;
		this.audioService = null;
	}

	/**
	 * Handles taps on the control bar and indicators. Commands go to the service as intents built
	 * from its own action names and class. Prev and next act on the service only when it holds
	 * this playlist; otherwise they move this playlist's cursor and redraw the rows.
	 */
	@Override
	public void onClick(View v)
	{
		if (v == null)
			return;

		int id = v.getId();
		if (id == R.id.play)
		{
			if (audioService != null)
			{
				// The service gets this playlist and player type 3 before the play intent, so it
				// plays from this list; the index is the playlist's cursor, or 0 when there is no
				// playlist.
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				Intent intent = new Intent(audioService.getPlayAction(), null,
						Radio190785.this, audioService.getClass());
				int playIndex = playlist != null ? playlist.getCurrentIndex() : 0;
				intent.putExtra("com.crystal.clear.sound.extra.TRACK_INDEX", playIndex);
				intent.putExtra("com.crystal.clear.sound.extra.PLAYER_TYPE", 3);
				startService(intent);

				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause)
		{
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getPauseAction(), null,
						Radio190785.this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.stop)
		{
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getStopAction(), null,
						Radio190785.this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.prev)
		{
			if (isPlayingThisPlaylist())
			{
				Intent intent = new Intent(audioService.getPreviousAction(), null,
						Radio190785.this, audioService.getClass());
				startService(intent);
			}
			else if (playlist != null)
			{
				playlist.previous();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
		}
		else if (id == R.id.next)
		{
			if (isPlayingThisPlaylist())
			{
				Intent intent = new Intent(audioService.getNextAction(), null,
						Radio190785.this, audioService.getClass());
				startService(intent);
			}
			else if (playlist != null)
			{
				playlist.advance(Playlist.AdvanceReason.MANUAL);

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
		}
		else if (id == R.id.indicator_shuffle)
		{
			// Shuffle toggles between its two modes and stores the choice through setPlaylistMode.
			if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
			else
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
		}
		else if (id == R.id.indicator_repeat)
		{
			// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, starting from this
			// playlist's mode, or OFF when there is none; for example, a tap while on ONE_TRACK
			// selects ALL_TRACKS.
			Playlist.RepeatMode repeatMode = this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;

			switch (repeatMode)
			{
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
					break;

				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
					break;

				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF,
							getString(R.string.repeat_is_off));
					break;

				default:
					break;
			}
		}
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Saves the scroll position and cursor each time the screen loses focus, and clears the retain
	 * flag that onRetainCustomNonConfigurationInstance sets.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		savePreferences();
		this.retainingInstance = false;
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio190785_activity_title);
	}

	/**
	 * Evaluates to radio_event: the lower-cased type name plus _event.
	 */
	private static String getAnalyticsEventName()
	{
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Builds the share text for one item: the title, then album, genre and year in brackets, the
	 * present parts comma-separated, then the link when the item has one, all placed into the
	 * listening_to string. Example: title Song, album A, no genre and year 1999 give Song (A,
	 * 1999). An item with no title uses its URI alone, and a null item gives an empty track part.
	 */
	private String formatTrackText(AudioItem item)
	{
		String trackTitle = "";

		if (item != null)
		{
			String s = item.title;
			if (s != null && s.length() > 0)
			{
				trackTitle = s;

				String album = item.album;
				String genre = item.genre;
				String year = item.year;

				boolean haveAlbum = album != null && album.length() > 0;
				boolean haveGenre = genre != null && genre.length() > 0;
				boolean haveYear = year != null && year.length() > 0;

				if (haveAlbum || haveGenre || haveYear)
				{
					trackTitle += " (";
					if (haveAlbum)
					{
						trackTitle += album;
						if (haveGenre)
							trackTitle += ", " + genre;
						if (haveYear)
							trackTitle += ", " + year;
					}
					else if (haveGenre)
					{
						trackTitle += genre;
						if (haveYear)
							trackTitle += ", " + year;
					}
					else if (haveYear)
						trackTitle += year;
					trackTitle += ")";
				}

				// The URI is appended after a space only for items that report a link.
				if (item.hasLink())
				{
					if (trackTitle.length() > 0)
						trackTitle += " ";
					trackTitle += item.uri;
				}
			}
			else
			{
				s = item.uri;
				if (s != null && s.length() > 0)
					trackTitle = item.uri;
			}
		}

		return getString(R.string.listening_to, trackTitle);
	}

	/**
	 * Receives the AudioService instance through the binder's reference, refreshes the controls,
	 * and reconciles which playlist the service holds with this screen's playlist.
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			// The reference can yield null, which is why the steps below test the service again.
			Radio190785.this.audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			Radio190785.this.serviceBound = true;

			updatePlaybackUi();
			if (Radio190785.this.audioService != null)
			{
				// A paused session of this playlist resumes the blinking time as soon as the
				// screen reconnects.
				if (isPlayingThisPlaylist()
						&& Radio190785.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
				{
					if (Radio190785.this.blinkHandler != null)
						Radio190785.this.blinkHandler.start();
				}
			}

			// Link service playlist to our playlist
			if (Radio190785.this.playlist != null && Radio190785.this.audioService != null)
			{
				// An empty service gets this playlist with autoplay off. A service already on the
				// same playlist keeps it, and its instance is adopted here, so screen and service
				// share one object and its cursor. A different playlist is left playing untouched.
				Playlist servicePlaylist = Radio190785.this.audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0)
				{
					// Service has no playlist yet, so link ours
					Radio190785.this.audioService.setPlaylist(Radio190785.this.playlist);
					Radio190785.this.audioService.playerType = 3;
					Radio190785.this.audioService.setAutoplay(false);
				}
				else if (Radio190785.this.playlist.isSamePlaylist(servicePlaylist))
				{
					// Update our playlist
					Radio190785.this.playlist = servicePlaylist;

					// Update service
					Radio190785.this.audioService.playerType = 3;
					Radio190785.this.audioService.setAutoplay(false);

					// Update the list view if necessary
					PlaylistAdapter adapter = (PlaylistAdapter) Radio190785.this.recyclerView.getAdapter();
					if (adapter != null)
						adapter.setPlaylist(servicePlaylist);
				}

				// A pending auto-play starts track 0 now that the service is known, and is cleared
				// so it runs once.
				if (Radio190785.this.autoPlayPending)
				{
					playTrackAt(0);
					Radio190785.this.autoPlayPending = false;
				}
			}
		}

		// Only the flag is cleared; audioService keeps its last value until onDestroy.
		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			Radio190785.this.serviceBound = false;
		}
	};

	/**
	 * Once the cache service is bound, it is asked to load this screen's cache file and the rows'
	 * cache flags are reconciled at once; a disconnect clears the bound flag and the client.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			Radio190785.this.audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			Radio190785.this.cacheBound = true;
			Radio190785.this.audioCacheService.requestLoad("Radio190785_cache.dat");

			syncCache();
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			Radio190785.this.cacheBound = false;
			Radio190785.this.cacheClient = null;
		}
	};

	/**
	 * Reads the shuffle mode stored under PLAYLIST_MODE in the preferences file that
	 * setPlaylistMode writes, with SEQUENTIAL as the default; Enum.valueOf throws
	 * IllegalArgumentException if the stored name matches no constant.
	 */
	private Playlist.ShuffleMode getPlaylistMode()
	{
		Playlist.ShuffleMode mode = Playlist.ShuffleMode.valueOf(getSharedPreferences("com.crystal.clear.sound.AudioActivity", Context.MODE_PRIVATE)
				.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));

		if (mode == null)
		{
			if (playlist != null)
				mode = playlist.shuffleMode;
			else if (this.audioService != null)
				mode = audioService.getShuffleMode();
			else
				mode = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return mode;
	}

	/**
	 * True only when both the service and this playlist exist and the service's playlist counts as
	 * the same one; most UI updates and broadcasts are gated on it.
	 */
	private boolean isPlayingThisPlaylist()
	{
		boolean isThisPlaylist = false;

		if (this.audioService != null && this.playlist != null)
		{
			Playlist servicePlaylist = this.audioService.getPlaylist();
			if (this.playlist.isSamePlaylist(servicePlaylist))
				isThisPlaylist = true;
		}

		return isThisPlaylist;
	}

	/**
	 * Puts this playlist into the manager's static slot and asks the manager to write it to the
	 * JSON file; the PLAYLIST_SAVED answer is received but causes no action.
	 */
	private void savePlaylist()
	{
		// Launch playlist manager service to save playlist
		Intent intent = new Intent(
				"com.crystal.clear.sound.Radio190785.PlaylistManager.action.SAVE",
				null,
				Radio190785.this,
				Radio190785_PlaylistManager.class);
		intent.putExtra("com.crystal.clear.sound.PlaylistManager.extra.FILENAME",
				"Radio190785_playlist.json");
		Radio190785_PlaylistManager.setCurrentPlaylist(this.playlist);
		startService(intent);
	}

	/**
	 * Stores the first fully visible row in this activity's own preferences, with minus one turned
	 * into 0 when no row is fully visible, plus the playlist's playback state name and cursor.
	 * Nothing is stored when there is no layout manager, and commit writes synchronously.
	 */
	private void savePreferences()
	{
		int listIndex = -1;
		if (this.layoutManager != null)
		{
			// Get first completely-visible view's index
			listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1)
				listIndex = 0;

			// Store the index
			SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", listIndex);
					if (this.playlist != null)
					{
						editor.putString("playerState", this.playlist.playbackState.name());
						editor.putInt("currentTrack", this.playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Hands the just-loaded playlist to the audio service, carrying over the
	 * current track index and playback state.
	 */
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// A service with no playlist just receives the new one below; a missing service or list
		// leaves everything unchanged.
		if (this.audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = this.audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.clearPending();

				// Skip the index fix-up if the service already holds our playlist.
				if (!servicePlaylist.matches(this.playlist))
				{
					// A service playing some other playlist is left alone entirely, and the new
					// list is not handed to it.
					if (!servicePlaylist.isSamePlaylist(newPlaylist))
						return;

					// Restore the track index to the new list's items,
					// so the next item is computed from the correct item.
					int index = servicePlaylist.getCurrentIndex();
					// The service's own cursor is trusted only if its item is the one actually
					// playing; otherwise the playing item is searched for in the new list, first
					// by item and then by URI. Example: service cursor 2, but the playing item is
					// found at 5 in the new list, which gives cursor 5; nothing playing gives
					// minus one.
					if (index == -1 || !AudioItem.areSame(
							servicePlaylist.getItem(index),
							this.audioService.getCurrentItem()))
					{
						AudioItem playingItem = this.audioService.getCurrentItem();
						if (playingItem != null)
						{
							index = newPlaylist.indexOf(playingItem);

							if (index == -1)
								// Try URI - first match only
								index = newPlaylist.indexOfUri(playingItem.uri);
						}
						else
							index = -1;
					}
					// An index of minus one or out of range leaves the new list's cursor as
					// loaded.
					if (newPlaylist.isValidIndex(index))
						newPlaylist.setCurrentIndex(index);
				}

				// Copy the service's playback state to the new list
				newPlaylist.playbackState = this.audioService.getPlaybackState();
			}

			this.audioService.setPlaylist(newPlaylist);
			this.audioService.playerType = 3;
		}
	}

	/**
	 * True only with a bound cache service, a non-empty URI and an existing file at the path the
	 * service maps that URI to.
	 */
	private boolean cachedFileExists(String uri)
	{
		return this.audioCacheService != null && uri != null && uri.length() > 0
				&& new File(this.audioCacheService.getPath(uri)).exists();
	}

	/**
	 * Turns service broadcasts into control-bar state, but only while the service holds this
	 * playlist, so playback started from another screen leaves this one as it is.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Only react to broadcasts for this playlist
			boolean isCurrentList = isPlayingThisPlaylist();

			if (isCurrentList)
			{
				if ("com.crystal.clear.sound.broadcast.STATE_CHANGED".equals(action))
				{
					String stateName = intent.getStringExtra("com.crystal.clear.sound.extra.STATE");
					// Enum.valueOf throws NullPointerException for a missing state extra and
					// IllegalArgumentException for an unknown name.
					switch (AudioService.PlaybackState.valueOf(stateName))
					{
						// Preparing shows the pause button early, stops any blink with the time
						// forced visible, and resets the time to 0:00.
						case Preparing:
							if (Radio190785.this.audioService != null)
							{
								setTrackTitle(Radio190785.this.audioService.getNowPlayingText());
							}
							updatePlayPauseButtons(true);
							if (Radio190785.this.blinkHandler != null)
							{
								if (Radio190785.this.timeCurrentView != null)
								{
									Radio190785.this.blinkHandler.stop();
									Radio190785.this.timeCurrentView.setVisibility(View.VISIBLE);
								}
							}
							if (Radio190785.this.seekBar != null)
							{
								Radio190785.this.seekBar.setProgress(0);
							}
							setTimeText("0:00");
							break;

						case Playing:
							updatePlaybackUi();
							updatePlayPauseButtons(true);

							if (Radio190785.this.blinkHandler != null)
							{
								if (Radio190785.this.timeCurrentView != null)
								{
									Radio190785.this.blinkHandler.stop();
									Radio190785.this.timeCurrentView.setVisibility(View.VISIBLE);
								}
							}
							break;

						// Paused shows the play button and starts blinking the time.
						case Paused:
							updatePlayPauseButtons(false);
							if (Radio190785.this.blinkHandler != null)
								Radio190785.this.blinkHandler.start();
							break;

						// Stopped looks the seek bar up again, because onStop clears that field.
						// It then resets progress and time, and blanks any title other than the
						// no-track text.
						case Stopped:
							if (Radio190785.this.seekBar == null)
								Radio190785.this.seekBar = (SeekBar) findViewById(R.id.seekbar);
							if (Radio190785.this.seekBar != null)
								Radio190785.this.seekBar.setProgress(0);
							setTimeText("0:00");
							updatePlayPauseButtons(false);
							if (Radio190785.this.blinkHandler != null)
							{
								if (Radio190785.this.timeCurrentView != null)
								{
									Radio190785.this.blinkHandler.stop();
									Radio190785.this.timeCurrentView.setVisibility(View.VISIBLE);
								}
							}

							// Clear any derived track title
							if (statusText != null && !statusText.equals(getString(R.string.no_track)))
								setTrackTitle("");

							break;

						default:
							break;
					}

					// Every state change redraws the rows, so the row state follows the new
					// playback state.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else if ("com.crystal.clear.sound.broadcast.POSITION_CHANGED".equals(action))
				{
					// Positions go to the seek bar when one is present and always to the time
					// text; a broadcast without the extra counts as 0.
					if (Radio190785.this.seekBar != null)
					{
						// Preload case: show progress bar
						int position = intent.getIntExtra("com.crystal.clear.sound.extra.SEEK_POSITION", 0);
						Radio190785.this.seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					}
					else
					{
						// Stream case: show time in lieu of progress bar
						int position = intent.getIntExtra("com.crystal.clear.sound.extra.SEEK_POSITION", 0);
						setTimeText(TimeFormatter.format(position));
					}
				}
				else if ("com.crystal.clear.sound.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
				{
					String nowPlayingText = intent.getStringExtra("com.crystal.clear.sound.extra.NOW_PLAYING_TEXT");
					if (nowPlayingText == null || nowPlayingText.length() == 0)
					{
						// Empty text means there is no track
						nowPlayingText = getString(R.string.no_track);
					}
					else
					{
						// While the player is stopped, suppress intermediate
						// title changes and clear any derived track title.
						if (Radio190785.this.audioService != null)
						{
							if (Radio190785.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
							{
								if (statusText != null && !statusText.equals(getString(R.string.no_track)))
								{
									nowPlayingText = "";
								}
							}
						}
					}
					setTrackTitle(nowPlayingText);
				}
				else if ("com.crystal.clear.sound.broadcast.TRACK_CHANGED".equals(action))
				{
				}
				else if ("com.crystal.clear.sound.broadcast.ERROR".equals(action))
				{
					// Service errors replace the title text; a broadcast without a message changes
					// nothing.
					String message = intent.
							getStringExtra("com.crystal.clear.sound.extra.ERROR_MESSAGE");
					if (message != null)
						setTrackTitle(message);
				}
			}
		}
	}

	/**
	 * Reacts to the manager's answers. A loaded or expanded playlist replaces this one while
	 * keeping its repeat mode and the stored shuffle mode, a failed load starts an expansion, and
	 * an expansion error stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// The playing-list test runs before the playlist field is replaced, so it compares the
			// service with the list that was on screen; a service with no playlist also counts.
			if ("com.crystal.clear.sound.Radio190785.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Check playlist state
				boolean isPlayingList = (Radio190785.this.audioService != null &&
						(Radio190785.this.audioService.getPlaylist() == null ||
								Radio190785.this.audioService.getPlaylist().isSamePlaylist(Radio190785.this.playlist)));

				// Get current state of old playlist
				Playlist.RepeatMode oldRepeatMode = Radio190785.this.playlist != null
						? Radio190785.this.playlist.repeatMode : Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode oldPlaylistMode = getPlaylistMode();

				// Get new (just loaded) playlist
				Playlist newPlaylist = Radio190785_PlaylistManager.getCurrentPlaylist();
				// A null result from the manager leaves the screen as it was.
				if (newPlaylist != null)
				{
					// Set new playlist's state to the old playlist's state
					Radio190785.this.playlist = newPlaylist;
					Radio190785.this.playlist.repeatMode = oldRepeatMode;
					Radio190785.this.playlist.shuffleMode = oldPlaylistMode;

					// Sync service playlist to our playlist
					syncServicePlaylist(Radio190785.this.playlist);

					// Update the list view
					updateAdapter();

					// Save the new (just-loaded) playlist.
					savePlaylist();

					// Update the service playlist for the playing-list case.
					if (isPlayingList)
					{
						// Even when syncServicePlaylist returned early, a service that held no
						// list or the old on-screen list receives the new one here.
						Radio190785.this.audioService.setPlaylist(Radio190785.this.playlist);
						Radio190785.this.audioService.playerType = 3;
					}

					// Refreshes the controls and restarts the blink for a paused session, as a
					// fresh service connection does.
					updatePlaybackUi();

					if (Radio190785.this.audioService != null)
					{
						if (isPlayingThisPlaylist()
								&& Radio190785.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
						{
							if (Radio190785.this.blinkHandler != null)
								Radio190785.this.blinkHandler.start();
						}
					}
				}

			}
			else if ("com.crystal.clear.sound.Radio190785.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No saved playlist came back, so the resource arrays are expanded instead.
				expandPlaylist();
			}
			else if ("com.crystal.clear.sound.Radio190785.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Check playlist state
				boolean isPlayingList = (Radio190785.this.audioService != null &&
						(Radio190785.this.audioService.getPlaylist() == null ||
								Radio190785.this.audioService.getPlaylist().isSamePlaylist(Radio190785.this.playlist)));

				// Get current state of old playlist
				Playlist.RepeatMode oldRepeatMode = Radio190785.this.playlist != null
						? Radio190785.this.playlist.repeatMode : Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode oldPlaylistMode = getPlaylistMode();

				// Get new (just expanded) playlist
				Playlist newPlaylist = Radio190785_PlaylistManager.getCurrentPlaylist();
				// Same hand-over as for a load, but without saving here, since expandPlaylist
				// already asks the manager to save after expanding.
				if (newPlaylist != null)
				{
					// Set new playlist's state to the old playlist's state
					Radio190785.this.playlist = newPlaylist;
					Radio190785.this.playlist.repeatMode = oldRepeatMode;
					Radio190785.this.playlist.shuffleMode = oldPlaylistMode;

					// Sync service playlist to our playlist
					syncServicePlaylist(Radio190785.this.playlist);

					// Update the list view
					updateAdapter();

					// Update the service playlist for the playing-list case.
					if (isPlayingList)
					{
						Radio190785.this.audioService.setPlaylist(Radio190785.this.playlist);
						Radio190785.this.audioService.playerType = 3;
					}
				}

				// The spinner stops whether or not a playlist came back.
				stopRefreshAnimation();
			}
			else if ("com.crystal.clear.sound.Radio190785.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.crystal.clear.sound.Radio190785.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// Only ERROR_EXPANDING gets a reaction; valueOf throws if the status name matches
				// no PlaylistStatus constant.
				String statusName = intent.
						getStringExtra("com.crystal.clear.sound.PlaylistManager.extra.STATUS");
				if (statusName != null)
				{
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status)
					{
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
	 * Brings the rows' cache flags in line with the player and the disk.
	 */
	private void syncCache()
	{
		// A new task is made on every call and the field keeps only the latest, which is the one
		// onStop cancels. The task reads this activity through its radio field, so that field is
		// set before execute.
		this.cacheTask = new CacheRefreshTask();
		this.cacheTask.radio = this;
		this.cacheTask.execute();
	}

	/**
	 * Registered in onStart through registerCacheReceiver and unregistered in onStop.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		/**
		 * A download asked to play once it is in the cache plays its track; a loaded cache is
		 * synced again; any change redraws the list.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if ("com.crystal.clear.sound.AudioCache.broadcast.LOADED".equals(intent.getAction()))
				syncCache();
			// Minus one from getAutoplayIndex means no track to start; the check runs for every
			// broadcast, including a LOADED one after the resync above.
			int index = getAutoplayIndex(intent, Radio190785.this.playlist);
			if (index != -1)
				playTrackAt(index);
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null)
				adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Registered for the ringtone service's success and error broadcasts; neither branch takes any
	 * action.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			if ("com.crystal.clear.sound.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.crystal.clear.sound.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	/**
	 * Null or empty messages are ignored, so callers can pass null to stay silent.
	 */
	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			if (this.toast == null)
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (this.toast != null)
			{
				this.toast.setText(message);
				this.toast.show();
			}
		}
	}

	/**
	 * Moves the cursor, then asks the service to play that index with autoplay off. The item is
	 * read from the adapter at the same position; without an item or a service nothing is sent,
	 * though the cursor has already moved.
	 */
	private void playTrackAt(int position)
	{
		if (this.playlist != null)
			this.playlist.setCurrentIndex(position);

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
		if (item != null && this.audioService != null)
		{
			this.audioService.setPlaylist(this.playlist);
			this.audioService.playerType = 3;
			this.audioService.setAutoplay(false);

			Intent intent = new Intent(this.audioService.getPlayAction(), null,
					Radio190785.this, this.audioService.getClass());
			intent.putExtra("com.crystal.clear.sound.extra.TRACK_INDEX", position);
			startService(intent);

			// Clearing the cached title view makes updatePlaybackUi fetch the now-playing text
			// again, since it sets the title only while this field is null.
			this.trackTitleView = null;

			// When the service is not bound yet, the play intent doubles as the bind intent, and
			// the connection callback refreshes the controls.
			if (!this.serviceBound)
			{
				// Start service listener
				this.serviceBindRequested = true;
				bindService(intent, this.playerConnection,
						Context.BIND_AUTO_CREATE);
			}
			else
				updatePlaybackUi();
		}
	}

	/**
	 * Request code 50 comes from the write-settings screen opened by
	 * requestWriteSettingsPermission. If writing is still not allowed, the pending ringtone
	 * request is dropped; otherwise it moves on to the storage permission step with the stored
	 * type and row.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data)
	{
		switch (requestCode)
		{
			case 50:
				// Recheck write permission
				if (!canWriteSettings())
				{
					this.pendingRingtoneType = -1;
					this.pendingTrackIndex = -1;
				}
				else if (this.pendingRingtoneType != -1 && this.pendingTrackIndex != -1)
					requestStoragePermission(
							this.pendingRingtoneType, this.pendingTrackIndex);
				break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Always true below API 23 (M); from M on, Settings.System.canWrite decides.
	 */
	private boolean canWriteSettings()
	{
		boolean can = true;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			can = Settings.System.canWrite(this);

		return can;
	}

	/**
	 * Builds the radio options menu. The share item is forced into the action bar when visible and
	 * removed otherwise. The refresh item is kept only for expandable playlists, and a spinner
	 * asked for earlier starts here, now that the item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (this.shareMenuVisible)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

					// Use a themed icon so it is colored automatically.
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
			menu.removeItem(R.id.share);

		if (this.needRefreshAction)
		{
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			if (this.startProgressWhenReady)
				// Can set animation now
				startRefreshAnimation();
		}
		else
		{
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Handles the menu actions; cases that leave handled false, such as the shuffle choices, are
	 * passed to the base class as well.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;

		switch (item.getItemId())
		{
			case R.id.share:
			{
				// The share text comes first from the prepared service (station text plus link),
				// then from this playlist's current item, and last from a listening_to line naming
				// the theme color from ColorNames.
				String trackText = "";
				if (this.audioService != null && this.audioService.isPrepared())
				{
					// Get name of radio station (if available).
					String stationName = this.audioService.getNowPlayingText();
					// The no-track placeholder is never shared as a station name.
					if (stationName != null
							&& stationName.length() > 0
							&& !stationName.equals(getString(R.string.no_track)))
						trackText = getString(R.string.listening_to, stationName);

					// Get URL of stream
					AudioItem streamItem = this.audioService.getCurrentItem();
					if (streamItem != null
							&& streamItem.hasLink())
					{
						if (trackText.length() > 0)
							trackText += " ";
						trackText += streamItem.uri;
					}
				}
				else if (this.playlist != null && this.playlist.getCurrentIndex() != -1)
				{
					trackText = formatTrackText(this.playlist.getCurrentItem());
				}

				if (trackText.length() == 0)
					trackText = getString(R.string.listening_to,
							ColorNames.getName(this, this.themeColor));

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, trackText);

				startActivity(shareIntent);

				handled = true;
			}
			break;

			case R.id.stop:
				if (this.audioService != null)
				{
					Intent intent = new Intent(this.audioService.getStopAction(), null,
							Radio190785.this, this.audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;

			case R.id.refresh:
			{
				// Saving first stores the scroll position, which updateAdapter restores when the
				// expanded playlist arrives.
				savePreferences();

				expandPlaylist();

				getAnalyticsEventName();
				getActivityTitleForAnalytics();

				handled = true;
			}
			break;

			// Shuffle choices from the menu pass no message, so no toast appears, and handled
			// stays false.
			case R.id.shuffle_mode_on:
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.shuffle_mode_off:
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			// Repeat choices need a playlist; without one, the item falls through to the base
			// class.
			case R.id.repeat_mode_off:
				if (this.playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (this.playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_all:
				if (this.playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;

			// This item always shows the no-current-track message.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
		}

		if (!handled)
			handled = super.onOptionsItemSelected(item);

		return handled;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Item whose information the loading dialog is fetching. It is set before
	 * GETTING_TRACK_INFO_DIALOG is shown, cleared when a result arrives, when an asset cannot be
	 * opened, on cancel and in onDestroy, and saved across recreation.
	 */
	AudioItem pendingTrack;
	/**
	 * Second step of setting a ringtone. It stores the type and row, and asks for external storage
	 * write permission when missing, with type 1, 2 or 3 as the request code. With permission
	 * already granted it sets the sound at once, and a type outside 1 to 3 does nothing.
	 */
	private void requestStoragePermission(int ringtoneType, int trackIndex)
	{
		this.pendingRingtoneType = ringtoneType;
		this.pendingTrackIndex = trackIndex;

		if (ContextCompat.checkSelfPermission(this,
				android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED)
		{
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// The rationale dialog asks again only on OK; every other outcome, including
				// cancel, clears the pending request.
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								// Request permission
								ActivityCompat.requestPermissions(Radio190785.this,
										new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
										Radio190785.this.pendingRingtoneType);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
								// Abort
								Radio190785.this.pendingRingtoneType = -1;
								Radio190785.this.pendingTrackIndex = -1;
								break;

							case DialogInterface.BUTTON_NEUTRAL:
							default:
								// Abort
								Radio190785.this.pendingRingtoneType = -1;
								Radio190785.this.pendingTrackIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Abort
						Radio190785.this.pendingRingtoneType = -1;
						Radio190785.this.pendingTrackIndex = -1;
					}

				});
			}
			else
			{
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
						ringtoneType);
			}
		}
		else
		{
			// Permission has already been granted
			switch (ringtoneType)
			{
				// Types 1, 2 and 3 map to ringtone, notification and alarm sounds, matching the
				// context menu groups and onRequestPermissionsResult.
				case 1:
					setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;

				case 2:
					setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case 3:
					setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}

			// Clear state vars
			this.pendingRingtoneType = -1;
			this.pendingTrackIndex = -1;
		}
	}

	/**
	 * First step when system settings cannot be written. A confirm dialog opens the system screen
	 * for this package with request code 50, which onActivityResult picks up; any other answer
	 * clears the pending request.
	 */
	private void requestWriteSettingsPermission(int ringtoneType, int trackIndex)
	{
		this.pendingRingtoneType = ringtoneType;
		this.pendingTrackIndex = trackIndex;

		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
						// Request permission
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.crystal.clear.sound"));
						startActivityForResult(intent, 50);
						break;

					case DialogInterface.BUTTON_NEGATIVE:
						// Abort
						Radio190785.this.pendingRingtoneType = -1;
						Radio190785.this.pendingTrackIndex = -1;
						break;

					case DialogInterface.BUTTON_NEUTRAL:
					default:
						// Abort
						Radio190785.this.pendingRingtoneType = -1;
						Radio190785.this.pendingTrackIndex = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				// Abort
				Radio190785.this.pendingRingtoneType = -1;
				Radio190785.this.pendingTrackIndex = -1;
			}
		});
	}

	/**
	 * Request codes 1 to 3 are ringtone types from requestStoragePermission; a grant sets that
	 * sound for the stored row, while a denial or an empty result does nothing. The pending
	 * request is cleared for every code, including codes passed on to the base class.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions,
			int[] grantResults)
	{
		switch (requestCode)
		{
			case 1:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case 2:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case 3:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// Clear state vars
		this.pendingRingtoneType = -1;
		this.pendingTrackIndex = -1;
	}

	/**
	 * The same listener serves OK and Cancel and tells them apart by the button constant.
	 */
	private void showConfirmDialog(String text,
			DialogInterface.OnClickListener confirmListener,
			DialogInterface.OnCancelListener cancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(text)
				.setPositiveButton(android.R.string.ok, confirmListener)
				.setNegativeButton(android.R.string.cancel, confirmListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Applies the shuffle mode to this playlist and to the service's playlist, stores it under
	 * PLAYLIST_MODE for getPlaylistMode and later playlists, and shows the message only when one
	 * is given.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode newMode, String message)
	{
		if (this.playlist != null)
			this.playlist.shuffleMode = newMode;
		Playlist servicePlaylist = null;
		if (this.audioService != null)
			servicePlaylist = this.audioService.getPlaylist();
		if (servicePlaylist != null)
			servicePlaylist.shuffleMode = newMode;

		SharedPreferences prefs = this.getSharedPreferences("com.crystal.clear.sound.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", newMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * Sets repeat through the service and on this playlist, stores it under REPEAT_MODE, and shows
	 * a toast only for a non-empty message; the control-bar path passes a message, the menu path
	 * does not.
	 */
	private void setRepeatMode(Playlist.RepeatMode newMode, String message)
	{
		if (this.audioService != null)
			this.audioService.setRepeatMode(newMode);
		if (this.playlist != null)
		{
			this.playlist.repeatMode = newMode;
		}

		SharedPreferences prefs = this.getSharedPreferences("com.crystal.clear.sound.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", newMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * Checks, in order, external storage, the playlist, the row index, live streams and, for
	 * ringtones only, telephony; each failure shows its own message. When all pass,
	 * SetRingtoneService receives the item, the playlist folder and the RingtoneManager type, and
	 * reports back by broadcast.
	 */
	private void setRingtone(int index, int type)
	{
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if (this.playlist != null)
			{
				AudioItem item = null;
				if (this.playlist.isValidIndex(index))
					item = this.playlist.getItem(index);

				if (item != null)
				{
					if (item.type.isLiveStream())
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream,
										getRingtoneTypeName(type)),
								Toast.LENGTH_LONG).show();
					else if (!hasTelephony() &&
							type == RingtoneManager.TYPE_RINGTONE)
					{
						// Device has no phone, so no ringtones
						Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					}
					else
					{
						// Start setter service.
						Intent intent = new Intent(Radio190785.this,
								SetRingtoneService.class);
						intent.putExtra("com.crystal.clear.sound.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.crystal.clear.sound.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
						intent.putExtra("com.crystal.clear.sound.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				}
				else
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
		}
		else
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					getRingtoneTypeName(type)),
					Toast.LENGTH_LONG).show();
	}

	/**
	 * Display name for a RingtoneManager type; any other value throws, and callers here pass only
	 * the three constants.
	 */
	private String getRingtoneTypeName(int type)
	{
		String typeName = "";
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				typeName = getString(R.string.ringtone);
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				typeName = getString(R.string.notification_sound);
				break;

			case RingtoneManager.TYPE_ALARM:
				typeName = getString(R.string.alarm_sound);
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + Integer.toString(type));
		}

		return typeName;
	}

	/**
	 * A missing TelephonyManager counts as having telephony; only a reported phone type of NONE
	 * gives false.
	 */
	private boolean hasTelephony()
	{
		boolean hasTelephony = false;

		TelephonyManager tm =
				(TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (tm == null ||
				tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)
			hasTelephony = true;

		return hasTelephony;
	}

	// Context menu values
	private int pendingRingtoneType = -1;
	private int pendingTrackIndex = -1;

	// Options menu state
	private boolean ringtoneMenuEnabled = false;
	private boolean notificationMenuEnabled = false;
	private boolean alarmMenuEnabled = false;
	private boolean shareMenuEnabled = true;
	private boolean shareMenuVisible = true;

	/**
	 * Context menu items carry the action in the group id and the row index in the item id, which
	 * onContextItemSelected reads back; an invalid index gets an empty menu.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int index)
	{
		// Show menu items that are appropriate for the list item
		if (this.playlist != null &&
				this.playlist.isValidIndex(index))
		{
			AudioItem item = this.playlist.getItem(index);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				// Track info is offered only when the row has an item.
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			}
			else
				menu.setHeaderTitle(R.string.audio_context_menu_title);

			if (this.ringtoneMenuEnabled && hasTelephony())
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			if (this.notificationMenuEnabled)
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			if (this.alarmMenuEnabled)
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			if (this.shareMenuEnabled)
				menu.add(4, index, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * Dispatches context menu picks by group, with the row index in the item id. Known groups
	 * return true whether or not they acted, and unknown groups go to the base class.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int index = item.getItemId();
		if (index != -1) // -1 means no item id
		{
			switch (item.getGroupId())
			{
				case 1: // ringtone idx in itemID
					// The same two-step flow serves groups 1, 2 and 3, with the group number
					// passed on as the ringtone type.
					if (this.ringtoneMenuEnabled)
					{
						// Settings write permission first, then file write.
						if (canWriteSettings())
						{
							requestStoragePermission(1, index);
						}
						else
						{
							requestWriteSettingsPermission(1, index);
						}
					}
					break;

				case 2: // notification idx in itemID
					if (this.notificationMenuEnabled)
					{
						if (canWriteSettings())
						{
							requestStoragePermission(2, index);
						}
						else
						{
							requestWriteSettingsPermission(2, index);
						}
					}
					break;

				case 3: // alarm idx in itemID
					if (this.alarmMenuEnabled)
					{
						if (canWriteSettings())
						{
							requestStoragePermission(3, index);
						}
						else
						{
							requestWriteSettingsPermission(3, index);
						}
					}
					break;

				// Shares the row's formatted text; a missing playlist or item shows an error
				// instead of sharing.
				case 4: // share idx in itemID
					if (this.shareMenuEnabled)
					{
						Intent sendIntent = null;
						if (this.playlist != null)
						{
							AudioItem audioItem = this.playlist.getItem(index);
							if (audioItem != null)
							{
								String trackText = formatTrackText(audioItem);

								if (trackText.length() == 0)
									trackText = getString(R.string.listening_to,
											ColorNames.getName(this, this.themeColor));

								sendIntent = new Intent(Intent.ACTION_SEND);
								sendIntent.setType("text/plain");
								sendIntent.putExtra(Intent.EXTRA_TEXT, trackText);
							}
							else
								Toast.makeText(this,
										R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG).show();
						}
						else
							Toast.makeText(this, R.string.error_no_playlist,
									Toast.LENGTH_LONG).show();

						if (sendIntent != null)
							startActivity(sendIntent);
					}
					break;

				// Stores the row's item and shows the loading dialog; onPrepareDialog starts the
				// lookup that later opens the info dialog.
				case 6: // track info
					if (this.playlist != null)
					{
						AudioItem audioItem = this.playlist.getItem(index);
						if (audioItem != null)
						{
							audioItem.type.isLiveStream();

							this.pendingTrack = audioItem;
							showDialog(Radio190785.GETTING_TRACK_INFO_DIALOG);
						}
					}
					break;

				// Downloads a non-live, downloadable item and plays it once cached. With the cache
				// service bound it is called directly, its last argument matching the AUTOPLAY
				// extra; otherwise the service is started with a DOWNLOAD intent carrying the same
				// choice.
				case 11: // download & play (streaming only)
					if (this.playlist != null)
					{
						AudioItem audioItem = this.playlist.getItem(index);
						if (audioItem != null
								&& audioItem.isDownloadable()
								&& !audioItem.type.isLiveStream())
						{
							if (audioCacheService != null)
							{
								audioCacheService.download(audioItem.uri, false, true);
							}
							else
							{
								// Start service to handle download,
								// since the service reference is stale.
								Intent intent = new Intent("com.crystal.clear.sound.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(),
										AudioCacheService.class);
								intent.putExtra("com.crystal.clear.sound.extra.FROM_URI",
										audioItem.uri);
								intent.putExtra("com.crystal.clear.sound.extra.AUTOPLAY",
										true);
								startService(intent);
							}

							getAnalyticsEventName();
							getActivityTitleForAnalytics();
						}
					}
					break;

				// Same as group 11, without playing on arrival.
				case 12: // download (streaming only)
					if (this.playlist != null)
					{
						AudioItem audioItem = this.playlist.getItem(index);
						if (audioItem != null
								&& audioItem.isDownloadable()
								&& !audioItem.type.isLiveStream())
						{
							if (audioCacheService != null)
							{
								audioCacheService.download(audioItem.uri, false, false);
							}
							else
							{
								// Start service to handle download,
								// since the service reference is stale.
								Intent intent = new Intent("com.crystal.clear.sound.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(),
										AudioCacheService.class);
								intent.putExtra("com.crystal.clear.sound.extra.FROM_URI",
										audioItem.uri);
								intent.putExtra("com.crystal.clear.sound.extra.AUTOPLAY",
										false);
								startService(intent);
							}
						}
					}
					break;

				// Cancelling needs the bound cache service; there is no intent fallback.
				case 13: // cancel download
					if (this.playlist != null && audioCacheService != null)
					{
						AudioItem audioItem = this.playlist.getItem(index);
						if (audioItem != null)
						{
							audioCacheService.cancelDownload(audioItem.uri);
						}
					}
					break;

				// Groups 14 and 15 both play the row through playTrackAt.
				case 14: // play first
					playTrackAt(index);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					break;

				case 15: // play alone
					playTrackAt(index);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					break;

				// Pause and stop act only on the row the service is currently playing from this
				// playlist; other rows are ignored.
				case 16: // pause
					if (this.audioService != null
							&& this.playlist != null)
					{
						boolean ok = isPlayingThisPlaylist();
						ok = ok && this.playlist.isCurrentIndex(index);
						if (ok)
						{
							this.audioService.playerType = 3;
							this.audioService.setAutoplay(false);

							Intent intent = new Intent(this.audioService.getPauseAction(), null,
									Radio190785.this, this.audioService.getClass());
							startService(intent);
						}
					}
					break;

				case 17: // stop
					if (this.audioService != null
							&& this.playlist != null)
					{
						boolean ok = isPlayingThisPlaylist();
						ok = ok && this.playlist.isCurrentIndex(index);
						if (ok)
						{
							this.audioService.playerType = 3;
							this.audioService.setAutoplay(false);

							Intent intent = new Intent(this.audioService.getStopAction(), null,
									Radio190785.this, this.audioService.getClass());
							startService(intent);
						}
					}
					break;

				// For the current row of this playlist, seeks the service to 0 and resets the
				// cached progress; for any other row only the cached progress is reset, and only
				// with the cache service bound. The rows are redrawn when either happened.
				case 18: // rewind & stop
					if (this.audioService != null
							&& this.playlist != null)
					{
						boolean refresh = false;

						boolean ok = isPlayingThisPlaylist();
						ok = ok && this.playlist.isCurrentIndex(index);
						if (ok)
						{
							this.audioService.playerType = 3;
							this.audioService.setAutoplay(false);
							this.audioService.seekTo(0);

							if (this.audioCacheService != null)
							{
								// Reset cache item
								String filename = this.playlist.getUri(index);
								this.audioCacheService.setProgress(filename, 0);
							}
							refresh = true;
						}
						else if (this.audioCacheService != null)
						{
							// Reset cache item
							String filename = this.playlist.getUri(index);
							this.audioCacheService.setProgress(filename, 0);
							refresh = true;
						}

						if (refresh)
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
								adapter.notifyDataSetChanged();
						}
					}
					break;

				// Deletes the row's cached file through the bound service or, when it is unbound,
				// by starting it with a DELETE intent.
				case 19: // clear file from cache
					if (this.playlist != null)
					{
						AudioItem audioItem = this.playlist.getItem(index);
						if (audioItem != null)
						{
							if (this.audioCacheService != null)
							{
								this.audioCacheService.deleteItem(audioItem.uri);
							}
							else
							{
								// Start service to handle the delete,
								// since the service reference is stale.
								Intent intent = new Intent("com.crystal.clear.sound.AudioCache.action.DELETE",
										null, getApplicationContext(),
										AudioCacheService.class);
								intent.putExtra("com.crystal.clear.sound.extra.FROM_URI",
										audioItem.uri);
								startService(intent);
							}
						}
					}
					break;

				default:
					return super.onContextItemSelected(item);
			}

			return true;
		}
		else
			return super.onContextItemSelected(item);
	}

	/**
	 * Creates the adapter on first use, with this activity as click and long-click listener, or
	 * gives the existing adapter the new playlist. It then scrolls to the row saved by
	 * savePreferences, default 0, and serves a pending auto-play.
	 */
	private void updateAdapter()
	{
		if (this.recyclerView != null)
		{
			if (this.recyclerView.getAdapter() == null)
				this.recyclerView.setAdapter(
						new PlaylistAdapter(this,
								this,
								this,
								this.playlist,
								R.layout.audio_list_row_radio190785));
			else
			{
				PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
				if (adapter != null)
					adapter.setPlaylist(this.playlist);
			}

			// Scroll to the stored position.
			SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
			if (prefs != null)
			{
				int index = prefs.getInt("listIndex", 0);
				if (this.layoutManager != null)
					this.layoutManager.scrollToPosition(index);
			}

			// Auto-play starts track 0 only if the service is stopped, or paused on another
			// playlist; either way the flag is cleared once checked.
			if (this.autoPlayPending && this.playlist != null && this.audioService != null)
			{
				boolean isSamePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
				if (this.audioService.isStopped() ||
						(this.audioService.isPaused() && !isSamePlaylist))
					playTrackAt(0);
				this.autoPlayPending = false;
			}
		}
	}

	/**
	 * Ids for the managed dialogs, which onCreateDialog creates and onPrepareDialog fills.
	 */
	private static final int TRACK_INFO_DIALOG = 2;
	private static final int GETTING_TRACK_INFO_DIALOG = 3;

	/**
	 * Content of the info dialog, kept in fields so that onSaveInstanceState can carry it across
	 * recreation and onPrepareDialog can refill the views.
	 */
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoDescription;
	String trackInfoShoutcast;
	int trackInfoScrollY;
	private View trackInfoView;
	/**
	 * URI of the last live-stream lookup that failed with error -1 or -3; it is volatile, so a
	 * write from another thread is seen by later reads. A later request for the same URI skips the
	 * lookup.
	 */
	volatile String lastBadHtml;
	TrackInfoTask trackInfoTask;

	/**
	 * True only for a non-null value that differs from the last failed one; null counts as not
	 * different, which leads to showing empty info.
	 */
	private boolean isDifferentFromLastHtml(String newHtml)
	{
		boolean isDifferent = false;

		if (newHtml != null &&
				!newHtml.equals(this.lastBadHtml))
			isDifferent = true;

		return isDifferent;
	}

	/**
	 * Clears the task and the pending item at once, then, on the handler's thread, closes the
	 * loading dialog, fills the fields and opens the info dialog. A result that is null or is the
	 * shared empty result, compared by reference, gives the title alone and no stream section.
	 */
	private void showTrackInfo(final AudioItem track, final LookupResult info)
	{
		this.trackInfoTask = null;
		this.pendingTrack = null;

		if (this.handler != null)
		{
			this.handler.post(new Runnable()
			{
				public void run()
				{
					removeDialog(GETTING_TRACK_INFO_DIALOG);

					if (info != null && info != LookupResult.empty())
					{
						String lineSep = System.getProperty("line.separator");
						// With a stream title, the heading becomes the track title, a blank line
						// and the stream title.
						if (info.getStreamTitle().length() > 0)
							Radio190785.this.trackInfoTitle = track.title + lineSep + lineSep + info.getStreamTitle();
						else
							Radio190785.this.trackInfoTitle = track.title;

						// The status reads online for any nonzero value and is followed by the
						// listener counts and the bitrate, one per line.
						Radio190785.this.trackInfoShoutcast =
								((info.status != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) +
										lineSep + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) +
										lineSep + getString(R.string.metadata_peak_listeners, info.peakListeners) +
										lineSep + getString(R.string.metadata_max_listeners, info.maxListeners) +
										lineSep + getString(R.string.metadata_bitrate, info.bitrate);
					}
					else
					{
						Radio190785.this.trackInfoTitle = track.title;
						Radio190785.this.trackInfoShoutcast = "";
					}
					Radio190785.this.trackInfoArtist = "";
					Radio190785.this.trackInfoAlbum = "";
					Radio190785.this.trackInfoYear = "";
					Radio190785.this.trackInfoDescription = track.description;
					Radio190785.this.trackInfoScrollY = 0;
					Radio190785.this.showingTrackInfo = true;
					showDialog(Radio190785.TRACK_INFO_DIALOG);
				}
			});
		}
	}

	/**
	 * Set while the instance is being retained across a configuration change, and cleared in
	 * onPause.
	 */
	private boolean retainingInstance;

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Flag that this instance is being retained across the configuration change.
		this.retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * TRACK_INFO_DIALOG inflates the info layout into trackInfoView, which onPrepareDialog and
	 * onSaveInstanceState read; OK and cancel both end the showing state.
	 * GETTING_TRACK_INFO_DIALOG is an indeterminate spinner, and cancelling it stops a running
	 * lookup.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;

		switch (id)
		{
			case TRACK_INFO_DIALOG:
				this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.audio_context_menu_track_info) // title
						.setView(this.trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								Radio190785.this.showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								Radio190785.this.showingTrackInfo = false;
							}
						})
						.create();
				break;

			case GETTING_TRACK_INFO_DIALOG:
				ProgressDialog loadDialog = new ProgressDialog(this);
				dialog = loadDialog;
				loadDialog.setMessage(getString(R.string.getting_track_info));
				loadDialog.setIndeterminate(true);
				loadDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						if (Radio190785.this.trackInfoTask != null)
						{
							Radio190785.this.trackInfoTask.cancel(true);
							Radio190785.this.trackInfoTask = null;
							// Clear pending-download variables if loading dialog is cancelled.
							Radio190785.this.pendingTrack = null;

							// Removing rather than dismissing makes the next showDialog call build
							// a fresh dialog.
							removeDialog(GETTING_TRACK_INFO_DIALOG);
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

	/**
	 * Runs each time a dialog is shown: for the info dialog it fills each section, and for the
	 * loading dialog it starts the lookup that suits the pending item.
	 */
	@Override
	protected void onPrepareDialog(int id, final Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch (id)
		{
			case TRACK_INFO_DIALOG:
				// Artist, album, year, stream and description each show their heading, divider and
				// text together only when the text is non-empty; otherwise all three are gone.
				if (this.showingTrackInfo && this.trackInfoView != null)
				{
					TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
					if (titleText != null)
					{
						if (this.trackInfoTitle != null &&
								this.trackInfoTitle.length() > 0)
							titleText.setText(this.trackInfoTitle);
						else
							titleText.setText(getString(R.string.track_has_no_title));
					}

					View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
					if (this.trackInfoArtist != null &&
							this.trackInfoArtist.length() > 0)
					{
						if (artistHeading != null)
							artistHeading.setVisibility(View.VISIBLE);
						if (artistLine != null)
							artistLine.setVisibility(View.VISIBLE);
						if (artistText != null)
						{
							artistText.setText(this.trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (artistHeading != null)
							artistHeading.setVisibility(View.GONE);
						if (artistLine != null)
							artistLine.setVisibility(View.GONE);
						if (artistText != null)
							artistText.setVisibility(View.GONE);
					}

					View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
					View albumLine = this.trackInfoView.findViewById(R.id.album_line);
					TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
					if (this.trackInfoAlbum != null &&
							this.trackInfoAlbum.length() > 0)
					{
						if (albumHeading != null)
							albumHeading.setVisibility(View.VISIBLE);
						if (albumLine != null)
							albumLine.setVisibility(View.VISIBLE);
						if (albumText != null)
						{
							albumText.setText(this.trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (albumHeading != null)
							albumHeading.setVisibility(View.GONE);
						if (albumLine != null)
							albumLine.setVisibility(View.GONE);
						if (albumText != null)
							albumText.setVisibility(View.GONE);
					}

					View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
					View yearLine = this.trackInfoView.findViewById(R.id.year_line);
					TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
					if (this.trackInfoYear != null &&
							this.trackInfoYear.length() > 0)
					{
						if (yearHeading != null)
							yearHeading.setVisibility(View.VISIBLE);
						if (yearLine != null)
							yearLine.setVisibility(View.VISIBLE);
						if (yearText != null)
						{
							yearText.setText(this.trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (yearHeading != null)
							yearHeading.setVisibility(View.GONE);
						if (yearLine != null)
							yearLine.setVisibility(View.GONE);
						if (yearText != null)
							yearText.setVisibility(View.GONE);
					}

					View shoutHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
					if (this.trackInfoShoutcast != null &&
							this.trackInfoShoutcast.length() > 0)
					{
						if (shoutHeading != null)
							shoutHeading.setVisibility(View.VISIBLE);
						if (shoutLine != null)
							shoutLine.setVisibility(View.VISIBLE);
						if (shoutText != null)
						{
							shoutText.setText(this.trackInfoShoutcast);
							shoutText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (shoutHeading != null)
							shoutHeading.setVisibility(View.GONE);
						if (shoutLine != null)
							shoutLine.setVisibility(View.GONE);
						if (shoutText != null)
							shoutText.setVisibility(View.GONE);
					}

					View descHeading = this.trackInfoView.findViewById(R.id.description_heading);
					View descLine = this.trackInfoView.findViewById(R.id.description_line);
					TextView descText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
					if (this.trackInfoDescription != null &&
							this.trackInfoDescription.length() > 0)
					{
						if (descHeading != null)
							descHeading.setVisibility(View.VISIBLE);
						if (descLine != null)
							descLine.setVisibility(View.VISIBLE);
						if (descText != null)
						{
							descText.setText(this.trackInfoDescription);
							descText.setVisibility(View.VISIBLE);

							// Get the scroll view
							final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
							// Posting delays the scroll until the dialog has laid out, so the
							// saved offset can be reached.
							if (scrollView != null)
							{
								// Scroll to previous offset
								scrollView.post(new Runnable()
								{
									@Override
									public void run()
									{
										scrollView.scrollTo(0,
												Radio190785.this.trackInfoScrollY);
									}
								});
							}
						}
					}
					else
					{
						if (descHeading != null)
							descHeading.setVisibility(View.GONE);
						if (descLine != null)
							descLine.setVisibility(View.GONE);
						if (descText != null)
							descText.setVisibility(View.GONE);
					}
				}
				break;

			// Live streams go to MetadataTask, assets to AssetInfoTask through a file descriptor,
			// and other items to FileMetadataTask; without a pending item the dialog closes with a
			// message.
			case GETTING_TRACK_INFO_DIALOG:
				final AudioItem track = Radio190785.this.pendingTrack;
				if (track != null)
				{
					if (track.type.isLiveStream())
					{
						// A stream whose URI failed last time skips the lookup and shows the empty
						// result at once.
						if (isDifferentFromLastHtml(track.uri))
						{
							Radio190785.this.pendingTrack = track;
							MetadataTask.LookupListener lookupListener = new MetadataTask.LookupListener()
							{
								@Override
								public void onLookupResult(LookupResult info)
								{
									showTrackInfo(track, info);
								}

								@Override
								public void onLookupError(String input, int errorCode)
								{
									switch (errorCode)
									{
										// Only these two codes record the input as a failed URI;
										// other errors leave it, so a later request looks it up
										// again.
										case -3:
										case -1:
											Radio190785.this.lastBadHtml = input;
											break;

										default:
											break;
									}
								}
							};

							MetadataTask mtask = new MetadataTask(lookupListener);
							this.trackInfoTask = mtask;
							mtask.execute(new String[] { track.uri });
						}
						else
							showTrackInfo(track, LookupResult.empty());
					}
					else
					{
						Radio190785.this.pendingTrack = track;
						// Shared by both non-stream tasks: it closes the loading dialog and shows
						// artist, album and year, left blank when the info is null.
						TrackInfoListener listener = new TrackInfoListener()
						{
							@Override
							public void onTrackInfo(TrackInfo info)
							{
								removeDialog(GETTING_TRACK_INFO_DIALOG);
								Radio190785.this.pendingTrack = null;
								Radio190785.this.trackInfoTitle = track.title;
								if (info != null)
								{
									Radio190785.this.trackInfoArtist = info.artist;
									Radio190785.this.trackInfoAlbum = info.album;
									Radio190785.this.trackInfoYear = info.year;
								}
								else
								{
									Radio190785.this.trackInfoArtist = "";
									Radio190785.this.trackInfoAlbum = "";
									Radio190785.this.trackInfoYear = "";
								}
								Radio190785.this.trackInfoShoutcast = "";
								Radio190785.this.trackInfoDescription = track.description;
								Radio190785.this.trackInfoScrollY = 0;
								Radio190785.this.showingTrackInfo = true;
								Radio190785.this.trackInfoTask = null;
								showDialog(Radio190785.TRACK_INFO_DIALOG);
							}
						};

						if (track.isAsset()) // Асинхронное задание получения информации об Asset-файле
						{
							AssetInfoTask assetTask = new AssetInfoTask(listener);
							this.trackInfoTask = assetTask;
							try
							{
								// Open asset and get length
								String path = track.uri;
								// An asset in a folder opens as folder/uri; for example, folder
								// audio and uri a.mp3 open audio/a.mp3, while a null or empty
								// folder uses the uri alone.
								String folder = this.playlist.folder;
								if (folder != null && !"".equals(folder))
									path = folder + "/" + path;
								AssetFileDescriptor afd = getAssets().openFd(path);
								assetTask.execute(new AssetFileDescriptor[] { afd });
							}
							catch (IOException e)
							{
								// When the asset cannot be opened, the info dialog still shows,
								// with only the title and description.
								e.printStackTrace();
								this.trackInfoTask = null;
								// Clear pending-download variables if loading dialog is cancelled.
								this.pendingTrack = null;
								if (this.handler != null)
								{
									final AudioItem failedTrack = track;
									this.handler.post(new Runnable()
									{
										public void run()
										{
											removeDialog(GETTING_TRACK_INFO_DIALOG);
											Radio190785.this.pendingTrack = null;
											Radio190785.this.trackInfoTask = null;

											Radio190785.this.trackInfoTitle = failedTrack.title;
											Radio190785.this.trackInfoArtist = "";
											Radio190785.this.trackInfoAlbum = "";
											Radio190785.this.trackInfoYear = "";
											Radio190785.this.trackInfoShoutcast = "";
											Radio190785.this.trackInfoDescription = failedTrack.description;
											Radio190785.this.trackInfoScrollY = 0;
											Radio190785.this.showingTrackInfo = true;
											showDialog(Radio190785.TRACK_INFO_DIALOG);
										}
									});
								}
							}
						}
						else // Асинхронное задание получения информации об аудио-файле
						{
							FileMetadataTask fileTask = new FileMetadataTask(listener);
							this.trackInfoTask = fileTask;
							fileTask.execute(new String[] { track.uri });
						}
					}
				}
				else
				{
					if (this.handler != null)
					{
						this.handler.post(new Runnable()
						{
							public void run()
							{
								removeDialog(GETTING_TRACK_INFO_DIALOG);
								Toast.makeText(Radio190785.this,
										R.string.unable_to_get_track_info,
										Toast.LENGTH_LONG).show();
							}
						});
					}
				}
		}
	}

	/**
	 * Reads the play mode, binds the audio and cache services, registers the four receivers and
	 * refreshes the controls. Each step is skipped when already done, so nothing is bound or
	 * registered twice before onStop undoes it.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		// Set stream type
		this.streamType = PodcastPreferences.getDefaultPlayMode(this);

		// Bind to the audio service.
		if (!this.serviceBound &&
				!this.serviceBindRequested)
		{
			this.serviceBindRequested = true;
			// The bind intent carries the start action and player type 3; the result arrives in
			// playerConnection.
			Intent intent = new Intent("com.crystal.clear.sound.audio.action.START",
					null,
					Radio190785.this,
					AudioService.class);
			intent.putExtra("com.crystal.clear.sound.extra.PLAYER_TYPE", 3);
			bindService(intent, this.playerConnection,
					Context.BIND_AUTO_CREATE);
		}

		if (!this.cacheBound)
			bindService(new Intent(this, AudioCacheService.class), this.cacheConnection,
					Context.BIND_AUTO_CREATE);

		if (this.cacheReceiver == null)
		{
			// Register a BroadcastReceiver for the cache service
			this.cacheReceiver = new AudioCacheServiceReceiver();
			registerCacheReceiver(this.cacheReceiver);
		}

		if (this.audioReceiver == null)
		{
			// Register a BroadcastReceiver for audio service
			IntentFilter filter = new IntentFilter(
					"com.crystal.clear.sound.broadcast.STATE_CHANGED");
			filter.addAction("com.crystal.clear.sound.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.crystal.clear.sound.broadcast.POSITION_CHANGED");
			filter.addAction("com.crystal.clear.sound.broadcast.TRACK_CHANGED");
			filter.addAction("com.crystal.clear.sound.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.audioReceiver = new AudioServiceReceiver();
			if (this.audioReceiver != null)
				registerReceiver(this.audioReceiver, filter);
		}

		if (this.ringtoneReceiver == null)
		{
			// Register a BroadcastReceiver for set-ringtone service
			IntentFilter filter = new IntentFilter(
					"com.crystal.clear.sound.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.crystal.clear.sound.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.ringtoneReceiver = new SetRingtoneReceiver();
			if (this.ringtoneReceiver != null)
				registerReceiver(this.ringtoneReceiver, filter);
		}

		if (this.playlistReceiver == null)
		{
			// Register a BroadcastReceiver for playlist manager service
			IntentFilter filter = new IntentFilter(
					"com.crystal.clear.sound.Radio190785.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.crystal.clear.sound.Radio190785.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.crystal.clear.sound.Radio190785.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.crystal.clear.sound.Radio190785.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.crystal.clear.sound.Radio190785.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.playlistReceiver = new PlaylistManagerReceiver();
			if (this.playlistReceiver != null)
				registerReceiver(this.playlistReceiver, filter);
		}

		updatePlaybackUi();
	}

	/**
	 * Refreshes the title, time and buttons only while the service holds this playlist; otherwise
	 * the controls keep what they showed.
	 */
	private void updatePlaybackUi()
	{
		// Only update when the service is playing this playlist
		if (this.audioService != null && isPlayingThisPlaylist())
		{
			if (this.audioService.isPrepared())
			{
				// The title is fetched only while no title view is cached, which is why
				// playTrackAt and onStop clear that field.
				if (this.trackTitleView == null)
				{
					setTrackTitle(this.audioService.getNowPlayingText());
				}

				int position = Radio190785.this.audioService.getPosition();
				if (position != -1)
				{
					setTimeText(TimeFormatter.format(position));
				}
				else
				{
					setTimeText("0:00");
				}

				// Starts the once-a-second progress loop while playing.
				if (Radio190785.this.audioService.isPlaying() && timeCurrentView != null)
					timeCurrentView.postDelayed(progressRunnable, 1000);
			}
			else
			{
				setTimeText("0:00");
			}

			updatePlayPauseButtons(
					audioService.isPlaying());
		}
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
	 * cache task, unbinds both services, unregisters every receiver and drops the cached views,
	 * undoing onStart.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		if (playlistExpandable && !Radio190785_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();

		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Close the connection to the service.
		if (this.serviceBound || this.serviceBindRequested)
		{
			// Unbinding also covers a bind that was requested but has not connected yet.
			unbindService(this.playerConnection);
			this.serviceBound = false;
			this.serviceBindRequested = false;
		}

		if (this.audioReceiver != null)
		{
			unregisterReceiver(this.audioReceiver);
			this.audioReceiver = null;
		}
		if (this.ringtoneReceiver != null)
		{
			unregisterReceiver(this.ringtoneReceiver);
			this.ringtoneReceiver = null;
		}
		if (this.playlistReceiver != null)
		{
			unregisterReceiver(this.playlistReceiver);
			this.playlistReceiver = null;
		}

		if (this.cacheBound)
		{
			unbindService(this.cacheConnection);
			this.cacheBound = false;
			this.audioCacheService = null;
		}
		if (this.cacheReceiver != null)
		{
			unregisterReceiver(this.cacheReceiver);
			this.cacheReceiver = null;
		}

		// These views are looked up again after a restart; the cleared title view also makes
		// updatePlaybackUi fetch the title again.
		this.trackTitleView = null;
		this.seekBar = null;

		stopRefreshAnimation();
	}

	/**
	 * Caches the title view on first use; statusText is stored even when the view is missing.
	 */
	private void setTrackTitle(String title)
	{
		this.statusText = title;

		if (this.trackTitleView == null)
			this.trackTitleView = (TextView) findViewById(R.id.track_title);
		if (this.trackTitleView != null)
			this.trackTitleView.setText(title);
	}

	private void setTimeText(String text)
	{
		if (this.timeCurrentView == null)
			this.timeCurrentView = (TextView) findViewById(R.id.time_current);
		if (this.timeCurrentView != null)
			this.timeCurrentView.setText(text);
	}

	/**
	 * Shows pause while this playlist plays and play otherwise; a true argument counts only when
	 * the service is on this playlist.
	 */
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		if (isPlaying && isPlayingThisPlaylist())
			isPlaying = true;
		else
			isPlaying = false;

		if (this.playButton == null)
			this.playButton = (ImageButton) findViewById(R.id.play);
		if (this.playButton != null)
		{
			if (isPlaying)
				this.playButton.setVisibility(View.GONE);
			else
				this.playButton.setVisibility(View.VISIBLE);
		}

		if (this.pauseButton == null)
			this.pauseButton = (ImageButton) findViewById(R.id.pause);
		if (this.pauseButton != null)
		{
			if (isPlaying)
				this.pauseButton.setVisibility(View.VISIBLE);
			else
				this.pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Shows the progress view in the refresh item or, before the menu exists, sets a flag that
	 * onCreateOptionsMenu checks.
	 */
	private void startRefreshAnimation()
	{
		if (this.refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.actionbar_indeterminate_progress);
			this.startProgressWhenReady = false;
		}
		else
			// Set flag to start the progress indicator when the menu is ready
			this.startProgressWhenReady = true;
	}

	/**
	 * Clears the progress view and any deferred start.
	 */
	private void stopRefreshAnimation()
	{
		if (this.refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, null);

		this.startProgressWhenReady = false;
	}

	/**
	 * Reconciles each row's cache entry with the disk and the player on a background thread,
	 * reading the activity's fields through radio, and redraws the rows when anything changed.
	 */
	final class CacheRefreshTask extends AsyncTask
	{
		Radio190785 radio;

		@Override
		protected final Object doInBackground(Object[] params)
		{
			boolean touchedCache = false;

			if (this.radio.playlist != null &&
					this.radio.audioCacheService != null)
			{
				boolean storageAvailable = ConnectivityUtils.isStorageAvailable();

				// Load preferences
				boolean autoDownload = ConnectivityUtils.isAutoDownloadEnabled();

				// Check for changes to download queue
				if (this.radio.audioService != null)
				{
					// When the service is on another playlist, an empty item stands in for the
					// current track, and every row is then handled as not current.
					boolean isThisPlaylist = this.radio.playlist.isSamePlaylist(this.radio.audioService.getPlaylist());
					AudioItem currentTrack = isThisPlaylist ? this.radio.audioService.getCurrentItem() : AudioItem.empty();
					int length = this.radio.playlist.size();
					// The loop checks isCancelled on each row, so the cancel in onStop ends it
					// early.
					for (int i = 0; i < length &&
							!isCancelled(); ++i)
					{
						// Get track state
						AudioItem item = this.radio.playlist.getItem(i);

						if (item == null)
							continue;

						String uri = item.uri;
						boolean isCurrentTrack = item.isSameTrack(currentTrack);

						// Change play states if necessary
						if (this.radio.audioCacheService.containsItem(uri))
						{
							CacheItem cacheItem = this.radio.audioCacheService.getItem(uri);
							// Drop the downloaded flag unless the cached file is usable
							if (cacheItem.downloaded && !(storageAvailable && this.radio.cachedFileExists(uri)))
							{
								this.radio.audioCacheService.setDownloaded(uri, false);
								touchedCache = true;
							}
							// Queued items are downloaded when auto-download is on and the item
							// allows it; playing or streaming entries that are not this playlist's
							// current track are set back to STOPPED.
							CacheItem.CacheStatus status = cacheItem.status;
							if (autoDownload && status == CacheItem.CacheStatus.QUEUED)
							{
								// Download queued items if the user wants it
								if (item.isDownloadable() && !item.type.isLiveStream())
									this.radio.audioCacheService.download(item.uri, false, false);
							}
							else if ((status == CacheItem.CacheStatus.PLAYING ||
									status == CacheItem.CacheStatus.STREAMING) &&
									(!isThisPlaylist || !isCurrentTrack))
							{
								// Stop streams that are no longer current
								this.radio.audioCacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
								touchedCache = true;
							}
						}

						// The current track takes STREAMING or PLAYING while playing and PAUSED
						// while paused; in any other state its entry is left as it is.
						if (isThisPlaylist && isCurrentTrack)
						{
							// Set STREAMING or PLAYING status while playing,
							// PAUSED status while paused.
							if (this.radio.audioService.isPlaying())
							{
								if (this.radio.audioService.isStreaming())
								{
									this.radio.audioCacheService.setStatus(uri, CacheItem.CacheStatus.STREAMING);
									touchedCache = true;
								}
								else
								{
									this.radio.audioCacheService.setStatus(uri, CacheItem.CacheStatus.PLAYING);
									touchedCache = true;
								}
							}
							else if (this.radio.audioService.isPaused())
							{
								this.radio.audioCacheService.setStatus(uri, CacheItem.CacheStatus.PAUSED);
								touchedCache = true;
							}
						}

					}
				}
				else
				{
					// Less detailed update of cache
					int length = this.radio.playlist.size();
					for (int i = 0; i < length &&
							!isCancelled(); ++i)
					{
						// Get track state
						AudioItem item = this.radio.playlist.getItem(i);

						if (item == null)
							continue;

						String uri = item.uri;

						// Without the service, only the downloaded flag is corrected, for files
						// that are missing or on unavailable storage.
						if (this.radio.audioCacheService.containsItem(uri)
								&& this.radio.audioCacheService.getItem(uri).downloaded
								&& !(storageAvailable && this.radio.cachedFileExists(uri)))
						{
							this.radio.audioCacheService.setDownloaded(uri, false);
							touchedCache = true;
						}
					}
				}
			}

			return touchedCache;
		}

		/**
		 * The result is the Boolean from doInBackground; the rows are redrawn only when it is true
		 * and the task was not cancelled.
		 */
		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean changed = (Boolean) result;
			if (!isCancelled())
			{
				if (changed.booleanValue() == true && this.radio.recyclerView != null)
				{
					// Something changed, so re-fill the views
					RecyclerView.Adapter adapter = this.radio.recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
		}

		/**
		 * A cancelled task does nothing more; changes it already wrote to the cache stay.
		 */
		@Override
		protected final void onCancelled()
		{
		}
	}

	/**
	 * Row tap from PlaylistAdapter; the index is a playlist position, and other taps, including
	 * any with no bound cache service, play the row at once.
	 */
	@Override
	public void onItemClick(int index)
	{
		// Ignore negative indices
		if (index >= 0)
		{
			// With the DOWNLOAD play mode, a track the cache does not hold yet is downloaded
			// first and plays once it has arrived.
			AudioItem item = this.playlist != null ? this.playlist.getItem(index) : null;
			if (this.streamType == PlayerMode.DOWNLOAD && item != null && item.isDownloadable()
					&& this.audioCacheService != null && !cachedFileExists(item.uri))
				this.audioCacheService.download(item.uri, false, true);
			else
				playTrackAt(index);

			getAnalyticsEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Display rotation recorded in onCreate; it is minus one until then.
	 */
	private int displayRotation = -1;
	/**
	 * Play mode, STREAM until onStart reads the stored default; only DOWNLOAD changes what a row
	 * tap does.
	 */
	private PlayerMode streamType = PlayerMode.STREAM;
}

/*
 * Runs playlist load, expand and save requests on the IntentService worker thread. A cancel
 * request is intercepted earlier, on the main thread, in onStartCommand. Each step writes a
 * PlaylistStatus to a private SharedPreferences file, so other components can poll it through the
 * static readStatus and is* helpers. Results go out as broadcasts carrying filename, status or
 * playlist id extras. The loaded or expanded playlist is kept in the static currentPlaylist, which
 * EXPAND and SAVE then read, so a LOAD or setCurrentPlaylist has to come first.
 */
package com.crystal.clear.sound;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio204192_PlaylistManager extends IntentService
{
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * Returns UNKNOWN when no status has ever been written. Otherwise it returns the enum named by
	 * the last setStatus call.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextwrapper)
	{
		PlaylistStatus playliststatus = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedpreferences = contextwrapper.getSharedPreferences("com.crystal.clear.sound.Audio204192.PlaylistManager", MODE_PRIVATE);
		if (sharedpreferences != null && sharedpreferences.contains("STATUS"))
			playliststatus = PlaylistStatus.valueOf(sharedpreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return playliststatus;
	}

	/**
	 * Returns null unless the file loads and is fresh enough. The status it leaves behind (FRESH,
	 * STALE, NOT_FOUND, ERROR_LOADING, or an untouched LOADING if the store failed or was
	 * cancelled) tells the caller why.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist playlist = null;
		// The store is kept in a field so onStartCommand and onDestroy can mark it cancelled while
		// load runs.
		fileTask = new Playlist.PlaylistStore();
		if (fileTask != null)
			try
			{
				long now = System.currentTimeMillis();
				fileTask.load(this, filename);
				if (!fileTask.isCancelled() && !fileTask.hasFailed())
				{
					long age = now - fileTask.timestamp;
					// A maxAgeMillis of zero or less disables the age check. With the default of
					// one day, a file saved 2 hours ago is read as FRESH. One saved 25 hours ago,
					// or carrying a future timestamp (negative age), is STALE and yields null.
					if ((maxAgeMillis <= 0L) || (age >= 0L) && (age <= maxAgeMillis))
					{
						playlist = fileTask.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
			}
			catch (FileNotFoundException filenotfoundexception)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioexception)
			{
				ioexception.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
				return playlist;
			}
		return playlist;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename)
	{
		// A null or empty filename skips the save and goes straight to ERROR_SAVING with an error
		// broadcast. A failed save falls through to the same path.
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			fileTask = new Playlist.PlaylistStore(playlist);
			if (fileTask == null)
				return;
			try
			{
				fileTask.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction("com.crystal.clear.sound.Audio204192.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.crystal.clear.sound.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(intent);
				return;
			}
			catch (IOException ioexception)
			{
				ioexception.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void setStatus(PlaylistStatus playliststatus)
	{
		status = playliststatus;
		SharedPreferences sharedpreferences = getSharedPreferences("com.crystal.clear.sound.Audio204192.PlaylistManager", MODE_PRIVATE);
		if (sharedpreferences != null)
		{
			SharedPreferences.Editor editor = sharedpreferences.edit();
			if (editor != null)
			{
				editor.putString("STATUS", playliststatus.name());
				// commit writes synchronously, so the new status is on disk before processing
				// continues.
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction("com.crystal.clear.sound.Audio204192.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.crystal.clear.sound.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			intent.putExtra("com.crystal.clear.sound.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			intent.putExtra("com.crystal.clear.sound.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		sendBroadcast(intent);
	}

	static boolean isExpanding(ContextWrapper contextwrapper)
	{
		return readStatus(contextwrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper contextwrapper)
	{
		PlaylistStatus playliststatus = readStatus(contextwrapper);
		return playliststatus == PlaylistStatus.LOADING || playliststatus == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper contextwrapper)
	{
		PlaylistStatus playliststatus = readStatus(contextwrapper);
		// EXPANDING counts as both loading and saving here, so isLoading and isSaving are both
		// true during an expand.
		return playliststatus == PlaylistStatus.SAVING || playliststatus == PlaylistStatus.EXPANDING;
	}

	public Audio204192_PlaylistManager()
	{
		super("Audio204192_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}

	public void onCreate()
	{
		super.onCreate();
	}

	public void onDestroy()
	{
		// A store is not cancelled while saving, so an in-progress save is allowed to finish. The
		// expander is cancelled regardless.
		if (status != PlaylistStatus.SAVING && fileTask != null && (fileTask.isRunning() || fileTask.isPending()))
			fileTask.state = Playlist.PlaylistStore.StoreState.CANCELLED;
		if (expandTask != null && (expandTask.isRunning() || expandTask.isPending()))
			expandTask.cancel();
		super.onDestroy();
	}

	protected void onHandleIntent(Intent intent)
	{
		if (intent == null)
			return;
		String action = intent.getAction();
		if ("com.crystal.clear.sound.Audio204192.PlaylistManager.action.LOAD".equals(action))
		{
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra("com.crystal.clear.sound.PlaylistManager.extra.FILENAME");
			// The default max age is one day.
			long maxAgeMillis = intent.getLongExtra("com.crystal.clear.sound.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
			if (filename != null && !"".equals(filename))
			{
				Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
				// The cancelled flag, set by a CANCEL request, wins over any result the load
				// produced.
				if (cancelled || fileTask != null && fileTask.isCancelled() || expandTask != null && expandTask.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				// On success the status stays FRESH, as set by loadPlaylist, and the playlist
				// becomes currentPlaylist before the broadcast goes out.
				if (loadedPlaylist != null)
				{
					if (loadedPlaylist != null)
					{
						Intent intent2 = new Intent();
						intent2.setAction("com.crystal.clear.sound.Audio204192.PlaylistManager.broadcast.PLAYLIST_LOADED");
						intent2.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = loadedPlaylist;
						intent2.putExtra("com.crystal.clear.sound.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(intent2);
					}
				} else
				{
					Intent intent1 = new Intent();
					intent1.setAction("com.crystal.clear.sound.Audio204192.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					intent1.addCategory(Intent.CATEGORY_DEFAULT);
					// The status extra carries why loading returned null, for example STALE or
					// NOT_FOUND.
					intent1.putExtra("com.crystal.clear.sound.PlaylistManager.extra.STATUS", status.name());
					intent1.putExtra("com.crystal.clear.sound.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(intent1);
					return;
				}
			} else
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
		} else
		if ("com.crystal.clear.sound.Audio204192.PlaylistManager.action.EXPAND".equals(action))
		{
			setStatus(PlaylistStatus.EXPANDING);
			// Expanding works on the playlist left by an earlier LOAD or setCurrentPlaylist.
			// Without one, it fails at once.
			Playlist playlist = currentPlaylist;
			if (playlist == null)
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String playlistId = playlist.id;
			// The resource ids default to 0, and getStringArray(0) throws
			// Resources.NotFoundException, which ends in ERROR_EXPANDING.
			int filesResId = intent.getIntExtra("com.crystal.clear.sound.PlaylistManager.extra.FILES_RES_ID", 0);
			int titlesResId = intent.getIntExtra("com.crystal.clear.sound.PlaylistManager.extra.TITLES_RES_ID", 0);
			int descriptionsResId = intent.getIntExtra("com.crystal.clear.sound.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			int trackTypesResId = intent.getIntExtra("com.crystal.clear.sound.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			String filename = intent.getStringExtra("com.crystal.clear.sound.PlaylistManager.extra.FILENAME");
			boolean saveAfterExpanding = false;
			// A missing filename is null, which passes this check, so saving can still be
			// requested. savePlaylist then rejects it with ERROR_SAVING.
			if (!"".equals(filename))
				saveAfterExpanding = intent.getBooleanExtra("com.crystal.clear.sound.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
			Playlist expandedPlaylist;
			if (cancelled)
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				expandedPlaylist = null;
				return;
			} else
			{
				expandedPlaylist = null;
				if (playlist != null)
				{
					Resources resources = getResources();
					expandedPlaylist = null;
					if (resources != null)
					{
						expandTask = new Playlist.PlaylistExpander(playlist.id, playlist.title);
						expandedPlaylist = null;
						if (expandTask != null)
						{
							try
							{
								String files[] = resources.getStringArray(filesResId);
								String titles[] = resources.getStringArray(titlesResId);
								String descriptions[] = resources.getStringArray(descriptionsResId);
								String trackTypes[] = resources.getStringArray(trackTypesResId);
								// The expander starts from the current playlist's own description,
								// titles, track types and file names. It then applies the four
								// resource arrays through expand.
								expandTask.description = playlist.description;
								expandTask.titles = playlist.titles;
								expandTask.trackTypes = playlist.trackTypes;
								expandTask.fileNames = playlist.fileNames;
								expandedPlaylist = expandTask.expand(files, titles, descriptions, trackTypes).build();
							}
							catch (Resources.NotFoundException notfoundexception)
							{
								expandedPlaylist = null;
							}
						}
					}
				}
			}
			// A cancel that arrives during expand discards the result, even if one was built.
			if (expandTask != null && expandTask.isCancelled())
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			if (expandedPlaylist != null)
			{
				setStatus(PlaylistStatus.EXPANDED);
				if (expandedPlaylist != null)
				{
					Intent intent3 = new Intent();
					intent3.setAction("com.crystal.clear.sound.Audio204192.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					intent3.addCategory(Intent.CATEGORY_DEFAULT);
					// currentPlaylist is replaced before the broadcast, so receivers that call
					// getCurrentPlaylist see the expanded playlist.
					currentPlaylist = expandedPlaylist;
					intent3.putExtra("com.crystal.clear.sound.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
					sendBroadcast(intent3);
				}
				// The optional save runs after EXPANDED is broadcast, so its own SAVING, SAVED or
				// ERROR_SAVING status replaces EXPANDED.
				if (saveAfterExpanding)
					savePlaylist(expandedPlaylist, filename);
				return;
			} else
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
		} else
		if ("com.crystal.clear.sound.Audio204192.PlaylistManager.action.SAVE".equals(action))
		{
			setStatus(PlaylistStatus.SAVING);
			savePlaylist(currentPlaylist, intent.getStringExtra("com.crystal.clear.sound.PlaylistManager.extra.FILENAME"));
			return;
		} else
		{
			// CANCEL is handled in onStartCommand.
			return;
		}
	}

	/**
	 * This runs on the main thread before the intent is queued, so a CANCEL takes effect while a
	 * worker request is still running. The CANCEL intent is still queued through super, and
	 * onHandleIntent ignores it.
	 */
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null && "com.crystal.clear.sound.Audio204192.PlaylistManager.action.CANCEL".equals(intent.getAction()))
		{
			cancelled = true;
			if (fileTask != null)
				fileTask.state = Playlist.PlaylistStore.StoreState.CANCELLED;
			if (expandTask != null)
				expandTask.cancel();
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private static Playlist currentPlaylist = null;
	/**
	 * These fields are volatile because onStartCommand and onDestroy write them on the main
	 * thread, while onHandleIntent reads them on the worker thread.
	 */
	private volatile PlaylistStatus status;
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistStore fileTask;
	private volatile Playlist.PlaylistExpander expandTask;
}

package com.crystal.clear.sound;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that loads, expands and saves the shared playlist on a worker thread. It persists
 * its status in shared preferences and reports results by broadcast.
 */
public class Audio204192_PlaylistManager extends IntentService
{
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * Reads the last status written by setStatus, so other components can check it without
	 * binding. Returns UNKNOWN when nothing is stored; valueOf throws on an unknown name.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextwrapper)
	{
		PlaylistStatus playliststatus = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedpreferences = contextwrapper.getSharedPreferences("com.crystal.clear.sound.Audio204192.PlaylistManager", 0);
		if (sharedpreferences != null && sharedpreferences.contains("STATUS"))
			playliststatus = PlaylistStatus.valueOf(sharedpreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return playliststatus;
	}

	/**
	 * Returns null unless the file loads and is young enough. A max age of 0 or less accepts any
	 * age. Example: saved 2 hours ago with a one-day limit gives FRESH. A save time in the future
	 * gives a negative age, which counts as STALE.
	 */
	private Playlist loadPlaylist(String s, long l)
	{
		Playlist playlist;
		playlist = null;
		fileTask = new Playlist.PlaylistStore();
		if (fileTask != null)
			try
			{
				long l1 = System.currentTimeMillis();
				fileTask.load(this, s);
				if (!fileTask.isCancelled() && !fileTask.hasFailed())
				{
					// Age is measured from before the load began.
					long l2 = l1 - fileTask.timestamp;
					if ((l <= 0L) || (l2 >= 0L) && (l2 <= l))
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

	/**
	 * A null playlist or a null or empty filename ends in ERROR_SAVING plus an error broadcast.
	 * Success broadcasts PLAYLIST_SAVED with the filename.
	 */
	private void savePlaylist(Playlist playlist, String s)
	{
		if (playlist != null && s != null && !"".equals(s))
		{
			setStatus(PlaylistStatus.SAVING);
			fileTask = new Playlist.PlaylistStore(playlist);
			if (fileTask == null)
				return;
			try
			{
				fileTask.save(this, s);
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction("com.crystal.clear.sound.Audio204192.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intent.addCategory("android.intent.category.DEFAULT");
				intent.putExtra("com.crystal.clear.sound.PlaylistManager.extra.FILENAME", s);
				sendBroadcast(intent);
				return;
			}
			catch (IOException ioexception)
			{
				ioexception.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(s, null);
	}

	/**
	 * commit() writes synchronously, so readStatus sees the new value before any broadcast that
	 * follows.
	 */
	private void setStatus(PlaylistStatus playliststatus)
	{
		status = playliststatus;
		SharedPreferences sharedpreferences = getSharedPreferences("com.crystal.clear.sound.Audio204192.PlaylistManager", 0);
		if (sharedpreferences != null)
		{
			android.content.SharedPreferences.Editor editor = sharedpreferences.edit();
			if (editor != null)
			{
				editor.putString("STATUS", playliststatus.name());
				editor.commit();
			}
		}
	}

	private void broadcastError(String s, String s1)
	{
		Intent intent = new Intent();
		intent.setAction("com.crystal.clear.sound.Audio204192.PlaylistManager.broadcast.ERROR");
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra("com.crystal.clear.sound.PlaylistManager.extra.STATUS", status.name());
		if (s != null)
			intent.putExtra("com.crystal.clear.sound.PlaylistManager.extra.FILENAME", s);
		if (s1 != null)
			intent.putExtra("com.crystal.clear.sound.PlaylistManager.extra.PLAYLIST_ID", s1);
		sendBroadcast(intent);
	}

	static boolean isExpanding(ContextWrapper contextwrapper)
	{
		return readStatus(contextwrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as both loading and saving.
	 */
	static boolean isLoading(ContextWrapper contextwrapper)
	{
		PlaylistStatus playliststatus = readStatus(contextwrapper);
		return playliststatus == PlaylistStatus.LOADING || playliststatus == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper contextwrapper)
	{
		PlaylistStatus playliststatus = readStatus(contextwrapper);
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
		// A save in progress is left running so the file is not cut short.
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
		String s = intent.getAction();
		if ("com.crystal.clear.sound.Audio204192.PlaylistManager.action.LOAD".equals(s))
		{
			setStatus(PlaylistStatus.LOADING);
			String s1 = intent.getStringExtra("com.crystal.clear.sound.PlaylistManager.extra.FILENAME");
			// The default max age, 0x5265c00 ms, is 86,400,000 ms, or one day.
			long l = intent.getLongExtra("com.crystal.clear.sound.PlaylistManager.extra.MAX_AGE_MILLISECS", 0x5265c00L);
			if (s1 != null && !"".equals(s1))
			{
				Playlist playlist2 = loadPlaylist(s1, l);
				// Cancellation is checked after loading, so a cancelled load reports
				// CANCELLED_LOADING even if the file was read.
				if (cancelled || fileTask != null && fileTask.isCancelled() || expandTask != null && expandTask.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(s1, null);
					return;
				}
				if (playlist2 != null)
				{
					if (playlist2 != null)
					{
						Intent intent2 = new Intent();
						intent2.setAction("com.crystal.clear.sound.Audio204192.PlaylistManager.broadcast.PLAYLIST_LOADED");
						intent2.addCategory("android.intent.category.DEFAULT");
						currentPlaylist = playlist2;
						intent2.putExtra("com.crystal.clear.sound.PlaylistManager.extra.FILENAME", s1);
						sendBroadcast(intent2);
					}
				} else
				{
					// The broadcast carries whatever status loadPlaylist left. That is NOT_FOUND,
					// STALE or ERROR_LOADING, or still LOADING if the store failed without
					// throwing.
					Intent intent1 = new Intent();
					intent1.setAction("com.crystal.clear.sound.Audio204192.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					intent1.addCategory("android.intent.category.DEFAULT");
					intent1.putExtra("com.crystal.clear.sound.PlaylistManager.extra.STATUS", status.name());
					intent1.putExtra("com.crystal.clear.sound.PlaylistManager.extra.FILENAME", s1);
					sendBroadcast(intent1);
					return;
				}
			} else
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(s1, null);
				return;
			}
		} else
		if ("com.crystal.clear.sound.Audio204192.PlaylistManager.action.EXPAND".equals(s))
		{
			setStatus(PlaylistStatus.EXPANDING);
			Playlist playlist = currentPlaylist;
			if (playlist == null)
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String s2 = playlist.id;
			// The resource ids default to 0, and getStringArray(0) throws
			// Resources.NotFoundException, which ends in ERROR_EXPANDING.
			int i = intent.getIntExtra("com.crystal.clear.sound.PlaylistManager.extra.FILES_RES_ID", 0);
			int j = intent.getIntExtra("com.crystal.clear.sound.PlaylistManager.extra.TITLES_RES_ID", 0);
			int k = intent.getIntExtra("com.crystal.clear.sound.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			int l1 = intent.getIntExtra("com.crystal.clear.sound.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			String s3 = intent.getStringExtra("com.crystal.clear.sound.PlaylistManager.extra.FILENAME");
			boolean flag = false;
			// A null filename still reads the flag; savePlaylist then rejects it with
			// ERROR_SAVING.
			if (!"".equals(s3))
				flag = intent.getBooleanExtra("com.crystal.clear.sound.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
			Playlist playlist1;
			// cancelled is set by onStartCommand on the main thread while this runs on the worker
			// thread, which is why it is volatile.
			if (cancelled)
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				playlist1 = null;
				return;
			} else
			{
				playlist1 = null;
				if (playlist != null)
				{
					Resources resources = getResources();
					playlist1 = null;
					if (resources != null)
					{
						expandTask = new Playlist.PlaylistExpander(playlist.id, playlist.title);
						playlist1 = null;
						if (expandTask != null)
						{
							try
							{
								String as[] = resources.getStringArray(i);
								String as1[] = resources.getStringArray(j);
								String as2[] = resources.getStringArray(k);
								String as3[] = resources.getStringArray(l1);
								expandTask.description = playlist.description;
								expandTask.titles = playlist.titles;
								expandTask.trackTypes = playlist.trackTypes;
								expandTask.fileNames = playlist.fileNames;
								Playlist.PlaylistExpander playlistexpander = expandTask.expand(as, as1, as2, as3);
								playlist1 = playlistexpander.build();
							}
							catch (Resources.NotFoundException notfoundexception)
							{
								playlist1 = null;
							}
						}
					}
				}
			}
			if (expandTask != null && expandTask.isCancelled())
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, s2);
				return;
			}
			if (playlist1 != null)
			{
				setStatus(PlaylistStatus.EXPANDED);
				if (playlist1 != null)
				{
					Intent intent3 = new Intent();
					intent3.setAction("com.crystal.clear.sound.Audio204192.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					intent3.addCategory("android.intent.category.DEFAULT");
					currentPlaylist = playlist1;
					intent3.putExtra("com.crystal.clear.sound.PlaylistManager.extra.PLAYLIST_ID", playlist1.id);
					sendBroadcast(intent3);
				}
				if (flag)
					savePlaylist(playlist1, s3);
				return;
			} else
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, s2);
				return;
			}
		} else
		if ("com.crystal.clear.sound.Audio204192.PlaylistManager.action.SAVE".equals(s))
		{
			setStatus(PlaylistStatus.SAVING);
			savePlaylist(currentPlaylist, intent.getStringExtra("com.crystal.clear.sound.PlaylistManager.extra.FILENAME"));
			return;
		} else
		{
			"com.crystal.clear.sound.Audio204192.PlaylistManager.action.CANCEL".equals(s);
			return;
		}
	}

	public int onStartCommand(Intent intent, int i, int j)
	{
		// CANCEL is handled here because onHandleIntent runs queued intents one at a time. There,
		// a cancel would wait behind the very work it should stop.
		if (intent != null && "com.crystal.clear.sound.Audio204192.PlaylistManager.action.CANCEL".equals(intent.getAction()))
		{
			cancelled = true;
			if (fileTask != null)
				fileTask.state = Playlist.PlaylistStore.StoreState.CANCELLED;
			if (expandTask != null)
				expandTask.cancel();
			stopSelf();
		}
		return super.onStartCommand(intent, i, j);
	}

	/**
	 * Static, so it is shared across service instances and read by other classes through
	 * getCurrentPlaylist. It lasts only as long as the process.
	 */
	private static Playlist currentPlaylist = null;
	private volatile PlaylistStatus status;
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistStore fileTask;
	private volatile Playlist.PlaylistExpander expandTask;
}

/*
 * Loads, expands and saves one shared playlist on an IntentService worker thread, driven by LOAD,
 * EXPAND, SAVE and CANCEL actions. The playlist sits in a static field, so EXPAND and SAVE use
 * whatever the last successful LOAD or EXPAND, or a call to setCurrentPlaylist, left there. Each
 * step records a status both in a field and in private SharedPreferences, which the static
 * readStatus helpers poll, and reports its outcome by broadcast. CANCEL is acted on in
 * onStartCommand, which cancels the running store or expander.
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

public class Audio204201_PlaylistManager extends IntentService {
	
	/**
	 * Volatile because onStartCommand and onDestroy read it on the main thread while
	 * onHandleIntent replaces it on the worker thread.
	 */
	private volatile Playlist.PlaylistStore loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Read by broadcastError and by the NOT_LOADED broadcast, so the status must be set before
	 * either is sent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by CANCEL and never reset, so on this instance later LOAD and EXPAND intents that
	 * pass their input checks report a cancelled status.
	 */
	private volatile boolean cancelled;

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns the playlist only when the store loaded without cancel or failure and the data is
	 * fresh. Otherwise it returns null, with STALE, NOT_FOUND or ERROR_LOADING set, or with the
	 * caller's status left as is.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
		Playlist pl = null;
		loader = new Playlist.PlaylistStore();
		if (loader != null) {
			try {
				final long curMs = System.currentTimeMillis();
				loader.load(this, fileName);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					final long ageMs = curMs - loader.timestamp;
					// A non-positive limit disables the check, and a negative age counts as stale.
					// Example: a limit of 86,400,000 ms and a timestamp 90,000,000 ms before curMs
					// give an age of 90,000,000, which is above the limit, so the result is STALE
					// and null.
					if (maxAgeMillis > 0 && (ageMs < 0 || ageMs > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						pl = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return pl;
	}

	/**
	 * Reads what setStatus persisted, so it works from any component even when the service is not
	 * running; a missing key gives UNKNOWN.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences p = ctx.getSharedPreferences("com.crystal.clear.sound.Audio204201.PlaylistManager", MODE_PRIVATE);
		if (p != null && p.contains("STATUS")) {
			status = PlaylistStatus.valueOf(p.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio204201_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	/**
	 * A null playlist, a null or empty name, or an IOException all fall through to ERROR_SAVING
	 * and an error broadcast.
	 */
	private void savePlaylist(Playlist pl, String fileName) {
		if (pl != null && fileName != null && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistStore(pl);
			if (loader == null) return;
			try {
				loader.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				Intent i = new Intent();
				i.setAction("com.crystal.clear.sound.Audio204201.PlaylistManager.broadcast.PLAYLIST_SAVED");
				i.addCategory(Intent.CATEGORY_DEFAULT);
				i.putExtra("com.crystal.clear.sound.PlaylistManager.extra.FILENAME", fileName);
				sendBroadcast(i);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}

	/**
	 * commit() is synchronous, so readStatus sees the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		final SharedPreferences p = getSharedPreferences("com.crystal.clear.sound.Audio204201.PlaylistManager", MODE_PRIVATE);
		if (p != null) {
			SharedPreferences.Editor e = p.edit();
			if (e != null) {
				e.putString("STATUS", status.name());
				e.commit();
			}
		}
	}

	private void broadcastError(String fileName, String plId) {
		Intent i = new Intent();
		i.setAction("com.crystal.clear.sound.Audio204201.PlaylistManager.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.crystal.clear.sound.PlaylistManager.extra.STATUS", status.name());
		if (fileName != null) {
			i.putExtra("com.crystal.clear.sound.PlaylistManager.extra.FILENAME", fileName);
		}
		if (plId != null) {
			i.putExtra("com.crystal.clear.sound.PlaylistManager.extra.PLAYLIST_ID", plId);
		}
		sendBroadcast(i);
	}

	static boolean isExpanding(ContextWrapper ctx) {
		final PlaylistStatus s = readStatus(ctx);
		return (s == PlaylistStatus.EXPANDING);
	}
	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		final PlaylistStatus s = readStatus(ctx);
		return (s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING);
	}
	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		final PlaylistStatus s = readStatus(ctx);
		return (s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING);
	}

	public Audio204201_PlaylistManager() {
		super(Audio204201_PlaylistManager.class.getSimpleName());
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// The store is left alone while SAVING, so tearing down the service does not interrupt a
		// write.
		if (status != PlaylistStatus.SAVING && loader != null &&
				(loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistStore.StoreState.CANCELLED;
		}
		if (expander != null &&
				(expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	/**
	 * Called in a worker thread when an Intent is sent with startService().
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.crystal.clear.sound.Audio204201.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra("com.crystal.clear.sound.PlaylistManager.extra.FILENAME");
				// Without the extra the limit is one day; 0 or less accepts any age.
				final long maxAge = intent.getLongExtra("com.crystal.clear.sound.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				if (fileName != null && !"".equals(fileName)) {
					final Playlist pl = loadPlaylist(fileName, maxAge);
					// An expander cancelled by an earlier EXPAND also lands here, since that field
					// is kept. The result is then discarded even if a playlist was read.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
						return;
					}
					if (pl != null) {
						if (pl != null) {
							Intent i = new Intent();
							i.setAction("com.crystal.clear.sound.Audio204201.PlaylistManager.broadcast.PLAYLIST_LOADED");
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// Installed before the broadcast, so receivers calling
							// getCurrentPlaylist get the new playlist.
							currentPlaylist = pl;
							i.putExtra("com.crystal.clear.sound.PlaylistManager.extra.FILENAME", fileName);
							sendBroadcast(i);
						}
					} else {
						Intent i = new Intent();
						i.setAction("com.crystal.clear.sound.Audio204201.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						i.addCategory(Intent.CATEGORY_DEFAULT);
						i.putExtra("com.crystal.clear.sound.PlaylistManager.extra.STATUS", status.name());
						i.putExtra("com.crystal.clear.sound.PlaylistManager.extra.FILENAME", fileName);
						sendBroadcast(i);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			} else if ("com.crystal.clear.sound.Audio204201.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist targetPl = null;
				// Read once, so a later setCurrentPlaylist cannot change the source mid-expansion;
				// the id is kept for error broadcasts.
				final Playlist sourcePl = currentPlaylist;
				final String plId = (sourcePl != null ? sourcePl.id : null);
				if (sourcePl != null) {
					final int filesResId = intent.getIntExtra("com.crystal.clear.sound.PlaylistManager.extra.FILES_RES_ID", 0),
							titlesResId = intent.getIntExtra("com.crystal.clear.sound.PlaylistManager.extra.TITLES_RES_ID", 0),
							descResId = intent.getIntExtra("com.crystal.clear.sound.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0),
							typesResId = intent.getIntExtra("com.crystal.clear.sound.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String fileName = intent.getStringExtra("com.crystal.clear.sound.PlaylistManager.extra.FILENAME");
					// "".equals(null) is false, so a missing name with the flag set still gives
					// true. savePlaylist then reports ERROR_SAVING after a successful expansion.
					final boolean saveAfter = (!"".equals(fileName) && intent.getBooleanExtra("com.crystal.clear.sound.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePl.id);
						return;
					} else if (sourcePl != null) {
						final Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistExpander(sourcePl.id, sourcePl.title);
							if (expander != null) {
								try {
									final String[] files = res.getStringArray(filesResId);
									final String[] titles = res.getStringArray(titlesResId);
									final String[] descriptions = res.getStringArray(descResId);
									final String[] types = res.getStringArray(typesResId);
									expander.description = sourcePl.description;
									expander.genre = sourcePl.genre;
									expander.author = sourcePl.author;
									expander.language = sourcePl.language;
									targetPl = expander.expand(files, titles, descriptions, types).build();
								} catch (Resources.NotFoundException e) {
									// A missing resource id (0) ends in ERROR_EXPANDING below.
									targetPl = null;
								}
							}
						}
					}
					// A cancel during expand discards the result and leaves the current playlist
					// unchanged.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, plId);
						return;
					}
					if (targetPl != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (targetPl != null) {
							Intent i = new Intent();
							i.setAction("com.crystal.clear.sound.Audio204201.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							i.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = targetPl;
							i.putExtra("com.crystal.clear.sound.PlaylistManager.extra.PLAYLIST_ID", targetPl.id);
							sendBroadcast(i);
						}
						// The save moves the status on from EXPANDED to SAVED or ERROR_SAVING.
						if (saveAfter) {
							savePlaylist(targetPl, fileName);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, plId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.crystal.clear.sound.Audio204201.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra("com.crystal.clear.sound.PlaylistManager.extra.FILENAME"));
			} else if ("com.crystal.clear.sound.Audio204201.PlaylistManager.action.CANCEL".equals(action)) {
				// cancellation is handled in onStartCommand
				;
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so CANCEL reaches a store or expander
	 * that is still busy on the worker thread. The queued CANCEL intent itself does nothing in
	 * onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.crystal.clear.sound.Audio204201.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistStore.StoreState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
//Members:
	
	private static Playlist currentPlaylist;

}

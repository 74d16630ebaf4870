/*
 * Runs playlist load, expand and save jobs on the background worker thread of an IntentService,
 * chosen by each intent's action string, and reports each outcome through a broadcast. The loaded
 * or expanded playlist sits in a static field, so a later EXPAND or SAVE intent works on what an
 * earlier LOAD or EXPAND left there. Every status change is also written to SharedPreferences,
 * which lets the static query methods read progress from any context without a service instance.
 * CANCEL is acted on in onStartCommand, on the main thread, so it can reach work already running
 * instead of waiting behind it in the queue.
 */
package com.crystal.clear.sound;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio204209_PlaylistManager extends IntentService {
  /**
   * Static, so it outlives a destroyed service instance for as long as the process lives; LOAD and
   * EXPAND replace it, while EXPAND and SAVE read it.
   */
  private static Playlist currentPlaylist;
  /**
   * Volatile because onStartCommand and onDestroy run on the main thread and cancel this object
   * while onHandleIntent uses it on the worker thread.
   */
  private volatile Playlist.PlaylistStore store;
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Only the CANCEL path sets this, and no shown code clears it, so it stays true for the rest of
   * this instance's life.
   */
  private volatile boolean cancelled;
  /**
   * In-memory copy of the last persisted status; broadcastError and the PLAYLIST_NOT_LOADED
   * broadcast read it, so set it before they run.
   */
  private volatile PlaylistStatus status;
  
  public Audio204209_PlaylistManager() {
    super("Audio204209_PlaylistManager");
    status = PlaylistStatus.UNKNOWN;
  }

  static Playlist getCurrentPlaylist() { return currentPlaylist; }
  
  /**
   * Returns a playlist only when the load neither failed nor was cancelled and the age fits the
   * limit. With the default limit of 86400000 and a timestamp 25 hours old, age is 90000000, so
   * the result is STALE and null. A limit of zero or less turns the age check off, and a future
   * timestamp gives a negative age that is rejected. On a cancelled or failed load the status
   * stays whatever the caller set.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    Playlist playlist = null;
    // Kept in the field, not a local, so CANCEL and onDestroy can mark this store cancelled while
    // it loads.
    store = new Playlist.PlaylistStore();
    if (store != null) {
      try {
        // Read before loading, so the time the load takes does not count toward the playlist's
        // age.
        long now = System.currentTimeMillis();
        store.load(this, filename);
        if (!store.isCancelled() && !store.hasFailed()) {
          long age = now - store.timestamp;
          if (maxAgeMillis <= 0L || (age >= 0L && age <= maxAgeMillis)) {
            playlist = store.readPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
          } else {
            setStatus(PlaylistStatus.STALE);
          }
        }
      } catch (FileNotFoundException ex) {
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException ex) {
        ex.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }
  
  static PlaylistStatus getStatus(ContextWrapper context) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    // Same preferences file and key as setStatus; the two must match, or this always returns
    // UNKNOWN.
    SharedPreferences settings = context.getSharedPreferences("com.crystal.clear.sound.Audio204209.PlaylistManager", Context.MODE_PRIVATE);
    if (settings != null && settings.contains("STATUS"))
    status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    return status;
  }
  
  static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }

  private void savePlaylist(Playlist playlist, String filename) {
    // A null or empty target fails at once with ERROR_SAVING, and the error broadcast carries the
    // filename only when it is not null.
    if (playlist == null || filename == null || "".equals(filename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
      return;
    }

    setStatus(PlaylistStatus.SAVING);
    store = new Playlist.PlaylistStore(playlist);
    if (store == null)
      return;
    try {
      store.save(this, filename);
      setStatus(PlaylistStatus.SAVED);
      Intent intent = new Intent();
      intent.setAction("com.crystal.clear.sound.Audio204209.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra("com.crystal.clear.sound.PlaylistManager.extra.FILENAME", filename);
      sendBroadcast(intent);
    } catch (IOException ex) {
      ex.printStackTrace();
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
  }

  /**
   * commit() writes synchronously, so a getStatus call made right after this returns already sees
   * the new value.
   */
  private void setStatus(PlaylistStatus newStatus) {
    status = newStatus;
    SharedPreferences settings = getSharedPreferences("com.crystal.clear.sound.Audio204209.PlaylistManager", Context.MODE_PRIVATE);
    if (settings != null) {
      SharedPreferences.Editor editor = settings.edit();
      if (editor != null) {
        editor.putString("STATUS", newStatus.name());
        editor.commit();
      }
    }
  }

  /**
   * Puts the current status field in the broadcast, so callers set the failure status before
   * calling this.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent intent = new Intent();
    intent.setAction("com.crystal.clear.sound.Audio204209.PlaylistManager.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.crystal.clear.sound.PlaylistManager.extra.STATUS", status.name());
    if (filename != null)
      intent.putExtra("com.crystal.clear.sound.PlaylistManager.extra.FILENAME", filename);
    if (playlistId != null)
      intent.putExtra("com.crystal.clear.sound.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    sendBroadcast(intent);
  }
  
  static boolean isExpanding(ContextWrapper context) {
    // Reads the persisted status, so these helpers work from any component without a running
    // service.
    return getStatus(context) == PlaylistStatus.EXPANDING;
  }
  
  static boolean isLoadingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = getStatus(context);
    return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
  } 
  
  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = getStatus(context);
    return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
  }
  
  @Override
  public void onCreate() {
      super.onCreate();
  }

  @Override
  public void onDestroy() {
    // A store that is saving is left alone so a write is not cut off when the service stops; loads
    // and expansions are cancelled.
    if (status != PlaylistStatus.SAVING && store != null && (store.isRunning() || store.isPending()))
      store.state = Playlist.PlaylistStore.StoreState.CANCELLED;
    if (expander != null && (expander.isRunning() || expander.isPending()))
      expander.cancel();
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    Playlist playlist;
    if (intent != null) {
      String action = intent.getAction();
      if ("com.crystal.clear.sound.Audio204209.PlaylistManager.action.LOAD".equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra("com.crystal.clear.sound.PlaylistManager.extra.FILENAME");
        // The default age limit is 24 * 60 * 60 * 1000 = 86400000 ms, one day.
        long maxAge = intent.getLongExtra("com.crystal.clear.sound.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);
        if (filename == null || "".equals(filename)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
          return;
        }
        
        playlist = loadPlaylist(filename, maxAge);
        // An expander left cancelled by an earlier EXPAND, or the instance-wide cancelled flag,
        // also makes this load count as cancelled.
        if (cancelled || (store != null && store.isCancelled()) || (expander != null && expander.isCancelled())) {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
        } else if (playlist != null) {
          if (playlist != null) {
            Intent localIntent = new Intent();
            localIntent.setAction("com.crystal.clear.sound.Audio204209.PlaylistManager.broadcast.PLAYLIST_LOADED");
            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
            setCurrentPlaylist(playlist);
            localIntent.putExtra("com.crystal.clear.sound.PlaylistManager.extra.FILENAME", filename);
            this.sendBroadcast(localIntent);
          }
        } else {
          Intent localIntent = new Intent();
          localIntent.setAction("com.crystal.clear.sound.Audio204209.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
          localIntent.addCategory(Intent.CATEGORY_DEFAULT);
          localIntent.putExtra("com.crystal.clear.sound.PlaylistManager.extra.STATUS", status.name());
          localIntent.putExtra("com.crystal.clear.sound.PlaylistManager.extra.FILENAME", filename);
          this.sendBroadcast(localIntent);
        }
        
      } else if ("com.crystal.clear.sound.Audio204209.PlaylistManager.action.EXPAND".equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist p = getCurrentPlaylist();
        if (p != null) {
          String playlistId = p.id;
          // A missing extra gives id 0, and getStringArray rejects that with
          // Resources.NotFoundException, which ends in ERROR_EXPANDING.
          int filesId = intent.getIntExtra("com.crystal.clear.sound.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesId = intent.getIntExtra("com.crystal.clear.sound.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descsId = intent.getIntExtra("com.crystal.clear.sound.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int trackTypesId = intent.getIntExtra("com.crystal.clear.sound.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String filename = intent.getStringExtra("com.crystal.clear.sound.PlaylistManager.extra.FILENAME");
          // A null filename passes the empty-string test, so with SAVE_AFTER_EXPANDING set it
          // reaches savePlaylist, which then reports ERROR_SAVING.
          boolean rewritePlaylist = !"".equals(filename) && intent.getBooleanExtra("com.crystal.clear.sound.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

          playlist = null;
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, p.id);
            return;
          } else if (p != null) {
            Resources res = getResources();
            if (res != null) {
              // Kept in the field so CANCEL can stop it; the new playlist takes id, title and
              // other metadata from the current one.
              expander = new Playlist.PlaylistExpander(p.id, p.title);
              if (expander != null) {
                try {
                  String[] files = res.getStringArray(filesId);
                  String[] titles = res.getStringArray(titlesId);
                  String[] descriptions = res.getStringArray(descsId);
                  String[] trackTypes = res.getStringArray(trackTypesId);
                  expander.description = p.description;
                  expander.link = p.link;
                  expander.genre = p.genre;
                  expander.imageUrl = p.imageUrl;
                  playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                } catch (Resources.NotFoundException ex) {
                  playlist = null;
                }
              }
            }
          }

          // Cancellation wins over a result, so a playlist built just before the cancel is thrown
          // away and not published.
          if (expander != null && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          } else if (playlist != null) {
            setStatus(PlaylistStatus.EXPANDED);
            if (playlist != null) {
              Intent localIntent = new Intent();
              localIntent.setAction("com.crystal.clear.sound.Audio204209.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              localIntent.addCategory(Intent.CATEGORY_DEFAULT);
              setCurrentPlaylist(playlist);
              localIntent.putExtra("com.crystal.clear.sound.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
              this.sendBroadcast(localIntent);
            }
            // savePlaylist sets its own statuses, so the persisted status goes from EXPANDED to
            // SAVING and then to SAVED or ERROR_SAVING.
            if (rewritePlaylist)
              savePlaylist(playlist, filename);
          } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        } else {
          // No current playlist, so there is no id to put in the error broadcast.
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      } else if ("com.crystal.clear.sound.Audio204209.PlaylistManager.action.SAVE".equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        // savePlaylist sets SAVING again, or ERROR_SAVING when there is no current playlist or
        // filename.
        savePlaylist(getCurrentPlaylist(), intent.getStringExtra("com.crystal.clear.sound.PlaylistManager.extra.FILENAME"));
      } else if ("com.crystal.clear.sound.Audio204209.PlaylistManager.action.CANCEL".equals(action)) {
        // Cancellation is handled in onStartCommand().
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      String action = intent.getAction();
      if ("com.crystal.clear.sound.Audio204209.PlaylistManager.action.CANCEL".equals(action)) {
        cancelled = true;
        if (store != null)
          store.state = Playlist.PlaylistStore.StoreState.CANCELLED;
        if (expander != null) {
          expander.cancel();
        }
        stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }
}

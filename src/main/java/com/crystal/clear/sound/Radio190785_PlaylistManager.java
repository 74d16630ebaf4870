/*
 * An IntentService that handles LOAD, EXPAND and SAVE requests one at a time on its worker thread,
 * and reports each outcome both as a broadcast and as a status saved in private SharedPreferences.
 * Other components read that status through the static helpers without holding the service. LOAD
 * reads a stored playlist and accepts it only if it is no older than a maximum age; EXPAND builds
 * a full playlist from the current one plus four string-array resources and can save it
 * afterwards; SAVE writes the current playlist. The result lives in the static currentPlaylist.
 * CANCEL is handled in onStartCommand on the main thread, which stops any running loader or
 * expander.
 */
package com.crystal.clear.sound;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio190785_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives each service instance; LOAD and EXPAND replace it, and EXPAND and
     * SAVE read it.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Written on the worker thread and read by onDestroy on the main thread, hence volatile;
     * setStatus also copies it into preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set on the main thread by a CANCEL in onStartCommand and read on the worker thread; it stays
     * set for the rest of this instance.
     */
    private volatile boolean cancelled;
    /**
     * Kept in a field so onStartCommand and onDestroy can cancel the load or save that is running.
     */
    private volatile Playlist.PlaylistStore playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;

    public Radio190785_PlaylistManager() {
        super("Radio190785_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return Radio190785_PlaylistManager.currentPlaylist;
    }

    /**
     * Reads the saved status instead of the field, so it works from any component and reflects the
     * last status any instance wrote; it returns UNKNOWN when nothing has been stored yet. The
     * value was written with name(), so valueOf reads it back.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN; // Default status
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(Radio190785_PlaylistManager.PlaylistManagerPreferences.PLAYLISTMGR_PREF_FILE_NAME.getPreference(), Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains(Radio190785_PlaylistManager.PlaylistManagerPreferences.STATUS.getPreference())) {
            status = PlaylistStatus.valueOf(sharedPreferences.getString(
                    Radio190785_PlaylistManager.PlaylistManagerPreferences.STATUS.getPreference(), PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return Radio190785_PlaylistManager.getStatus(contextWrapper).equals(PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status.equals(PlaylistStatus.LOADING) || status.equals(PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status.equals(PlaylistStatus.SAVING) || status.equals(PlaylistStatus.EXPANDING);
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Radio190785_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * The error broadcast carries the current status name so receivers can tell which step failed;
     * the filename and playlist-id extras are added only when not null.
     */
    private void broadcastError(String filePath, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(PlaylistManagerAction.BROADCAST_ERROR.getActionString());
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(PlaylistManagerExtra.STATUS.getExtraString(), status.name());
        if (filePath != null) {
            intent.putExtra(PlaylistManagerExtra.FILENAME.getExtraString(), filePath);
        }
        if (playlistId != null) {
            intent.putExtra(PlaylistManagerExtra.PLAYLIST_ID.getExtraString(), playlistId);
        }
        sendBroadcast(intent);
    }

    /**
     * Updates both the field and the preference file; commit() writes synchronously, so getStatus
     * sees the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        // Set status in preferences
        SharedPreferences sharedPreferences = getSharedPreferences(PlaylistManagerPreferences.PLAYLISTMGR_PREF_FILE_NAME.getPreference(), Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(PlaylistManagerPreferences.STATUS.getPreference(), status.name());
                editor.commit();
            }
        }
    }


    /**
     * A null playlist, or a null or empty filename, fails at once with ERROR_SAVING. Otherwise the
     * status goes SAVING, then SAVED together with a PLAYLIST_SAVED broadcast, or ERROR_SAVING
     * plus an error broadcast on IOException.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Held in the field while writing; onDestroy leaves the loader alone while the status
            // is SAVING, so a save is not cut short.
            playlistLoader = new Playlist.PlaylistStore(playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    Intent intent = new Intent();
                    intent.setAction(PlaylistManagerAction.BROADCAST_PLAYLIST_SAVED.getActionString());
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(PlaylistManagerExtra.FILENAME.getExtraString(), filename);

                    sendBroadcast(intent);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Returns a playlist only when it is fresh, and sets FRESH, STALE, NOT_FOUND or ERROR_LOADING.
     * If the store reports it was cancelled or failed, null is returned and the status stays at
     * what the caller set. With maxAge of one day (86,400,000 ms), a file saved 2 h ago (age
     * 7,200,000) is FRESH, while one saved 25 h ago (age 90,000,000) is STALE.
     */
    private Playlist loadPlaylist(String filePath, long maxAge) {
        Playlist loadedPlaylist = null;

        playlistLoader = new Playlist.PlaylistStore();
        if (playlistLoader != null) {
            try {
                // The time is taken before loading, so the time spent reading is not counted in
                // the playlist's age.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, filePath);
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    // Calculate age of stored playlist
                    long playlistAge = now - playlistLoader.timestamp;
                    // A maxAge of zero or less turns the age check off; a negative age, meaning a
                    // timestamp after now, counts as stale.
                    if (maxAge <= 0 || (playlistAge >= 0 && playlistAge <= maxAge)) {
                        // Fresh
                        loadedPlaylist = playlistLoader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        // Stale
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // This must come before the IOException catch because FileNotFoundException is a
                // subclass of it; a missing file gets its own status.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return loadedPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish, while a running load or expansion is stopped.
        if (!status.equals(PlaylistStatus.SAVING) && playlistLoader != null) {
            if (playlistLoader.isRunning() || playlistLoader.isPending()) {
                playlistLoader.state = Playlist.PlaylistStore.StoreState.CANCELLED;
            }
        }
        if (playlistExpander != null) {
            if (playlistExpander.isRunning() || playlistExpander.isPending()) {
                playlistExpander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // LOADING is stored before any work, so isLoadingOrExpanding reports true while the
            // file is read.
            if (PlaylistManagerAction.LOAD.getActionString().equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String pathPlaylist = intent.getStringExtra(PlaylistManagerExtra.FILENAME.getExtraString());
                // Defaults to one day
                long maxAgeMilliSeconds = intent.getLongExtra(PlaylistManagerExtra.MAX_AGE_MILLISECS.getExtraString(), DateUtils.DAY_IN_MILLIS);
                // A missing or empty path fails straight away with ERROR_LOADING.
                if (pathPlaylist != null && !"".equals(pathPlaylist)) {
                    Playlist playlist = loadPlaylist(pathPlaylist, maxAgeMilliSeconds);

                    // Cancellation is checked after loading and takes precedence: even a playlist
                    // that loaded fine ends as CANCELLED_LOADING.
                    if (!cancelled
                            && (playlistLoader == null || !playlistLoader.isCancelled())
                            && (playlistExpander == null || !playlistExpander.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent loadedIntent = new Intent();
                                loadedIntent.setAction(PlaylistManagerAction.BROADCAST_PLAYLIST_LOADED.getActionString());
                                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                // The shared playlist is replaced before the broadcast, so
                                // receivers calling getCurrentPlaylist see the new one.
                                currentPlaylist = playlist;
                                loadedIntent.putExtra(PlaylistManagerExtra.FILENAME.getExtraString(), pathPlaylist);

                                sendBroadcast(loadedIntent);
                            }
                        } else {
                            // The status extra tells receivers why nothing loaded: STALE,
                            // NOT_FOUND, ERROR_LOADING, or LOADING when the store was cancelled or
                            // failed.
                            Intent notLoadedIntent = new Intent();
                            notLoadedIntent.setAction(PlaylistManagerAction.BROADCAST_PLAYLIST_NOT_LOADED.getActionString());
                            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            notLoadedIntent.putExtra(PlaylistManagerExtra.STATUS.getExtraString(), status.name());
                            notLoadedIntent.putExtra(PlaylistManagerExtra.FILENAME.getExtraString(), pathPlaylist);

                            sendBroadcast(notLoadedIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(pathPlaylist, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(pathPlaylist, null);
                }
            } else if (PlaylistManagerAction.EXPAND.getActionString().equals(action)) {
                // EXPAND works on the shared current playlist; when there is none, it ends with
                // ERROR_EXPANDING and no playlist id.
                setStatus(PlaylistStatus.EXPANDING);
                String playlistId = null;

                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    playlistId = playlist.id;
                    // 0 is never a valid resource id, and getStringArray(0) throws
                    // Resources.NotFoundException, so all four ids are required: a missing one
                    // ends in ERROR_EXPANDING.
                    int filesResId = intent.getIntExtra(PlaylistManagerExtra.FILES_RES_ID.getExtraString(), 0);
                    int titlesResId = intent.getIntExtra(PlaylistManagerExtra.TITLES_RES_ID.getExtraString(), 0);
                    int descriptionsResId = intent.getIntExtra(PlaylistManagerExtra.DESCRIPTIONS_RES_ID.getExtraString(), 0);
                    int trackTypesResId = intent.getIntExtra(PlaylistManagerExtra.TRACK_TYPES_RES_ID.getExtraString(), 0);

                    String filename = intent.getStringExtra(PlaylistManagerExtra.FILENAME.getExtraString());
                    // When the FILENAME extra is absent, filename is null and !"".equals(null) is
                    // true, so a requested save still runs and ends in ERROR_SAVING; only an empty
                    // string turns the save off.
                    boolean saveAfterExpanding = !"".equals(filename)
                            && intent.getBooleanExtra(PlaylistManagerExtra.SAVE_AFTER_EXPANDING.getExtraString(), false);

                    Playlist expandedPlaylist = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander is stored in the field so a CANCEL arriving during
                            // expansion can reach it; the metadata copied below carries over from
                            // the source playlist.
                            playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (playlistExpander != null) {
                                try {
                                    String[] files = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources.getStringArray(descriptionsResId);
                                    String[] trackTypes = resources.getStringArray(trackTypesResId);
                                    Playlist.PlaylistExpander expander = playlistExpander;
                                    expander.description = playlist.description;
                                    expander.imageUrl = playlist.imageUrl;
                                    expander.link = playlist.link;
                                    expander.language = playlist.language;
                                    expandedPlaylist = expander
                                            .expand(files, titles, descriptions, trackTypes)
                                            .build();
                                } catch (Resources.NotFoundException e) {
                                    // A missing array resource leads to ERROR_EXPANDING below.
                                    expandedPlaylist = null;
                                }
                            }
                        }
                    }

                    // Check if cancelled
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        if (expandedPlaylist != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(PlaylistManagerAction.BROADCAST_PLAYLIST_EXPANDED.getActionString());
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            currentPlaylist = expandedPlaylist;
                            expandedIntent.putExtra(PlaylistManagerExtra.PLAYLIST_ID.getExtraString(), expandedPlaylist.id);


                            sendBroadcast(expandedIntent);
                        }
                        // The save happens after the EXPANDED broadcast on the same worker thread,
                        // so the last saved status becomes SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (PlaylistManagerAction.SAVE.getActionString().equals(action)) {
                // The status is also set inside savePlaylist; a null current playlist ends in
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String pathPlaylist = intent.getStringExtra(PlaylistManagerExtra.FILENAME.getExtraString());
                savePlaylist(currentPlaylist, pathPlaylist);
            } else if (PlaylistManagerAction.CANCEL.getActionString().equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a CANCEL takes
        // effect while the worker is still busy with an earlier intent.
        if (intent != null && PlaylistManagerAction.CANCEL.getActionString().equals(intent.getAction())) {
            cancelled = true;

            if (playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistStore.StoreState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }

            // Stopping the service leads to onDestroy, which checks the loader and expander again;
            // the intent is still passed to super like any other.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Keys for intent extras, used both in incoming requests and in outgoing broadcasts.
     */
    private enum PlaylistManagerExtra {
        FILENAME("com.crystal.clear.sound.PlaylistManager.extra.FILENAME"),
        STATUS("com.crystal.clear.sound.PlaylistManager.extra.STATUS"),
        FILES_RES_ID("com.crystal.clear.sound.PlaylistManager.extra.FILES_RES_ID"),
        TITLES_RES_ID("com.crystal.clear.sound.PlaylistManager.extra.TITLES_RES_ID"),
        DESCRIPTIONS_RES_ID("com.crystal.clear.sound.PlaylistManager.extra.DESCRIPTIONS_RES_ID"),
        TRACK_TYPES_RES_ID("com.crystal.clear.sound.PlaylistManager.extra.TRACK_TYPES_RES_ID"),
        SAVE_AFTER_EXPANDING("com.crystal.clear.sound.PlaylistManager.extra.SAVE_AFTER_EXPANDING"),
        PLAYLIST_ID("com.crystal.clear.sound.PlaylistManager.extra.PLAYLIST_ID"),
        MAX_AGE_MILLISECS("com.crystal.clear.sound.PlaylistManager.extra.MAX_AGE_MILLISECS");

        private final String extra;

        PlaylistManagerExtra(String extra) {
            this.extra = extra;
        }

        public String getExtraString() {
            return extra;
        }
    }

    /**
     * The private preference file name and the key under which the status name is stored.
     */
    private enum PlaylistManagerPreferences {
        PLAYLISTMGR_PREF_FILE_NAME("com.crystal.clear.sound.Radio190785.PlaylistManager"),
        STATUS("STATUS");

        private final String preference;

        PlaylistManagerPreferences(String preference) {
            this.preference = preference;
        }

        public String getPreference() {
            return preference;
        }
    }

    /**
     * Actions this service accepts (LOAD, SAVE, EXPAND, CANCEL) and the broadcast actions it
     * sends; senders and receivers must use these exact strings.
     */
    private enum PlaylistManagerAction {
        LOAD("com.crystal.clear.sound.Radio190785.PlaylistManager.action.LOAD"),
        SAVE("com.crystal.clear.sound.Radio190785.PlaylistManager.action.SAVE"),
        EXPAND("com.crystal.clear.sound.Radio190785.PlaylistManager.action.EXPAND"),
        CANCEL("com.crystal.clear.sound.Radio190785.PlaylistManager.action.CANCEL"),
        BROADCAST_ERROR("com.crystal.clear.sound.Radio190785.PlaylistManager.broadcast.ERROR"),
        BROADCAST_PLAYLIST_LOADED("com.crystal.clear.sound.Radio190785.PlaylistManager.broadcast.PLAYLIST_LOADED"),
        BROADCAST_PLAYLIST_NOT_LOADED("com.crystal.clear.sound.Radio190785.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"),
        BROADCAST_PLAYLIST_EXPANDED("com.crystal.clear.sound.Radio190785.PlaylistManager.broadcast.PLAYLIST_EXPANDED"),
        BROADCAST_PLAYLIST_SAVED("com.crystal.clear.sound.Radio190785.PlaylistManager.broadcast.PLAYLIST_SAVED");

        private final String actionString;

        PlaylistManagerAction(String actionString) {
            this.actionString = actionString;
        }

        public String getActionString() {
            return actionString;
        }
    }
}

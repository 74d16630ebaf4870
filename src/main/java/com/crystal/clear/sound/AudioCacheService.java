/*
 * Keeps an audio cache map in memory behind the store interface and drives it through Android
 * service intents and broadcasts. Callers either bind to it or send start actions, which
 * onStartCommand routes to save, load, download and delete. Those hand the work to the saver,
 * loader and file downloader services. Three inner receivers take the result broadcasts, update
 * item status and the saving and loading bookkeeping, and re-broadcast the outcome under this
 * cache's own actions. A load requested while another file is loaded waits in pendingFileName
 * until the current map's save ends. Status changes on the map go out as STATUS_CHANGE broadcasts
 * and to an optional listener.
 */
package com.crystal.clear.sound;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.crystal.clear.sound.CacheItem.CacheStatus;

import java.io.File;
import java.util.ArrayList;

/**
 * Service that holds the audio cache map, loads and saves it through
 * {@link AudioCacheLoader} and {@link AudioCacheSaver}, downloads and deletes cached
 * audio files, and reports changes as broadcasts.
 */
public class AudioCacheService extends Service implements AudioCacheStore {
    /**
     * Optional outside listener; each map status change is passed to it after the STATUS_CHANGE
     * broadcast has been sent.
     */
    private CacheListener listener;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Set when a save starts. The saver receiver acts only on results whose file name equals
     * savingFileName and clears both fields afterwards; saveCache will not start a second save
     * under the same name while it is set.
     */
    private boolean saving;
    private String savingFileName;
    /**
     * Same bookkeeping as saving, for the loader: only results whose name equals loadingFileName
     * are handled, and both fields are cleared once one arrives.
     */
    private boolean loading;
    private String loadingFileName;
    /**
     * Name of the cache file whose map is held now; it stays empty until the first LOADED result.
     * requestLoad uses it to decide whether the current map must be saved before another is
     * loaded.
     */
    private String loadedFileName = "";
    /**
     * Cache file to load once the save in progress ends; empty when no load is waiting.
     */
    private String pendingFileName = "";
    /**
     * Starts as an empty map, is replaced by the map carried in a LOADED broadcast, and becomes
     * null in onDestroy, which is why every delegating method checks for null.
     */
    private AudioCacheStore cache = new AudioCacheMap();
    private final Handler handler = new Handler();

    /**
     * After onDestroy has nulled the map this returns an empty item instead of failing.
     */
    @Override
    public final CacheItem getItem(String key) {
        if (this.cache != null) {
            return this.cache.getItem(key);
        } else {
            return CacheItem.empty();
        }
    }

    @Override
    public final String getCacheDirectory() {
        if (this.cache != null) {
            return this.cache.getCacheDirectory();
        } else {
            return "";
        }
    }

    /**
     * Replaces only the outside listener; the map keeps the wrapper listener installed in onCreate
     * or on load, which reads this field on each change.
     */
    @Override
    public final void setListener(CacheListener listener) {
        this.listener = listener;
    }

    /**
     * These setters pass straight to the map and do nothing once cache is null.
     */
    @Override
    public final void setProgress(String fileName, int progress) {
        if (this.cache != null) {
            this.cache.setProgress(fileName, progress);
        }

    }

    @Override
    public final void setProgressAndStatus(String fileName, int progress, CacheStatus status) {
        if (this.cache != null) {
            this.cache.setProgressAndStatus(fileName, progress, status);
        }

    }

    @Override
    public final void setStatus(String fileName, CacheStatus status) {
        if (this.cache != null) {
            this.cache.setStatus(fileName, status);
        }

    }

    @Override
    public final void setPath(String fileName, String path) {
        if (this.cache != null) {
            this.cache.setPath(fileName, path);
        }

    }

    @Override
    public final void setDownloaded(String fileName, boolean downloaded) {
        if (this.cache != null) {
            this.cache.setDownloaded(fileName, downloaded);
        }

    }

    /**
     * Returns true when the file is already on disk or a download was handed to FileDownloader.
     * Returns false for a null or empty name, a destroyed service, or no connectivity. Example:
     * with ignoreCache false and a cached entry whose path exists, status becomes READY and
     * ALREADY_IN_CACHE is broadcast with that path and the autoplay flag; no download starts.
     */
    public final boolean download(String fileName, boolean ignoreCache, boolean autoplay) {
        String location;
        Intent intent;
        if (this.cache != null && fileName != null && fileName.length() > 0) {
            // A cached entry whose file no longer exists on disk falls through to a fresh
            // download, as does any request with ignoreCache true.
            if (!ignoreCache && this.cache.isCached(fileName)) {
                location = this.cache.getPath(fileName);
                File fileCheck = new File(location);
                if (fileCheck.exists()) {
                    this.cache.setStatus(fileName, CacheStatus.READY);
                    intent = new Intent();
                    intent.setAction("com.crystal.clear.sound.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.crystal.clear.sound.extra.FROM_URI", fileName);
                    intent.putExtra("com.crystal.clear.sound.extra.TO_PATH", location);
                    intent.putExtra("com.crystal.clear.sound.extra.AUTOPLAY", autoplay);
                    this.sendBroadcast(intent);
                    return true;
                }
            }

            // A new download needs connectivity; without it nothing changes and false is returned.
            if (ConnectivityUtils.isAvailable()) {
                this.cache.setStatus(fileName, CacheStatus.QUEUED);
                File tempFolder = new File(this.cache.getCacheDirectory());
                // Creates the cache directory and any missing parents; the result is not checked.
                tempFolder.mkdirs();
                location = this.cache.generatePath(fileName);
                // The generated path is stored before the downloader starts, so the TO_PATH sent
                // below and later getPath calls give the same location.
                this.cache.setPath(fileName, location);
                intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.crystal.clear.sound.extra.FROM_URI", fileName);
                intent.putExtra("com.crystal.clear.sound.extra.TO_PATH", this.cache.getPath(fileName));
                intent.putExtra("com.crystal.clear.sound.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.crystal.clear.sound.extra.AUTOPLAY", autoplay);
                // The downloader always gets OVERWRITE false here; ignoreCache only decides
                // whether an existing cached copy is reused.
                intent.putExtra("com.crystal.clear.sound.extra.OVERWRITE", false);
                ArrayList<String> unacceptable = new ArrayList<>();
                unacceptable.add("text/html");
                intent.putStringArrayListExtra("com.crystal.clear.sound.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
                this.startService(intent);
                return true;
            }
        }

        return false;
    }

    /**
     * Generic error with an empty FILE extra and no message, sent when the source of a failure
     * gave no message.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.crystal.clear.sound.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.crystal.clear.sound.extra.FILE", "");
        this.sendBroadcast(intent);
    }

    /**
     * The status travels as its enum name, so status must not be null.
     */
    final void broadcastStatus(String fileName, CacheStatus status) {
        Intent intent = new Intent();
        intent.setAction("com.crystal.clear.sound.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.crystal.clear.sound.extra.STATUS", status.name());
        intent.putExtra("com.crystal.clear.sound.extra.FILE", fileName);
        this.sendBroadcast(intent);
    }

    /**
     * Each query below returns a neutral default (false, NONE or an empty string) once cache is
     * null.
     */
    @Override
    public final boolean containsItem(String fileName) {
        return this.cache != null ? this.cache.containsItem(fileName) : false;
    }

    @Override
    public final boolean isCached(String fileName) {
        return this.cache != null ? this.cache.isCached(fileName) : false;
    }

    @Override
    public final CacheStatus getStatus(String fileName) {
        return this.cache != null ? this.cache.getStatus(fileName) : CacheStatus.NONE;
    }

    @Override
    public final String getPath(String fileName) {
        return this.cache != null ? this.cache.getPath(fileName) : "";
    }

    @Override
    public final String getName(String fileName) {
        return this.cache != null ? this.cache.getName(fileName) : "";
   }

    @Override
    public final String generatePath(String fileName) {
        return this.cache != null ? this.cache.generatePath(fileName) : "";
   }

    /**
     * Starts AudioCacheSaver with the whole map as a parcelable extra, so cache must be an
     * AudioCacheMap. Nothing happens for a null or empty name, a destroyed service, or a name
     * equal to the save already in progress.
     */
    private void saveCache(String cacheFileName) {
        if (cacheFileName != null && cacheFileName.length() > 0 && this.cache != null && !cacheFileName.equals(this.savingFileName)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            intent.putExtra("com.crystal.clear.sound.extra.AUDIO_CACHE", (AudioCacheMap)this.cache);
            intent.putExtra("com.crystal.clear.sound.extra.FILENAME", cacheFileName);
            this.saving = true;
            this.savingFileName = cacheFileName;
            this.startService(intent);
        }

    }

    /**
     * Starts AudioCacheLoader for the file; the new map arrives later in the LOADED broadcast.
     * Clearing a matching pendingFileName keeps the same file from being loaded again when a save
     * ends.
     */
    final void loadCache(String cacheFileName) {
        if (cacheFileName != null && cacheFileName.length() > 0 && this.cache != null && !cacheFileName.equals(this.loadingFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.crystal.clear.sound.extra.FILENAME", cacheFileName);
            this.loading = true;
            this.loadingFileName = cacheFileName;
            this.startService(intent);
            if (cacheFileName.equals(this.pendingFileName)) {
                this.pendingFileName = "";
            }
        }

    }

    /**
     * Requests the loading of the cache filename.
     * <p>If the cache has already been loaded, the current
     * cache is saved and then the requested file is loaded</p>
     * @param cacheFileName    This is the name of the cache file
     */
    public final void requestLoad(String cacheFileName) {
        // cacheFileName must be non-null; an empty name is ignored. Example: with "a.dat" loaded,
        // a request for "b.dat" stores "b.dat" as pending and saves "a.dat". When the saver
        // reports on "a.dat", its receiver calls loadCache("b.dat"). A request for the file
        // already loaded drops any pending load.
        if (cacheFileName.length() > 0) {
            //  Has a file previously been loaded?
            if (this.loadedFileName == null || this.loadedFileName.length() == 0) {
                loadCache(cacheFileName);
            }else{
                if(!cacheFileName.equals(this.loadedFileName)){
                    this.pendingFileName = cacheFileName;
                    saveCache(this.loadedFileName);
                }else{
                    this.pendingFileName = "";
                }

            }
        }

    }

    /**
     * Sends CANCEL to FileDownloader only when the item is DOWNLOADING; queued items and items in
     * any other status are left alone. The status then changes when the downloader's CANCELLED
     * broadcast reaches FileDownloaderReceiver.
     */
    public final void cancelDownload(String fileName) {
        if (this.cache != null && fileName != null && fileName.length() > 0) {
            CacheStatus status = this.cache.getStatus(fileName);
            if (status != CacheStatus.QUEUED && status == CacheStatus.DOWNLOADING) {
                Intent intent = new Intent("com.crystal.clear.sound.FileDownloader.action.CANCEL", null, this.getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.crystal.clear.sound.extra.FROM_URI", fileName);
                this.startService(intent);
            }

        }
    }

    /**
     * Needs a non-empty key, connectivity and a cached entry. It then returns true even when the
     * stored path is empty or the delete is still running, so the real outcome has to be read from
     * the DELETED or ERROR broadcast.
     */
    public final boolean deleteItem(final String key) {
        if (this.cache != null && key != null && key.length() > 0 && ConnectivityUtils.isAvailable() && this.cache.isCached(key)) {
            final String filePath = this.cache.getPath(key);
            if (filePath != null && filePath.length() > 0) {
                File file = new File(filePath);
                if (file.exists()) {
                    // The delete runs off the calling thread. Status changes (none once the
                    // service is destroyed) and the DELETED or ERROR broadcast come later, from
                    // the callback.
                    AsyncDeleter deleter = new AsyncDeleter(new AsyncDeleter.DeleteCallback() {
                        @Override
                        public final void onComplete(boolean success) {
                            if (success) {
                                setDownloaded(key, false);
                                setStatus(key, CacheStatus.READY);
                                broadcastDeletedFile(key, filePath);
                            } else {
                                // The message comes from a string resource formatted with the path
                                // that could not be deleted.
                                broadcastError(key, getString(R.string.unable_to_delete_file, filePath));
                            }

                        }
                    });
                    deleter.execute(filePath);
                } else {
                    // The file is already gone, so the entry is marked not downloaded and READY at
                    // once, with no DELETED broadcast.
                    this.cache.setDownloaded(key, false);
                    this.cache.setStatus(key, CacheStatus.READY);
                }
            }

            return true;
        }

        return false;
    }

    /**
     * FROM_URI carries the cache key and TO_PATH the path that was removed.
     */
    final void broadcastDeletedFile(String source, String to) {
        Intent intent = new Intent();
        intent.setAction("com.crystal.clear.sound.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.crystal.clear.sound.extra.FROM_URI", source);
        intent.putExtra("com.crystal.clear.sound.extra.TO_PATH", to);
        this.sendBroadcast(intent);
    }

    final void broadcastError(String source, String message) {
        Intent intent = new Intent();
        intent.setAction("com.crystal.clear.sound.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.crystal.clear.sound.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.crystal.clear.sound.extra.FILE", source);
        this.sendBroadcast(intent);
    }

    /**
     * Serves both saver and loader cancellations and carries the cache file name under FILENAME.
     */
    final void broadcastCancelled(String file) {
        Intent intent = new Intent();
        intent.setAction("com.crystal.clear.sound.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.crystal.clear.sound.extra.FILENAME", file);
        this.sendBroadcast(intent);
    }

    public AudioCacheService() {
    }

    /**
     * Each bind gets a new ServiceBinder wrapping this service.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * Returning true asks the system to call onRebind when clients bind again after all have
     * unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public void onCreate() {
        // ConnectivityUtils is initialised first because download and deleteItem query it.
        ConnectivityUtils.init(this);
        // A null map or the shared EMPTY instance is replaced, so the setters write into a map
        // owned by this service.
        if (this.cache == null || this.cache == AudioCacheMap.EMPTY) {
            this.cache = new AudioCacheMap();
        }

        // The wrapper sends each status change as a broadcast, then forwards it to the outside
        // listener if one is set.
        this.cache.setListener(new CacheListener() {
            @Override
            public final void onStatusChanged(String fileName, CacheStatus status) {
                broadcastStatus(fileName, status);
                if (listener != null) {
                    listener.onStatusChanged(fileName, status);
                }

            }
        });
        IntentFilter filter;
        // Each receiver is created and registered only while its field is null, so a receiver is
        // never registered twice.
        if (this.downloaderReceiver == null) {
            filter = new IntentFilter("com.crystal.clear.sound.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.crystal.clear.sound.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.crystal.clear.sound.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.crystal.clear.sound.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.downloaderReceiver = new FileDownloaderReceiver();
            if (this.downloaderReceiver != null) {
                this.registerAppReceiver(this.downloaderReceiver, filter);
            }
        }

        if (this.saverReceiver == null) {
            filter = new IntentFilter("com.crystal.clear.sound.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.crystal.clear.sound.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.crystal.clear.sound.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.saverReceiver = new AudioCacheSaverReceiver();
            if (this.saverReceiver != null) {
                this.registerAppReceiver(this.saverReceiver, filter);
                // Clearing the saving fields at registration means no saver result matches until
                // saveCache starts a new save.
                this.saving = false;
                this.savingFileName = "";
            }
        }

        if (this.loaderReceiver == null) {
            filter = new IntentFilter("com.crystal.clear.sound.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.crystal.clear.sound.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.crystal.clear.sound.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if (this.loaderReceiver != null) {
                this.registerAppReceiver(this.loaderReceiver, filter);
                this.loading = false;
                this.loadingFileName = "";
            }
        }

    }

    /**
     * Android 13 (TIRAMISU) and later require runtime-registered receivers to state whether they
     * are exported; RECEIVER_NOT_EXPORTED limits delivery to this app's own broadcasts. Earlier
     * versions use the two-argument form.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            this.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            this.registerReceiver(receiver, filter);
        }
    }

    /**
     * Receivers are unregistered and the bookkeeping is cleared first. Because savingFileName is
     * then empty, saveCache's guard passes and the current map is saved under loadedFileName;
     * nothing is saved if no file was ever loaded. Finally the map's listener is removed and cache
     * is nulled, after which the delegates return defaults.
     */
    @Override
    public void onDestroy() {
        if (this.downloaderReceiver != null) {
            this.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }

        if (this.saverReceiver != null) {
            this.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.saving = false;
            this.savingFileName = "";
        }

        if (this.loaderReceiver != null) {
            this.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loading = false;
            this.loadingFileName = "";
        }

        this.saveCache(this.loadedFileName);
        if (this.cache != null) {
            this.cache.setListener(null);
        }

        this.cache = null;
    }

    /**
     * START only brings the service up. SAVE_CACHE and LOAD_CACHE fall back to the default cache
     * file name when FILENAME is missing or empty. SET_ITEM and unknown actions are ignored. The
     * intent and its action must be non-null. START_NOT_STICKY means the system does not recreate
     * the service on its own after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (!action.equals("com.crystal.clear.sound.AudioCache.action.START")) {
            String file;
            if (action.equals("com.crystal.clear.sound.AudioCache.action.SAVE_CACHE")) {
                file = intent.getStringExtra("com.crystal.clear.sound.extra.FILENAME");
                if (file == null || file.length() == 0) {
                    file = "com.crystal.clear.sound_cache.dat";
                }

                this.saveCache(file);
            } else if (action.equals("com.crystal.clear.sound.AudioCache.action.LOAD_CACHE")) {
                file = intent.getStringExtra("com.crystal.clear.sound.extra.FILENAME");
                if (file == null || file.length() == 0) {
                    file = "com.crystal.clear.sound_cache.dat";
                }

                this.loadCache(file);
            } else if (!action.equals("com.crystal.clear.sound.AudioCache.action.SET_ITEM")) {
                if (action.equals("com.crystal.clear.sound.AudioCache.action.DOWNLOAD")) {
                    // The OVERWRITE extra is passed as ignoreCache, so an overwrite request skips
                    // reuse of an existing cached copy.
                    this.download(intent.getStringExtra("com.crystal.clear.sound.extra.FROM_URI"), intent.getBooleanExtra("com.crystal.clear.sound.extra.OVERWRITE", false), intent.getBooleanExtra("com.crystal.clear.sound.extra.AUTOPLAY", false));
                } else if (action.equals("com.crystal.clear.sound.AudioCache.action.DELETE")) {
                    this.deleteItem(intent.getStringExtra("com.crystal.clear.sound.extra.FROM_URI"));
                }
            }
        }

        return START_NOT_STICKY;
    }

    /**
     * Turns downloader broadcasts into item status changes and AudioCache broadcasts, and ignores
     * files the map does not contain. It reads the outer cache, which is still non-null while the
     * receiver is registered because onDestroy unregisters before nulling it.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        public FileDownloaderReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Intent in;
            String fileName;
            // DOWNLOADING is tested in its own if rather than the else-if chain; an intent has one
            // action, so at most one branch runs.
            if ("com.crystal.clear.sound.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                fileName = intent.getStringExtra("com.crystal.clear.sound.extra.FROM_URI");
                if (fileName != null && fileName.length() > 0 && cache.containsItem(fileName)) {
                    String toPath = intent.getStringExtra("com.crystal.clear.sound.extra.TO_PATH");
                    cache.setStatus(fileName, CacheStatus.DOWNLOADING);
                    in = new Intent();
                    in.setAction("com.crystal.clear.sound.AudioCache.broadcast.DOWNLOADING");
                    in.addCategory(Intent.CATEGORY_DEFAULT);
                    in.putExtra("com.crystal.clear.sound.extra.FROM_URI", fileName);
                    in.putExtra("com.crystal.clear.sound.extra.TO_PATH", toPath);
                    sendBroadcast(in);
                }
            }

            if ("com.crystal.clear.sound.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                fileName = intent.getStringExtra("com.crystal.clear.sound.extra.FROM_URI");
                if (fileName != null && fileName.length() > 0 && cache.containsItem(fileName)) {
                    String toPath = intent.getStringExtra("com.crystal.clear.sound.extra.TO_PATH");
                    // The downloaded flag is set before the status changes to DOWNLOADED.
                    cache.setDownloaded(fileName, true);
                    cache.setStatus(fileName, CacheStatus.DOWNLOADED);
                    boolean autoplay = intent.getBooleanExtra("com.crystal.clear.sound.extra.AUTOPLAY", false);
                    in = new Intent();
                    in.setAction("com.crystal.clear.sound.AudioCache.broadcast.DOWNLOADED");
                    in.addCategory(Intent.CATEGORY_DEFAULT);
                    in.putExtra("com.crystal.clear.sound.extra.FROM_URI", fileName);
                    in.putExtra("com.crystal.clear.sound.extra.TO_PATH", toPath);
                    in.putExtra("com.crystal.clear.sound.extra.AUTOPLAY", autoplay);
                    sendBroadcast(in);
                }
            } else if ("com.crystal.clear.sound.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // A cancelled download only changes the item status; no separate AudioCache
                // CANCELLED broadcast is sent for it.
                fileName = intent.getStringExtra("com.crystal.clear.sound.extra.FROM_URI");
                if (fileName != null && fileName.length() > 0 && cache.containsItem(fileName)) {
                    cache.setStatus(fileName, CacheStatus.CANCELLED);
                }
            } else if ("com.crystal.clear.sound.FileDownloader.broadcast.ERROR".equals(action)) {
                fileName = intent.getStringExtra("com.crystal.clear.sound.extra.FROM_URI");
                if (fileName != null && fileName.length() > 0 && cache.containsItem(fileName)) {
                    cache.setStatus(fileName, CacheStatus.ERROR);
                    String errorMessage = intent.getStringExtra("com.crystal.clear.sound.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        // the downloader's message is passed on with the file it concerns
                        in = new Intent();
                        in.setAction("com.crystal.clear.sound.AudioCache.broadcast.ERROR");
                        in.addCategory(Intent.CATEGORY_DEFAULT);
                        in.putExtra("com.crystal.clear.sound.extra.FILE", fileName);
                        in.putExtra("com.crystal.clear.sound.extra.ERROR_MESSAGE", errorMessage);
                        sendBroadcast(in);
                    } else {
                        // With no message from the downloader, the generic error is sent, without
                        // the file name.
                        broadcastError();
                    }
                }
            }

        }
    }

    /**
     * Acts only on results for savingFileName. All three outcomes (saved, cancelled or failed)
     * clear the saving state and then start any pending load, so a requested switch of cache file
     * goes ahead even when the save did not succeed.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        public AudioCacheSaverReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fileName;
            if ("com.crystal.clear.sound.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                fileName = intent.getStringExtra("com.crystal.clear.sound.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    Intent in = new Intent();
                    in.setAction("com.crystal.clear.sound.AudioCache.broadcast.SAVED");
                    in.addCategory(Intent.CATEGORY_DEFAULT);
                    in.putExtra("com.crystal.clear.sound.extra.FILENAME", fileName);
                    sendBroadcast(in);
                    saving = false;
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        // loadCache clears a matching pendingFileName itself; the reset after it
                        // also covers the case where loadCache declined to start.
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.crystal.clear.sound.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                fileName = intent.getStringExtra("com.crystal.clear.sound.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);
                    saving = false;
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.crystal.clear.sound.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                fileName = intent.getStringExtra("com.crystal.clear.sound.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastError();
                    saving = false;
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }

        }
    }

    /**
     * Acts only on results for loadingFileName. On LOADED the whole map is replaced by the
     * parcelled one and recorded as loaded. Cancelled or failed loads leave loadedFileName and the
     * current map unchanged.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        public AudioCacheLoaderReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fileName;
            if ("com.crystal.clear.sound.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                fileName = intent.getStringExtra("com.crystal.clear.sound.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFileName)) {
                    loadedFileName = fileName;
                    // The LOADED broadcast must carry the map, since setListener is called on it
                    // next.
                    cache = (AudioCacheMap) intent.getParcelableExtra("com.crystal.clear.sound.extra.AUDIO_CACHE");
                    if (fileName.equals(pendingFileName)) {
                        pendingFileName = "";
                    }

                    // The listener is installed again because the map just received is a different
                    // object from the one onCreate set it on.
                    cache.setListener(new CacheListener() {
                        @Override
                        public final void onStatusChanged(String fileName, CacheStatus status) {
                            broadcastStatus(fileName, status);
                            if (listener != null) {
                                listener.onStatusChanged(fileName, status);
                            }

                        }
                    });
                    Intent in = new Intent();
                    in.setAction("com.crystal.clear.sound.AudioCache.broadcast.LOADED");
                    in.addCategory(Intent.CATEGORY_DEFAULT);
                    in.putExtra("com.crystal.clear.sound.extra.FILENAME", fileName);
                    sendBroadcast(in);
                    loading = false;
                    loadingFileName = "";
                }
            } else if ("com.crystal.clear.sound.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                fileName = intent.getStringExtra("com.crystal.clear.sound.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loading = false;
                    loadingFileName = "";
                }
            } else if ("com.crystal.clear.sound.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                fileName = intent.getStringExtra("com.crystal.clear.sound.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();
                    loading = false;
                    loadingFileName = "";
                }
            }

        }
    }
}

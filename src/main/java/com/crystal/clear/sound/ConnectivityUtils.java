package com.crystal.clear.sound;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.File;

/**
 * Checks of the network and of the storage that the audio cache needs. Its callers pass no
 * Context: AudioCacheService.onCreate hands over the application context first.
 */
public final class ConnectivityUtils {
    private static Context context;

    private ConnectivityUtils() {
    }

    static void init(Context context) {
        ConnectivityUtils.context = context.getApplicationContext();
    }

    /**
     * True while a network is connected. Before init it is true too, so that a download then ends
     * in an error rather than being refused without a word.
     */
    @SuppressWarnings("deprecation")
    public static boolean isAvailable() {
        if (context == null) {
            return true;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }

    /**
     * True while the storage of the cache folder can be read, so that cached files are usable.
     */
    public static boolean isStorageAvailable() {
        return context != null && getStorage().canRead();
    }

    /**
     * Whether a queued download may start. No setting limits it, so it may whenever a network
     * is connected.
     */
    public static boolean isAutoDownloadEnabled() {
        return isAvailable();
    }

    /**
     * The app's own folder on external storage, or its internal files folder when none is
     * mounted.
     */
    static File getStorage() {
        File external = context.getExternalFilesDir(null);
        return external != null ? external : context.getFilesDir();
    }
}

package com.crystal.clear.sound;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.crystal.clear.sound.CacheItem.CacheStatus;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

/**
 * The audio cache's entries in memory. Setters create the entry of an unknown key, and each
 * status set is told to the listener. Synchronized, since the service's receivers and the
 * activities' background tasks both use it. Parcelled and saved as JSON; the listener stays
 * behind.
 */
public class AudioCacheMap implements AudioCacheStore, Parcelable {
    /**
     * Stands for no map: its setters change nothing.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    private final HashMap<String, CacheItem> items = new HashMap<>();
    private volatile CacheListener listener;

    public AudioCacheMap() {
    }

    /**
     * The entry of key, created if unknown; EMPTY hands out one that it does not keep.
     */
    private CacheItem entry(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            if (this != EMPTY) {
                items.put(key, item);
            }
        }
        return item;
    }

    private void tell(String key, CacheStatus status) {
        CacheListener listener = this.listener;
        if (listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    @Override
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    /**
     * A folder of the app's own storage, which ConnectivityUtils knows once the service started.
     */
    @Override
    public String getCacheDirectory() {
        return new File(ConnectivityUtils.getStorage(), "audio_cache").getAbsolutePath();
    }

    @Override
    public void setListener(CacheListener listener) {
        if (this != EMPTY) {
            this.listener = listener;
        }
    }

    @Override
    public synchronized void setProgress(String key, int progress) {
        entry(key).progress = progress;
    }

    @Override
    public void setProgressAndStatus(String key, int progress, CacheStatus status) {
        synchronized (this) {
            CacheItem item = entry(key);
            item.progress = progress;
            item.status = status;
        }
        tell(key, status);
    }

    @Override
    public void setStatus(String key, CacheStatus status) {
        synchronized (this) {
            entry(key).status = status;
        }
        tell(key, status);
    }

    @Override
    public synchronized void setPath(String key, String path) {
        entry(key).path = path;
    }

    @Override
    public synchronized void setDownloaded(String key, boolean downloaded) {
        entry(key).downloaded = downloaded;
    }

    @Override
    public synchronized boolean containsItem(String key) {
        return items.containsKey(key);
    }

    @Override
    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.downloaded && item.path.length() > 0;
    }

    @Override
    public CacheStatus getStatus(String key) {
        return getItem(key).status;
    }

    @Override
    public String getPath(String key) {
        return getItem(key).path;
    }

    @Override
    public String getName(String key) {
        return new File(getPath(key)).getName();
    }

    /**
     * A name made from the whole address, with the extension of its last segment.
     */
    @Override
    public String generatePath(String key) {
        String segment = Uri.parse(key).getLastPathSegment();
        int dot = segment != null ? segment.lastIndexOf('.') : -1;
        String name = UUID.nameUUIDFromBytes(key.getBytes()) + (dot >= 0 ? segment.substring(dot) : "");
        return new File(getCacheDirectory(), name).getAbsolutePath();
    }

    synchronized JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            json.put(entry.getKey(), new JSONObject()
                    .put("path", item.path)
                    .put("status", item.status.name())
                    .put("downloaded", item.downloaded)
                    .put("progress", item.progress));
        }
        return json;
    }

    /**
     * @throws IllegalArgumentException for a status name that is not a CacheStatus
     */
    static AudioCacheMap fromJson(JSONObject json) throws JSONException {
        AudioCacheMap map = new AudioCacheMap();
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            JSONObject entry = json.getJSONObject(key);
            CacheItem item = map.entry(key);
            item.path = entry.getString("path");
            item.status = CacheStatus.valueOf(entry.getString("status"));
            item.downloaded = entry.getBoolean("downloaded");
            item.progress = entry.getInt("progress");
        }
        return map;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        try {
            out.writeString(toJson().toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Always makes a new map, never EMPTY.
     */
    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            try {
                return fromJson(new JSONObject(in.readString()));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}

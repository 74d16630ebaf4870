package com.crystal.clear.sound;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * A list of tracks with a current index, a play order and the modes that move through it. Item
 * indexes stay fixed; shuffling only changes the order in which advance and previous visit them.
 */
public class Playlist {
    public enum ShuffleMode {
        SEQUENTIAL,
        SHUFFLE
    }

    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    /**
     * Why the playlist moves on: the user asked for it, or the track in progress ended.
     */
    public enum AdvanceReason {
        MANUAL,
        TRACK_ENDED
    }

    public enum ExpandMode {
        AUTOMATIC
    }

    public String id;
    public String title;
    public String description;
    /**
     * The asset sub-folder the asset tracks sit in.
     */
    public String folder;
    public String genre;
    public String author;
    public String language;
    public String imageUrl;
    public String link;
    public String[] titles;
    public String[] trackTypes;
    public String[] fileNames;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items = new ArrayList<AudioItem>();
    private int currentIndex = -1;
    /**
     * The shuffled play order, item indexes in the order they are visited.
     */
    private int[] shuffleOrder = new int[0];

    /**
     * True when the types array holds a podcast entry, which only the manager's EXPAND can fill.
     */
    public static boolean isExpandable(Context context, int typesArrayRes, int filesArrayRes) {
        for (String type : context.getResources().getStringArray(typesArrayRes)) {
            if (AudioItem.TrackType.PODCAST.name().equalsIgnoreCase(type)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Called before a playlist is compared with the service's. The lists keep no pending change
     * between them, so there is nothing to clear.
     */
    public static void clearPending() {
    }

    public int size() {
        return items.size();
    }

    /**
     * The item at index, or null for an invalid index.
     */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * The uri of the item at index, the key the audio cache uses, or null for an invalid index.
     */
    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameTrack(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (TextUtils.equals(items.get(i).uri, uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Compares by content: a reloaded or re-expanded copy of a playlist is the same playlist.
     */
    public boolean isSamePlaylist(Playlist other) {
        return other != null && TextUtils.equals(id, other.id);
    }

    public boolean matches(Object o) {
        return this == o;
    }

    /**
     * True when both lists visit the same tracks in the same order.
     */
    public boolean hasSameOrder(Playlist other) {
        if (other == null || other.size() != size()) {
            return false;
        }
        int[] order = playOrder();
        int[] otherOrder = other.playOrder();
        for (int i = 0; i < order.length; i++) {
            if (order[i] != otherOrder[i] || !getItem(i).isSameTrack(other.getItem(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Draws a new random play order. The current track comes first, so every other track is
     * visited once before the order ends.
     */
    public void shuffle() {
        List<Integer> order = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
        Collections.shuffle(order);
        if (isValidIndex(currentIndex)) {
            order.remove(Integer.valueOf(currentIndex));
            order.add(0, currentIndex);
        }
        shuffleOrder = new int[order.size()];
        for (int i = 0; i < shuffleOrder.length; i++) {
            shuffleOrder[i] = order.get(i);
        }
    }

    /**
     * Moves to the next track in play order. With ONE_TRACK a track that ended stays current;
     * with ALL_TRACKS the end wraps to the start; otherwise the last track stays current.
     *
     * @return false when there is no track to move to
     */
    public boolean advance(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        return moveBy(1);
    }

    /**
     * Moves to the previous track in play order; with ALL_TRACKS the start wraps to the end.
     *
     * @return false when there is no track to move to
     */
    public boolean previous() {
        return !items.isEmpty() && moveBy(-1);
    }

    private boolean moveBy(int step) {
        int[] order = playOrder();
        int position = -1;
        for (int i = 0; i < order.length; i++) {
            if (order[i] == currentIndex) {
                position = i;
            }
        }
        if (position == -1) {
            currentIndex = order[0];
            return true;
        }
        position += step;
        if (position < 0 || position >= order.length) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = (position + order.length) % order.length;
        }
        currentIndex = order[position];
        return true;
    }

    private int[] playOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE && shuffleOrder.length == items.size()) {
            return shuffleOrder;
        }
        int[] order = new int[items.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
        return order;
    }

    /**
     * Builds a playlist from the four parallel resource arrays (files, titles, descriptions and
     * track types) and, when it expands, from the podcast feeds they name: each feed item's
     * enclosure becomes a url track with the item's title and description.
     */
    public static class PlaylistExpander {
        public String id;
        public String title;
        public String description;
        public String genre;
        public String author;
        public String language;
        public String imageUrl;
        public String link;
        public String[] titles;
        public String[] trackTypes;
        public String[] fileNames;
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClass;

        private enum State { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        private volatile State state = State.PENDING;
        private volatile HttpURLConnection connection;
        private final List<AudioItem> items = new ArrayList<AudioItem>();

        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * Fills the list at once from the resource arrays; for lists without podcast entries.
         */
        public PlaylistExpander withResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources resources = context.getResources();
            return expand(resources.getStringArray(filesRes), resources.getStringArray(titlesRes),
                    resources.getStringArray(descriptionsRes), resources.getStringArray(typesRes));
        }

        /**
         * Adds one track per entry and fetches every podcast feed. Runs on a worker thread; a
         * cancel from another thread stops it.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            state = State.RUNNING;
            try {
                for (int i = 0; i < files.length && state == State.RUNNING; i++) {
                    AudioItem.TrackType type = AudioItem.TrackType.valueOf(types[i].toUpperCase(Locale.US));
                    if (type == AudioItem.TrackType.PODCAST) {
                        readFeed(files[i]);
                    } else {
                        items.add(new AudioItem(files[i], type, titles[i], descriptions[i]));
                    }
                }
                if (state == State.RUNNING) {
                    state = State.DONE;
                }
            } catch (IOException | XmlPullParserException | IllegalArgumentException e) {
                if (state == State.RUNNING) {
                    e.printStackTrace();
                    state = State.FAILED;
                }
            }
            return this;
        }

        private void readFeed(String address) throws IOException, XmlPullParserException {
            connection = (HttpURLConnection) new URL(address).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            InputStream in = connection.getInputStream();
            try {
                XmlPullParser parser = Xml.newPullParser();
                parser.setInput(in, null);
                AudioItem item = null;
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && state == State.RUNNING; event = parser.next()) {
                    String name = parser.getName();
                    if (event == XmlPullParser.START_TAG && "item".equals(name)) {
                        item = new AudioItem(null, AudioItem.TrackType.URL, "", "");
                    } else if (item != null && event == XmlPullParser.START_TAG && "title".equals(name)) {
                        item.title = parser.nextText();
                    } else if (item != null && event == XmlPullParser.START_TAG && "description".equals(name)) {
                        item.description = parser.nextText();
                    } else if (item != null && event == XmlPullParser.START_TAG && "enclosure".equals(name)) {
                        item.uri = parser.getAttributeValue(null, "url");
                    } else if (item != null && event == XmlPullParser.END_TAG && "item".equals(name)) {
                        if (item.uri != null) {
                            items.add(item);
                        }
                        item = null;
                    }
                }
            } finally {
                in.close();
                connection.disconnect();
            }
        }

        /**
         * The playlist, or null when expanding failed or was cancelled. The id's folder part
         * ("Audio204192" in "Audio204192/playlist_1") is the asset folder.
         */
        public Playlist build() {
            if (state == State.FAILED || state == State.CANCELLED) {
                return null;
            }
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.title = title;
            playlist.description = description;
            playlist.folder = id != null && id.contains("/") ? id.substring(0, id.lastIndexOf('/')) : null;
            playlist.genre = genre;
            playlist.author = author;
            playlist.language = language;
            playlist.imageUrl = imageUrl;
            playlist.link = link;
            playlist.titles = titles;
            playlist.trackTypes = trackTypes;
            playlist.fileNames = fileNames;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.items.addAll(items);
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }

        public void cancel() {
            state = State.CANCELLED;
            HttpURLConnection running = connection;
            if (running != null) {
                running.disconnect();
            }
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }
    }

    /**
     * Saves a playlist to, and loads it from, a JSON file in the app's private files.
     */
    public static class PlaylistStore {
        public enum StoreState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        public volatile StoreState state = StoreState.PENDING;
        /**
         * When the file was saved, in System.currentTimeMillis() time.
         */
        public long timestamp;
        private Playlist playlist;

        public PlaylistStore() {
        }

        public PlaylistStore(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * @throws java.io.FileNotFoundException when the file does not exist
         */
        public void load(Context context, String fileName) throws IOException {
            state = StoreState.RUNNING;
            try {
                InputStream in = new FileInputStream(new File(context.getFilesDir(), fileName));
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) > 0 && state == StoreState.RUNNING; ) {
                        bytes.write(buffer, 0, n);
                    }
                } finally {
                    in.close();
                }
                if (state != StoreState.RUNNING) {
                    return;
                }
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                timestamp = json.getLong("timestamp");
                playlist = fromJson(json);
                state = StoreState.DONE;
            } catch (JSONException | IllegalArgumentException e) {
                state = StoreState.FAILED;
                throw new IOException(e);
            }
        }

        public void save(Context context, String fileName) throws IOException {
            state = StoreState.RUNNING;
            File file = new File(context.getFilesDir(), fileName);
            try {
                timestamp = System.currentTimeMillis();
                JSONObject json = toJson(playlist).put("timestamp", timestamp);
                FileOutputStream out = new FileOutputStream(file);
                try {
                    out.write(json.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                state = StoreState.DONE;
            } catch (JSONException e) {
                state = StoreState.FAILED;
                throw new IOException(e);
            }
        }

        public Playlist readPlaylist(Context context) {
            return playlist;
        }

        public boolean isCancelled() {
            return state == StoreState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == StoreState.FAILED;
        }

        public boolean isRunning() {
            return state == StoreState.RUNNING;
        }

        public boolean isPending() {
            return state == StoreState.PENDING;
        }

        private static JSONObject toJson(Playlist playlist) throws JSONException {
            JSONObject json = new JSONObject()
                    .putOpt("id", playlist.id)
                    .putOpt("title", playlist.title)
                    .putOpt("description", playlist.description)
                    .putOpt("folder", playlist.folder)
                    .putOpt("genre", playlist.genre)
                    .putOpt("author", playlist.author)
                    .putOpt("language", playlist.language)
                    .putOpt("imageUrl", playlist.imageUrl)
                    .putOpt("link", playlist.link)
                    .put("shuffleMode", playlist.shuffleMode.name())
                    .put("repeatMode", playlist.repeatMode.name())
                    .put("currentIndex", playlist.currentIndex);
            JSONArray order = new JSONArray();
            for (int index : playlist.shuffleOrder) {
                order.put(index);
            }
            JSONArray items = new JSONArray();
            for (AudioItem item : playlist.items) {
                items.put(new JSONObject()
                        .put("type", item.type.name())
                        .putOpt("uri", item.uri)
                        .putOpt("title", item.title)
                        .putOpt("description", item.description)
                        .putOpt("album", item.album)
                        .putOpt("artist", item.artist)
                        .putOpt("year", item.year)
                        .putOpt("genre", item.genre));
            }
            return json.put("shuffleOrder", order).put("items", items);
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            Playlist playlist = new Playlist();
            playlist.id = json.optString("id", null);
            playlist.title = json.optString("title", null);
            playlist.description = json.optString("description", null);
            playlist.folder = json.optString("folder", null);
            playlist.genre = json.optString("genre", null);
            playlist.author = json.optString("author", null);
            playlist.language = json.optString("language", null);
            playlist.imageUrl = json.optString("imageUrl", null);
            playlist.link = json.optString("link", null);
            playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            playlist.currentIndex = json.getInt("currentIndex");
            JSONArray order = json.getJSONArray("shuffleOrder");
            playlist.shuffleOrder = new int[order.length()];
            for (int i = 0; i < order.length(); i++) {
                playlist.shuffleOrder[i] = order.getInt(i);
            }
            JSONArray items = json.getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                JSONObject entry = items.getJSONObject(i);
                AudioItem item = new AudioItem(entry.optString("uri", null),
                        AudioItem.TrackType.valueOf(entry.getString("type")),
                        entry.optString("title", null), entry.optString("description", null));
                item.album = entry.optString("album", null);
                item.artist = entry.optString("artist", null);
                item.year = entry.optString("year", null);
                item.genre = entry.optString("genre", null);
                playlist.items.add(item);
            }
            return playlist;
        }
    }
}

package com.crystal.clear.sound;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist. The uri is an asset path for asset tracks and an address for the
 * others; it is also the key the audio cache stores the track under.
 */
public class AudioItem implements Parcelable {
    /**
     * The track types of the &lt;Name&gt;_track_types arrays. A podcast entry is a feed that
     * expanding turns into url tracks, so no track keeps that type.
     */
    public enum TrackType {
        ASSET,
        URL,
        STREAM,
        PODCAST;

        /**
         * A live stream has no end: it is never downloaded nor set as a ringtone.
         */
        public boolean isLiveStream() {
            return this == STREAM;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", TrackType.ASSET, "", "");

    public String uri;
    public TrackType type;
    public String title;
    public String description;
    public String album;
    public String artist;
    public String year;
    public String genre;

    public AudioItem(String uri, TrackType type, String title, String description) {
        this.uri = uri;
        this.type = type;
        this.title = title;
        this.description = description;
    }

    /**
     * The item that stands for no track: it is the same track as no real item.
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    /**
     * Null-safe form of isSameTrack; two nulls are the same.
     */
    public static boolean areSame(AudioItem a, AudioItem b) {
        return a == null ? b == null : a.isSameTrack(b);
    }

    public boolean isSameTrack(AudioItem other) {
        return other != null && type == other.type && TextUtils.equals(uri, other.uri)
                && TextUtils.equals(title, other.title);
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /**
     * Remote audio files may be cached; live streams and assets may not.
     */
    public boolean isDownloadable() {
        return type == TrackType.URL;
    }

    /**
     * Remote tracks have an address worth sharing.
     */
    public boolean hasLink() {
        return !isAsset() && !TextUtils.isEmpty(uri);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(type.name());
        out.writeString(title);
        out.writeString(description);
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
        out.writeString(genre);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), TrackType.valueOf(in.readString()),
                    in.readString(), in.readString());
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            item.genre = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}

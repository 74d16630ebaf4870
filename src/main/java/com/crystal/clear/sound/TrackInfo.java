package com.crystal.clear.sound;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * The artist, album and year tags of a track; a missing tag is "".
 */
final class TrackInfo {
    final String artist;
    final String album;
    final String year;

    private TrackInfo(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }

    /**
     * Reads the tags of the retriever's data source. The artist falls back to the album artist,
     * then the author; the year to the first four characters of the date. Returns null when the
     * source has none of them.
     */
    static TrackInfo read(MediaMetadataRetriever retriever) {
        String artist = first(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST,
                MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST, MediaMetadataRetriever.METADATA_KEY_AUTHOR);
        String album = first(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
        String year = first(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
        if (year.length() == 0) {
            String date = first(retriever, MediaMetadataRetriever.METADATA_KEY_DATE);
            year = date.substring(0, Math.min(4, date.length()));
        }
        if (artist.length() == 0 && album.length() == 0 && year.length() == 0) {
            return null;
        }
        return new TrackInfo(artist, album, year);
    }

    /** The first of the keys that has a value, or "". */
    private static String first(MediaMetadataRetriever retriever, int... keys) {
        for (int key : keys) {
            String value = retriever.extractMetadata(key);
            if (value != null && value.length() > 0) {
                return value;
            }
        }
        return "";
    }

    /** Releases the retriever; release() declares IOException from API 33. */
    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}

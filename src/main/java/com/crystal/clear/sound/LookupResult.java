package com.crystal.clear.sound;

/**
 * The status of a live stream, as its server's /7.html page shows it. Only the instance that
 * {@link #empty()} returns stands for "no result".
 */
final class LookupResult {
    private static final LookupResult EMPTY = new LookupResult(0, 0, 0, 0, 0, 0, "");

    /** 1 while the server has a source, 0 while it is offline. */
    final int status;
    final int currentListeners;
    final int uniqueListeners;
    final int peakListeners;
    final int maxListeners;
    final int bitrate;
    private final String streamTitle;

    /** The arguments come in the order of the page's fields. */
    LookupResult(int currentListeners, int status, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String streamTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.streamTitle = streamTitle;
    }

    /** The title of the song now playing; never null. */
    String getStreamTitle() {
        return this.streamTitle;
    }

    static LookupResult empty() {
        return EMPTY;
    }
}

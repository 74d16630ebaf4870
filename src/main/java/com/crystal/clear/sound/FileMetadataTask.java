package com.crystal.clear.sound;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of an audio file, given by its local path or its http(s) address, and hands
 * them to the listener.
 */
final class FileMetadataTask extends TrackInfoTask<String, TrackInfo> {
    private final TrackInfoListener listener;

    FileMetadataTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... sources) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            String source = sources[0];
            if (source.startsWith("http://") || source.startsWith("https://")) {
                retriever.setDataSource(source, new HashMap<String, String>());
            } else {
                retriever.setDataSource(source);
            }
            return TrackInfo.read(retriever);
        } catch (RuntimeException e) {
            // The source cannot be opened or decoded.
            return null;
        } finally {
            TrackInfo.release(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        this.listener.onTrackInfo(info);
    }
}

/*
 * Handles one request per intent on the IntentService worker thread. onHandleIntent reads the
 * track, asset folder and sound type from extras named with PREFIX. copy writes the track's bytes
 * into the matching public folder, register adds that file to the media store, and the content uri
 * it returns becomes the default for that type. One broadcast follows each request: PREFIX +
 * "RINGTONE_SET" on success, PREFIX + "ERROR" otherwise.
 */
package com.crystal.clear.sound;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Copies a track to the public ringtone, notification or alarm folder, registers it with the
 * media store and makes it the default sound of that type. It reports back through the
 * RINGTONE_SET or ERROR broadcast.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Extra names and broadcast actions all start with this, e.g. PREFIX + "AUDIO_ITEM".
     */
    private static final String PREFIX = "com.crystal.clear.sound.SetRingtoneService.";

    public SetRingtoneService() {
        // The name passed to IntentService names its worker thread.
        super("SetRingtoneService");
    }

    /**
     * Live streams have no end and are refused.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // Without the extra the type is a ringtone.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // Starts as the failure action, so a missing item, a live stream or a caught exception all
        // broadcast ERROR.
        String result = "ERROR";
        try {
            if (item != null && !item.type.isLiveStream()) {
                Uri uri = register(item, copy(item, folder, type), type);
                if (uri == null) {
                    // insert gives null when the media store declines the row; raising here sends
                    // that case down the same ERROR path.
                    throw new IOException("The media store refused " + item.uri);
                }
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                result = "RINGTONE_SET";
            }
        } catch (IOException | SecurityException e) {
            e.printStackTrace();
        }
        Intent broadcast = new Intent(PREFIX + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(broadcast);
    }

    /**
     * Copies an asset from the playlist folder, or downloads any other track from its address.
     */
    private File copy(AudioItem item, String folder, int type) throws IOException {
        // Notification and alarm types pick their own folders; every other type, the default
        // included, goes to Ringtones.
        String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        // The file is named after the uri's last segment, e.g. "sounds/bell.mp3" gives "bell.mp3",
        // and an existing file of that name is overwritten.
        File file = new File(Environment.getExternalStoragePublicDirectory(directory), Uri.parse(item.uri).getLastPathSegment());
        file.getParentFile().mkdirs();
        // Assets are opened under the folder when one is given, e.g. folder "tones" and uri
        // "bell.mp3" open "tones/bell.mp3".
        InputStream in = item.isAsset()
                ? getAssets().open(TextUtils.isEmpty(folder) ? item.uri : folder + "/" + item.uri)
                : new URL(item.uri).openStream();
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                // Copies until read returns -1 at the end of the stream.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
            } finally {
                // The nested finally blocks close the output and then the input, even when the
                // copy fails.
                out.close();
            }
        } finally {
            in.close();
        }
        return file;
    }

    /**
     * Replaces any older row for the same file.
     */
    private Uri register(AudioItem item, File file, int type) {
        String path = file.getAbsolutePath();
        Uri table = MediaStore.Audio.Media.getContentUriForPath(path);
        // Deleting rows with the same path first leaves one row per file when the same track is
        // set twice.
        getContentResolver().delete(table, MediaStore.MediaColumns.DATA + "=?", new String[] {path});
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        // The MIME type is guessed from the file name's extension.
        values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(file.getName()));
        values.put(MediaStore.MediaColumns.SIZE, file.length());
        // Only the flag for the requested type is true, and IS_MUSIC false keeps the file from
        // being marked as music.
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);
        return getContentResolver().insert(table, values);
    }
}

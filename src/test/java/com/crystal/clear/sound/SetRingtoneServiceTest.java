/*
 * Runs SetRingtoneService directly through onHandleIntent with the extras the screens send, and
 * reads its outcome from the last broadcast action with the extra prefix removed.
 * MediaStoreProvider, registered under the "media" authority, records every inserted row, so the
 * test can follow each default sound's uri back to the file the service wrote. One tone is set for
 * the ringtone, notification and alarm types in turn, each expected in its own public directory; a
 * stream and a missing asset must both answer with an error.
 */
package com.crystal.clear.sound;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Prefix of the service's extra names and of the broadcast actions it sends.
     */
    private static final String PREFIX = "com.crystal.clear.sound.SetRingtoneService.";
    private final Application application = RuntimeEnvironment.getApplication();

    /**
     * Stands in for the device's media store: keeps the inserted rows and answers with their MIME
     * type, which RingtoneManager checks.
     */
    public static class MediaStoreProvider extends ContentProvider {
        final List<ContentValues> rows = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            // Ids start at 1 and equal the row's list index plus one; getType and the test
            // subtract 1 to find the row again.
            return ContentUris.withAppendedId(uri, rows.size());
        }

        @Override
        public String getType(Uri uri) {
            // Only uris that insert returned resolve; an id outside the list makes the lookup
            // throw.
            return rows.get((int) ContentUris.parseId(uri) - 1).getAsString(MediaStore.MediaColumns.MIME_TYPE);
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * Runs the service as the screens start it and returns the broadcast it answered with.
     */
    private String run(AudioItem item, String folder, int type) {
        Intent intent = new Intent(application, SetRingtoneService.class)
                .putExtra(PREFIX + "AUDIO_ITEM", item)
                .putExtra(PREFIX + "AUDIO_FOLDER", folder)
                .putExtra(PREFIX + "RINGTONE_TYPE", type);
        // onHandleIntent is called on the test's own thread after create, so the work is done when
        // it returns.
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        List<Intent> sent = shadowOf(application).getBroadcastIntents();
        // Returns the latest broadcast's action, so PREFIX plus "RINGTONE_SET" becomes
        // "RINGTONE_SET"; with no broadcast sent, get(-1) throws.
        return sent.get(sent.size() - 1).getAction().replace(PREFIX, "");
    }

    @Test
    public void anAssetBecomesTheDefaultSoundOfEachType() {
        // Registered once before the loop, so all three inserts go into one row list.
        MediaStoreProvider mediaStore = Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        AudioItem tone = new AudioItem("tone_a.wav", AudioItem.TrackType.ASSET, "Tone A", "");
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        for (int i = 0; i < types.length; i++) {
            assertEquals("RINGTONE_SET", run(tone, "Audio204192", types[i]));
            Uri uri = RingtoneManager.getActualDefaultRingtoneUri(application, types[i]);
            // Follows the default uri's id back to the inserted row and reads the file path it
            // recorded.
            File file = new File(mediaStore.rows.get((int) ContentUris.parseId(uri) - 1).getAsString(MediaStore.MediaColumns.DATA));
            assertEquals(new File(Environment.getExternalStoragePublicDirectory(folders[i]), "tone_a.wav"), file);
            // The copy must hold the asset's full length of 8044 bytes.
            assertEquals(8044, file.length());
        }
    }

    @Test
    public void aLiveStreamOrAMissingAssetIsAnError() {
        // A stream has no file to copy, and none.wav is not found among the Audio204192 assets, so
        // both runs answer ERROR.
        assertEquals("ERROR", run(new AudioItem("http://localhost:8000/stream", AudioItem.TrackType.STREAM, "Radio", ""),
                "", RingtoneManager.TYPE_ALARM));
        assertEquals("ERROR", run(new AudioItem("none.wav", AudioItem.TrackType.ASSET, "None", ""),
                "Audio204192", RingtoneManager.TYPE_ALARM));
    }
}

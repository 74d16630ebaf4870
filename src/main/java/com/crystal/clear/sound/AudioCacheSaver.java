/*
 * Handles each save request in turn on the IntentService worker thread, turning the parcelled map
 * into UTF-8 JSON that AudioCacheLoader reads back under the same file name.
 */
package com.crystal.clear.sound;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the AUDIO_CACHE map as JSON to the file FILENAME in the app's private files and replies
 * SAVED or ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super(AudioCacheSaver.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.crystal.clear.sound.extra.FILENAME");
        AudioCacheMap map = intent.getParcelableExtra("com.crystal.clear.sound.extra.AUDIO_CACHE");
        File file = new File(getFilesDir(), fileName);
        // Stays ERROR unless the write and the close both succeed; a failed open, write, close or
        // JSON conversion all fall to the catch and leave it.
        String reply = "ERROR";
        try {
            FileOutputStream out = new FileOutputStream(file);
            try {
                out.write(map.toJson().toString().getBytes("UTF-8"));
            } finally {
                // Closing in finally releases the file even when the write throws.
                out.close();
            }
            reply = "SAVED";
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }
        // FILENAME lets a receiver match this reply to the save it asked for.
        Intent in = new Intent("com.crystal.clear.sound.AudioCacheSaver.broadcast." + reply);
        in.addCategory(Intent.CATEGORY_DEFAULT);
        in.putExtra("com.crystal.clear.sound.extra.FILENAME", fileName);
        sendBroadcast(in);
    }
}

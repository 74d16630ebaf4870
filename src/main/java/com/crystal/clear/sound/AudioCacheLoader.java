package com.crystal.clear.sound;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads the audio cache map that AudioCacheSaver wrote to the file FILENAME and replies LOADED
 * with FILENAME and the map in AUDIO_CACHE.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super(AudioCacheLoader.class.getSimpleName());
    }

    /**
     * A missing or unreadable file loads as a new empty map, so that it is saved under this name
     * later.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.crystal.clear.sound.extra.FILENAME");
        File file = new File(getFilesDir(), fileName);
        AudioCacheMap map;
        try {
            byte[] bytes = new byte[(int) file.length()];
            DataInputStream in = new DataInputStream(new FileInputStream(file));
            try {
                in.readFully(bytes);
            } finally {
                in.close();
            }
            map = AudioCacheMap.fromJson(new JSONObject(new String(bytes, "UTF-8")));
        } catch (IOException | JSONException | IllegalArgumentException e) {
            map = new AudioCacheMap();
        }
        Intent in = new Intent("com.crystal.clear.sound.AudioCacheLoader.broadcast.LOADED");
        in.addCategory(Intent.CATEGORY_DEFAULT);
        in.putExtra("com.crystal.clear.sound.extra.FILENAME", fileName);
        in.putExtra("com.crystal.clear.sound.extra.AUDIO_CACHE", map);
        sendBroadcast(in);
    }
}

/*
 * Runs downloads on the IntentService worker thread, while cancels arrive on the main thread; the
 * two sides share runningUri, connection and cancelled. onHandleIntent sets these before it
 * connects and clears them in its finally block, so a CANCEL only reaches the download now
 * running. The worker checks cancelled between buffer writes. Every outcome goes through
 * broadcast, which copies the request's extras onto the reply.
 */
package com.crystal.clear.sound;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time, and reports by broadcast: DOWNLOADING
 * once connected, then DOWNLOADED, CANCELLED or ERROR, each with the request's extras. The file
 * is written to TO_PATH + ".part" and renamed when whole, so TO_PATH never holds a part.
 */
public class FileDownloader extends IntentService {
    /**
     * Volatile because CANCEL arrives on the main thread in onStartCommand while the worker
     * downloads.
     */
    private volatile String runningUri;
    private volatile HttpURLConnection connection;
    private volatile boolean cancelled;

    public FileDownloader() {
        super(FileDownloader.class.getSimpleName());
    }

    /**
     * CANCEL acts here because onHandleIntent is still busy with the download to cancel.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A CANCEL for another address, or one that arrives when nothing runs, is ignored here.
        // Either way the intent still goes to super, so it is queued and later dropped by
        // onHandleIntent's action check.
        if (intent != null && "com.crystal.clear.sound.FileDownloader.action.CANCEL".equals(intent.getAction())
                && intent.getStringExtra("com.crystal.clear.sound.extra.FROM_URI").equals(runningUri)) {
            cancelled = true;
            HttpURLConnection connection = this.connection;
            if (connection != null) {
                connection.disconnect();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A CANCEL was handled in onStartCommand.
        if (intent == null || intent.getAction() != null) {
            return;
        }
        String from = intent.getStringExtra("com.crystal.clear.sound.extra.FROM_URI");
        File file = new File(intent.getStringExtra("com.crystal.clear.sound.extra.TO_PATH"));
        // An existing file counts as done unless OVERWRITE is set, so no network is touched.
        if (file.exists() && !intent.getBooleanExtra("com.crystal.clear.sound.extra.OVERWRITE", false)) {
            broadcast(intent, "DOWNLOADED", null);
            return;
        }
        File part = new File(file.getPath() + ".part");
        // Reset for each request, since an earlier cancel would otherwise stop this one at its
        // first read.
        cancelled = false;
        runningUri = from;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(from).openConnection();
            // Published before connecting so that a CANCEL can disconnect it and break a blocked
            // connect or read.
            this.connection = connection;
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.setRequestProperty("Accept", intent.getStringExtra("com.crystal.clear.sound.extra.ACCEPT_HEADER"));
            connection.connect();
            // Sent before the status check, so a failed response is reported as DOWNLOADING
            // followed by ERROR.
            broadcast(intent, "DOWNLOADING", null);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException(from + ": HTTP " + connection.getResponseCode());
            }
            // The media type is the part before any ";charset=...".
            String type = String.valueOf(connection.getContentType()).split(";")[0].trim().toLowerCase(Locale.US);
            // Entries are compared with the lowercased type: "Text/HTML; charset=UTF-8" becomes
            // "text/html", and a missing content type becomes "null".
            ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.crystal.clear.sound.extra.UNACCEPTABLE_MIME_TYPES");
            if (unacceptable != null && unacceptable.contains(type)) {
                throw new IOException(from + ": " + type);
            }
            file.getParentFile().mkdirs();
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(part);
            try {
                byte[] buffer = new byte[8192];
                // Checking cancelled here lets a cancel end the copy between buffers without
                // waiting for the stream to finish.
                for (int n; !cancelled && (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
            } finally {
                out.close();
                in.close();
            }
            // A cancel that ended the loop quietly is turned into an exception, so the catch
            // deletes the part and reports CANCELLED.
            if (cancelled) {
                throw new InterruptedIOException();
            }
            if (!part.renameTo(file)) {
                throw new IOException("Cannot write " + file);
            }
            broadcast(intent, "DOWNLOADED", null);
        } catch (IOException e) {
            part.delete();
            // A disconnect from onStartCommand usually shows up as an IOException; cancelled tells
            // it apart from a real error.
            if (cancelled) {
                broadcast(intent, "CANCELLED", null);
            } else {
                broadcast(intent, "ERROR", e.toString());
            }
        } finally {
            // Cleared so that a CANCEL arriving after this download matches nothing.
            runningUri = null;
            this.connection = null;
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void broadcast(Intent request, String name, String errorMessage) {
        Intent intent = new Intent("com.crystal.clear.sound.FileDownloader.broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The reply carries every extra of the request, so receivers can tell downloads apart by
        // FROM_URI or TO_PATH.
        intent.putExtras(request);
        if (errorMessage != null) {
            intent.putExtra("com.crystal.clear.sound.extra.ERROR_MESSAGE", errorMessage);
        }
        sendBroadcast(intent);
    }
}

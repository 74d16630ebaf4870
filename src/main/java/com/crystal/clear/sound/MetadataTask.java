package com.crystal.clear.sound;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Looks up the status of a live stream on its server's /7.html page, whose body holds one line
 * "currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle".
 * Errors: -1 the page is not such a line, -2 the server could not be reached (worth retrying),
 * -3 the address has no status page. After an error the listener also gets
 * {@link LookupResult#empty()}.
 */
final class MetadataTask extends TrackInfoTask<String, LookupResult> {
    /** Receives the lookup's outcome on the UI thread. */
    interface LookupListener {
        void onLookupResult(LookupResult result);

        void onLookupError(String input, int errorCode);
    }

    private static final int TIMEOUT_MILLIS = 5000;
    private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*?)</body>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    private final LookupListener listener;
    private String input;
    private int errorCode;

    MetadataTask(LookupListener listener) {
        this.listener = listener;
    }

    @Override
    protected LookupResult doInBackground(String... streamUrls) {
        this.input = streamUrls[0];
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(this.input);
            if (!"http".equals(stream.getProtocol()) && !"https".equals(stream.getProtocol())) {
                this.errorCode = -3;
                return null;
            }
            connection = (HttpURLConnection) new URL(stream, "/7.html").openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // Status servers send the page only to browsers; other clients get the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                this.errorCode = -3;
                return null;
            }
            LookupResult result = parse(read(connection.getInputStream()));
            if (result == null) {
                this.errorCode = -1;
            }
            return result;
        } catch (MalformedURLException e) {
            this.errorCode = -3;
        } catch (IOException e) {
            this.errorCode = -2;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(LookupResult result) {
        if (result == null) {
            this.listener.onLookupError(this.input, this.errorCode);
            result = LookupResult.empty();
        }
        this.listener.onLookupResult(result);
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    /** The page's seven fields, or null when it holds no such line. */
    @SuppressWarnings("deprecation")
    private static LookupResult parse(String page) {
        Matcher body = BODY.matcher(page);
        if (!body.find()) {
            return null;
        }
        // At most seven parts, so commas in the song title stay.
        String[] fields = body.group(1).split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        int[] counts = new int[6];
        try {
            for (int i = 0; i < counts.length; i++) {
                counts[i] = Integer.parseInt(fields[i].trim());
            }
        } catch (NumberFormatException e) {
            return null;
        }
        String title = Html.fromHtml(fields[6]).toString().trim();
        return new LookupResult(counts[0], counts[1], counts[2], counts[3], counts[4], counts[5], title);
    }
}

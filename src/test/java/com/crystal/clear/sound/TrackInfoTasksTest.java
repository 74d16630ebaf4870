/*
 * Robolectric tests of the stream lookup task and the two tag tasks. Each task goes through run(),
 * which waits for the background work, may cancel, then idles the main looper so the listener
 * callbacks land in the shared calls list. The lookup test serves status pages from a local HTTP
 * server whose handler reads the page and code fields, so each case sets those fields before
 * calling lookup. The tag test registers fake metadata with the shadow retriever and checks the
 * artist|album|year string that each task delivers.
 */
package com.crystal.clear.sound;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest {
    /**
     * Both listeners write here, and run() clears it before each task, so each returned list holds
     * only that task's callbacks.
     */
    private final List<Object> calls = new ArrayList<>();
    /**
     * The server handler reads this and code on its own thread for every request, so changing them
     * switches the page that the next lookup sees.
     */
    private String page;
    private int code = 200;

    private final TrackInfoListener tags = new TrackInfoListener() {
        @Override
        public void onTrackInfo(TrackInfo info) {
            // Because the fields are joined with +, a null field would print as "null", so the
            // "|Album|" expected below shows that the tasks pass empty strings for missing tags. A
            // null info becomes a null entry.
            calls.add(info == null ? null : info.artist + "|" + info.album + "|" + info.year);
        }
    };

    /** Runs the task to its end, cancelling it first when asked, and returns its callbacks. */
    private List<Object> run(AsyncTask<?, ?, ?> task, boolean cancel) throws Exception {
        calls.clear();
        // get() only waits for the background work; the result is posted to the main looper, so
        // calls is still empty at this point.
        task.get();
        if (cancel) {
            // Cancelling after the work ends but before the looper runs makes AsyncTask call
            // onCancelled instead of onPostExecute, so no listener callback fires and the
            // cancelled lookup below expects an empty list.
            task.cancel(true);
        }
        // Runs the posted result so the listener callbacks reach calls before it is returned.
        shadowOf(Looper.getMainLooper()).idle();
        return calls;
    }

    private List<Object> lookup(String url, boolean cancel) throws Exception {
        MetadataTask task = new MetadataTask(new MetadataTask.LookupListener() {
            @Override
            public void onLookupResult(LookupResult r) {
                calls.add(r);
            }

            @Override
            public void onLookupError(String input, int errorCode) {
                calls.add(input + " " + errorCode);
            }
        });
        task.execute(url);
        return run(task, cancel);
    }

    @Test
    public void metadataTaskReadsTheServersStatusPage() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // Only /7.html answers with the chosen code and every other path gets 404, so the
                // passing case shows the task asks for /7.html on the stream's host, not the
                // stream path itself.
                boolean found = exchange.getRequestURI().getPath().equals("/7.html");
                byte[] body = page.getBytes("UTF-8");
                exchange.sendResponseHeaders(found ? code : 404, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            }
        });
        server.start();
        String url = "http://localhost:" + server.getAddress().getPort() + "/stream?type=.mp3";
        try {
            // The first six numbers map in order to the fields checked below. Everything after the
            // sixth comma is the title, which keeps its own commas and has &amp; decoded.
            page = "<html><body>3,1,7,100,2,128,Band, The &amp; Co - Song</body></html>";
            LookupResult r = (LookupResult) lookup(url, false).get(0);
            assertEquals(Arrays.asList(3, 1, 7, 100, 2, 128), Arrays.asList(r.currentListeners, r.status,
                    r.peakListeners, r.maxListeners, r.uniqueListeners, r.bitrate));
            assertEquals("Band, The & Co - Song", r.getStreamTitle());
            assertEquals(Arrays.asList(), lookup(url, true));

            page = "<html><body>3,1,7,100,2,128</body></html>";
            // With the six numbers but no title, the task reports error -1 with the input URL and
            // then delivers the empty result.
            assertEquals(Arrays.asList(url + " -1", LookupResult.empty()), lookup(url, false));
            code = 404;
            // An HTTP 404 from the status page gives error -3, again followed by the empty result.
            assertEquals(Arrays.asList(url + " -3", LookupResult.empty()), lookup(url, false));
        } finally {
            server.stop(0);
        }
        // Once the server is stopped the connection fails, which gives error -2.
        assertEquals(Arrays.asList(url + " -2", LookupResult.empty()), lookup(url, false));
    }

    @Test
    public void tagTasksDeliverTheTracksTags() throws Exception {
        File file = File.createTempFile("track", ".mp3");
        file.deleteOnExit();
        ParcelFileDescriptor pfd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        AssetFileDescriptor afd = new AssetFileDescriptor(pfd, 0, 1000);
        // The key uses the same descriptor, offset 0 and length 1000 as afd, so the shadow only
        // returns "Album" if AssetInfoTask passes on exactly that range.
        DataSource asset = DataSource.toDataSource(afd.getFileDescriptor(), 0, 1000);
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        String url = "http://localhost:8000/track.mp3";
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");

        assertEquals(Arrays.asList("|Album|"), run(new AssetInfoTask(tags).execute(afd), false));
        assertEquals(Arrays.asList("Artist||1999"), run(new FileMetadataTask(tags).execute(url), false));
        // The temp file has no registered metadata, and the task delivers null info for it.
        assertEquals(Arrays.asList((Object) null), run(new FileMetadataTask(tags).execute(file.getPath()), false));
    }
}

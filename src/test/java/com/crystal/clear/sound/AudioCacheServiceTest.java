/*
 * Exercises AudioCacheService through its command intents and direct calls, with a LocalServer
 * serving the audio. The service's worker jobs never run by themselves: each test takes the next
 * started service from Robolectric's queue and hands it to runNext. runNext builds FileDownloader,
 * AudioCacheSaver or AudioCacheLoader, runs its job on the test thread and idles the main looper.
 * Assertions then read the broadcasts in order through lastBroadcast and indexOf, and check the
 * files on disk.
 */
package com.crystal.clear.sound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.crystal.clear.sound.CacheItem.CacheStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Runs the audio cache as the system would: the test starts the services it asks for and delivers
 * their broadcasts, with the audio served on this machine.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix of intent extra keys; tests append FROM_URI, FILE, ERROR_MESSAGE or FILENAME.
     */
    private static final String EXTRA = "com.crystal.clear.sound.extra.";
    /**
     * Prefix of the actions the cache broadcasts, such as DOWNLOADING, DOWNLOADED, ERROR, DELETED
     * and LOADED.
     */
    private static final String BROADCAST = "com.crystal.clear.sound.AudioCache.broadcast.";
    private final Application application = RuntimeEnvironment.getApplication();
    /**
     * JUnit makes a new instance for each test, so every test starts with a freshly created
     * service.
     */
    private final AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();

    /**
     * Builds a command the way a screen sends one, for example action DOWNLOAD with the track URL
     * in FROM_URI.
     */
    private Intent action(String name, String uri) {
        return new Intent("com.crystal.clear.sound.AudioCache.action." + name).putExtra(EXTRA + "FROM_URI", uri);
    }

    /**
     * Reads index size minus one, so it throws if nothing has been broadcast yet.
     */
    private Intent lastBroadcast() {
        List<Intent> sent = shadowOf(application).getBroadcastIntents();
        return sent.get(sent.size() - 1);
    }

    /**
     * Returns the position of the first broadcast with this action, or -1, so a test can check
     * that one action came before another.
     */
    private int indexOf(String action) {
        List<Intent> sent = shadowOf(application).getBroadcastIntents();
        for (int i = 0; i < sent.size(); i++) {
            if (action.equals(sent.get(i).getAction())) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Runs the service that the cache started last and delivers what it sent.
     */
    private void runNext() {
        // getNextStartedService takes the intent off Robolectric's queue, so each call runs the
        // next pending start. Any component other than the downloader or the saver is run as the
        // loader.
        Intent intent = shadowOf(application).getNextStartedService();
        String name = intent.getComponent().getClassName();
        if (name.equals(FileDownloader.class.getName())) {
            Robolectric.buildService(FileDownloader.class, intent).create().get().onHandleIntent(intent);
        } else if (name.equals(AudioCacheSaver.class.getName())) {
            Robolectric.buildService(AudioCacheSaver.class, intent).create().get().onHandleIntent(intent);
        } else {
            Robolectric.buildService(AudioCacheLoader.class, intent).create().get().onHandleIntent(intent);
        }
        // Idling the main looper runs what the job posted there, so its effects and broadcasts are
        // in place before the test asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void await(BooleanSupplier done) throws InterruptedException {
        // Polls up to 500 times at 10 ms, about five seconds, idling between checks. It returns
        // quietly on timeout, so the assertion after it is what fails.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void downloadCachesATrackOnceAndRefusesHtmlAndUnknownAddresses() throws Exception {
        try (LocalServer server = new LocalServer(0)) {
            server.respond("/page.wav", 200, "text/html; charset=UTF-8", "<html></html>", 0);
            String url = server.url("/chime.wav");
            // The service answers DOWNLOAD by starting FileDownloader, which runNext then runs.
            cache.onStartCommand(action("DOWNLOAD", url), 0, 1);
            runNext();
            File file = new File(cache.getPath(url));
            // The file must land in the cache directory and have the same length as the served
            // file.
            assertEquals(new File(cache.getCacheDirectory()), file.getParentFile());
            assertEquals(new File("stubs/files/chime.wav").length(), file.length());
            assertTrue(cache.isCached(url));
            assertTrue(indexOf(BROADCAST + "DOWNLOADING") >= 0);
            assertTrue(indexOf(BROADCAST + "DOWNLOADING") < indexOf(BROADCAST + "DOWNLOADED"));

            // A second DOWNLOAD of a cached URL is answered at once and starts no service, so no
            // runNext follows.
            cache.onStartCommand(action("DOWNLOAD", url), 0, 2);
            assertEquals(BROADCAST + "ALREADY_IN_CACHE", lastBroadcast().getAction());
            assertNull(shadowOf(application).getNextStartedService());

            // An HTML body served under a .wav path and a 404 from the root handler must both end
            // in ERROR naming the URL, with neither the file nor its .part file left behind.
            for (String bad : new String[] {server.url("/page.wav"), server.url("/missing.wav")}) {
                cache.download(bad, false, false);
                runNext();
                assertEquals(CacheStatus.ERROR, cache.getStatus(bad));
                assertEquals(BROADCAST + "ERROR", lastBroadcast().getAction());
                assertEquals(bad, lastBroadcast().getStringExtra(EXTRA + "FILE"));
                assertNotNull(lastBroadcast().getStringExtra(EXTRA + "ERROR_MESSAGE"));
                assertFalse(new File(cache.getPath(bad)).exists());
                assertFalse(new File(cache.getPath(bad) + ".part").exists());
            }
        }
    }

    @Test
    public void cancelEndsARunningDownloadWithoutAPartialFile() throws Exception {
        try (LocalServer server = new LocalServer(0)) {
            // The answer is held back 10 seconds, leaving time to cancel mid-download.
            String url = server.respond("/slow.wav", 200, "audio/wav", "RIFF", 10000).url("/slow.wav");
            cache.download(url, false, false);
            Intent request = shadowOf(application).getNextStartedService();
            FileDownloader downloader = Robolectric.buildService(FileDownloader.class, request).create().get();
            // onHandleIntent blocks until the slow response arrives or is cancelled, so it runs on
            // its own thread.
            Thread worker = new Thread(() -> downloader.onHandleIntent(request));
            worker.start();
            // Waits for DOWNLOADING so that the cancel hits a running download rather than a
            // queued one.
            await(() -> cache.getStatus(url) == CacheStatus.DOWNLOADING);
            cache.cancelDownload(url);
            // cancelDownload queues another start of the downloader. Handing it to the running
            // instance's onStartCommand mirrors the system delivering a second start to the same
            // service.
            downloader.onStartCommand(shadowOf(application).getNextStartedService(), 0, 2);
            // A bounded join makes a cancel that does not take effect fail the next assertion
            // instead of hanging the test.
            worker.join(5000);
            assertFalse(worker.isAlive());
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(CacheStatus.CANCELLED, cache.getStatus(url));
            assertFalse(new File(cache.getPath(url) + ".part").exists());
            assertFalse(new File(cache.getPath(url)).exists());
        }
    }

    @Test
    public void deleteRemovesTheDownloadedFile() throws Exception {
        try (LocalServer server = new LocalServer(0)) {
            String url = server.url("/bells.wav");
            cache.download(url, false, false);
            runNext();
            String path = cache.getPath(url);
            assertTrue(new File(path).exists());
            cache.onStartCommand(action("DELETE", url), 0, 1);
            // The delete finishes asynchronously, hence the wait for DELETED.
            await(() -> (BROADCAST + "DELETED").equals(lastBroadcast().getAction()));
            assertEquals(BROADCAST + "DELETED", lastBroadcast().getAction());
            assertFalse(new File(path).exists());
            assertFalse(cache.getItem(url).downloaded);

            // A delete still running when the service goes away reports its end all the same.
            cache.download(url, false, false);
            runNext();
            cache.deleteItem(url);
            cache.onDestroy();
            await(() -> (BROADCAST + "DELETED").equals(lastBroadcast().getAction()));
            assertEquals(BROADCAST + "DELETED", lastBroadcast().getAction());
            assertFalse(new File(path).exists());
        }
    }

    @Test
    public void requestLoadSavesTheCurrentMapBeforeSwitching() {
        String url = "http://localhost:8000/chime.wav";
        cache.requestLoad("Audio204192_cache.dat");
        runNext();
        assertEquals(BROADCAST + "LOADED", lastBroadcast().getAction());
        // Sets progress in the Audio204192 map so the later switch back can prove it was saved.
        cache.setProgress(url, 1234);

        cache.requestLoad("Audio204203_cache.dat");
        // Switching maps starts two services, the saver for the current map and then the loader,
        // so runNext runs twice.
        runNext();
        runNext();
        // The Audio204203 map holds nothing of the Audio204192 track.
        assertFalse(cache.containsItem(url));

        cache.requestLoad("Audio204192_cache.dat");
        runNext();
        runNext();
        assertEquals("Audio204192_cache.dat", lastBroadcast().getStringExtra(EXTRA + "FILENAME"));
        // The 1234 survives the round trip only if the first switch wrote it to
        // Audio204192_cache.dat.
        assertEquals(1234, cache.getItem(url).progress);
    }
}

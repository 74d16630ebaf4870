/*
 * Checks that a track whose cached file has vanished is offered for download again. The test
 * downloads it from a LocalServer on port 8000 and tears the controller down. It lets the cache
 * service write its map as it ends, then deletes the file. Finally it opens the screen again with
 * a new Host, and expects the item to be marked not downloaded and a context item to be present.
 */
package com.crystal.clear.sound;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.File;

/**
 * Audio204192's jobs, as the launcher opens it.
 */
public class Audio204192Test extends ScreenJobs<Audio204192> {
    @Override
    int position() {
        return 0;
    }

    @Override
    String[] titles() {
        return new String[] {"Tones", "Tone A", "Tone C", "Chime"};
    }

    @Test
    public void aSavedDownloadWhoseFileIsGoneIsOfferedForDownloadAgain() throws Exception {
        int remote = first(false);
        String uri = track(remote).uri;
        try (LocalServer server = new LocalServer(8000)) {
            select(remote, 12);
        }
        String path = host.cache.getPath(uri);
        controller.pause().stop().destroy();
        // The cache service saves its map as it ends; then the system clears the cache folder.
        host.cache.onDestroy();
        host.run();
        // The delete must succeed, which proves the download really left a file at the cached
        // path.
        assertTrue(new File(path).delete());

        host = new Host();
        screen = Screens.<Audio204192>open(position()).get();
        host.run();
        assertFalse(host.cache.getItem(uri).downloaded);
        assertNotNull(Screens.contextItem(screen, remote, 12));
    }
}

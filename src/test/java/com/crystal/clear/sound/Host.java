package com.crystal.clear.sound;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.lang.reflect.Method;

/**
 * Plays the system's part for the tests: it creates the player and the cache service the app
 * binds, runs the services the app starts, and knows the media Robolectric's player may play
 * (each prepares in 100 ms and lasts a second).
 */
final class Host {
    static final ShadowMediaPlayer.MediaInfo MEDIA = new ShadowMediaPlayer.MediaInfo(1000, 100);

    final Application application = RuntimeEnvironment.getApplication();
    final AudioCacheService cache = register(AudioCacheService.class);
    final AudioService player = register(AudioService.class);

    Host() throws IOException {
        // An asset is told by its place in the package, not by the descriptor that opened it.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset at " + offset);
        // Robolectric lists every asset of the package under "".
        for (String asset : application.getAssets().list("")) {
            if (asset.endsWith(".wav")) {
                try (AssetFileDescriptor afd = application.getAssets().openFd(asset)) {
                    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength()), MEDIA);
                }
            }
        }
        for (String file : new String[] {"chime.wav", "bells.wav", "episode1.wav", "episode2.wav", "stream"}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://localhost:8000/" + file), MEDIA);
        }
    }

    private <T extends Service> T register(Class<T> type) {
        T service = Robolectric.buildService(type).create().get();
        shadowOf(application).setComponentNameAndServiceForBindService(new ComponentName(application, type), service.onBind(null));
        return service;
    }

    /**
     * Runs every service start asked for, and all that follows from them, until nothing is left:
     * the bound services take their commands, and each IntentService its job on this thread.
     */
    void run() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent; (intent = shadowOf(application).getNextStartedService()) != null; ) {
            String name = intent.getComponent().getClassName();
            if (name.equals(AudioService.class.getName())) {
                player.onStartCommand(intent, 0, 1);
            } else if (name.equals(AudioCacheService.class.getName())) {
                cache.onStartCommand(intent, 0, 1);
            } else {
                Service service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create().get();
                Method job = service.getClass().getDeclaredMethod("onHandleIntent", Intent.class);
                job.setAccessible(true);
                job.invoke(service, intent);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}

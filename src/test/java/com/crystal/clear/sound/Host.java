package com.crystal.clear.sound;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Method;

/**
 * Plays the system's part for the tests: it creates the player and the cache service the app
 * binds, runs the services the app starts, and lets Robolectric's player play every source (each
 * prepares in 100 ms and lasts a second).
 */
final class Host {
    static final ShadowMediaPlayer.MediaInfo MEDIA = new ShadowMediaPlayer.MediaInfo(1000, 100);

    final Application application = RuntimeEnvironment.getApplication();
    final AudioCacheService cache = register(AudioCacheService.class);
    final AudioService player = register(AudioService.class);

    Host() {
        // Every source plays; an asset is told by its place in the package, not by the
        // descriptor that opened it, so tests can give it tags.
        ShadowMediaPlayer.setMediaInfoProvider(source -> MEDIA);
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset at " + offset);
        // Background tasks run at once, so their results are in when the main looper idles.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /**
     * The cache service answers binds that name it; the player answers all others, whatever
     * action they carry.
     */
    private <T extends Service> T register(Class<T> type) {
        T service = Robolectric.buildService(type).create().get();
        ComponentName component = new ComponentName(application, type);
        if (type == AudioCacheService.class) {
            shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(
                    new Intent(application, type), component, service.onBind(null));
        } else {
            shadowOf(application).setComponentNameAndServiceForBindService(component, service.onBind(null));
        }
        return service;
    }

    /**
     * Runs every service start asked for, and all that follows from them, until nothing is left:
     * the bound services take their commands, and each IntentService its job on this thread.
     * Robolectric lists binds among the starts too; the app binds the cache without an action and
     * the player with START, and never starts them so.
     */
    void run() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent; (intent = shadowOf(application).getNextStartedService()) != null; ) {
            String name = intent.getComponent().getClassName();
            if (intent.getAction() == null && name.equals(AudioCacheService.class.getName())
                    || "com.crystal.clear.sound.audio.action.START".equals(intent.getAction())) {
                continue;
            } else if (name.equals(AudioService.class.getName())) {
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

package com.mivorio.laguost.cilikkokikoki.bioskopsinema;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Does the part of the phone that Robolectric leaves out: binds the real services, hands the
 * intents started by startService to the real services (one instance of each, as Android does),
 * tells MediaPlayer how long every track is, and runs the main thread.
 */
final class Host {
    static final int TRACK_MILLIS = 125000;

    final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<Class<?>, ServiceController<? extends Service>>();
    private int startId;

    Host() {
        clearStaticState();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        bind(AudioService.class, AudioService.ACTION_START, AudioService.ACTION_PLAY);
        bind(AudioCacheService.class, AudioCacheService.ACTION_START);
    }

    /** What lives on in static fields between one test and the next of the same sandbox. */
    private static void clearStaticState() {
        try {
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        Audio366392_PlaylistManager.setCurrentPlaylist(null);
        Audio366391_PlaylistManager.setPlaylist(null);
        Playlist.clearPending();
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        AudioCacheService.putCacheMap("Audio366392_cache.dat", null);
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> serviceClass) {
        ServiceController<? extends Service> controller = services.get(serviceClass);
        if (controller == null) {
            controller = Robolectric.buildService(serviceClass).create();
            services.put(serviceClass, controller);
        }
        return (T) controller.get();
    }

    /** Binding serviceClass with any of these actions connects to the real service. */
    private void bind(Class<? extends Service> serviceClass, String... actions) {
        ComponentName component = new ComponentName(app, serviceClass);
        for (String action : actions) {
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(action).setComponent(component),
                    component, service(serviceClass).onBind(null));
        }
    }

    /** Hands every intent started so far to its real service. */
    void deliverStartedServices() {
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            try {
                Class<? extends Service> serviceClass = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                service(serviceClass);
                services.get(serviceClass).withIntent(intent).startCommand(0, ++startId);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Runs the services and the main thread until done is true; false when 10 s pass first. */
    boolean runUntil(Callable<Boolean> done) {
        long end = System.currentTimeMillis() + 10000;
        try {
            do {
                deliverStartedServices();
                shadowOf(Looper.getMainLooper()).idle();
                if (done.call()) {
                    return true;
                }
                Thread.sleep(5);
            } while (System.currentTimeMillis() < end);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        return false;
    }
}

package com.mivorio.laguost.cilikkokikoki.bioskopsinema;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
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

    /** The services of the test before this one. */
    private static Map<Class<?>, ServiceController<? extends Service>> previousServices = new HashMap<Class<?>, ServiceController<? extends Service>>();

    Host() {
        endPreviousWork();
        previousServices = services;
        clearStaticState();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        bind(AudioService.class, AudioService.ACTION_START, AudioService.ACTION_PLAY);
        bind(AudioCacheService.class, AudioCacheService.ACTION_START);
    }

    /**
     * Ends the worker threads that the test before left running, as Android does when it destroys a service, so
     * that none of them writes the static fields of this test.
     */
    private static void endPreviousWork() {
        try {
            Field serviceLooper = IntentService.class.getDeclaredField("mServiceLooper");
            serviceLooper.setAccessible(true);
            for (ServiceController<? extends Service> controller : previousServices.values()) {
                if (controller.get() instanceof IntentService) {
                    Looper looper = (Looper) serviceLooper.get(controller.get());
                    controller.destroy();
                    looper.getThread().join(10000);
                }
            }
        } catch (ReflectiveOperationException | InterruptedException e) {
            throw new AssertionError(e);
        }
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

    /**
     * Opens the audio screen and waits until its playlist is shown and the saved broadcast has arrived, since the
     * manager stores SAVED before it broadcasts.
     */
    ActivityController<Audio366392> openAudioScreen(Bundle state) {
        final List<Intent> saved = record("com.mivorio.laguost.cilikkokikoki.bioskopsinema.Audio366392.PlaylistManager.broadcast.PLAYLIST_SAVED");
        final ActivityController<Audio366392> controller = state == null
                ? Robolectric.buildActivity(Audio366392.class).setup() : Robolectric.buildActivity(Audio366392.class).setup(state);
        final RecyclerView list = (RecyclerView) controller.get().findViewById(R.id.recycler);
        if (!runUntil(() -> list.getChildCount() > 0 && !saved.isEmpty())) {
            throw new AssertionError("The playlist was not shown and saved");
        }
        return controller;
    }

    /** The local broadcasts of these actions from now on, by the last part of their action. */
    List<Intent> record(String... actions) {
        final List<Intent> seen = new ArrayList<Intent>();
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String action : actions) {
            filter.addAction(action);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                seen.add(intent);
            }
        }, filter);
        return seen;
    }

    static List<String> actionsOf(List<Intent> intents) {
        List<String> names = new ArrayList<String>();
        for (Intent intent : intents) {
            names.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        }
        return names;
    }

    /** An item of the screen's action bar menu, as the action bar holds it. */
    static MenuItem actionBarItem(Activity activity, int id) {
        shadowOf(Looper.getMainLooper()).idle();
        Toolbar toolbar = (Toolbar) activity.findViewById(android.support.v7.appcompat.R.id.action_bar);
        return toolbar.getMenu().findItem(id);
    }

    /** Runs the services and the main thread for a while, for a test that checks what did not happen. */
    void settle() {
        long end = System.currentTimeMillis() + 500;
        runUntil(() -> System.currentTimeMillis() > end);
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

package com.syvazo.mestrino;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * The host's part that Robolectric leaves out: each started service is created once and handed
 * its start intents (an IntentService's handled on its worker thread), bound services hand their
 * binders to bindService callers, and the main looper and the AsyncTasks run until all is done.
 */
final class ServiceHost {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowApplication shadowApp = shadowOf(app);
    private final Map<Class<?>, Service> services = new HashMap<>();
    private final PausedExecutorService asyncTasks = new PausedExecutorService();
    /**
     * Start ids keep rising across all services, so each onStartCommand gets a new id, as on a
     * device.
     */
    private int startId;

    ServiceHost() {
        // Each test is a new process: the statics of the app and its libraries start empty.
        clearStatic(LocalBroadcastManager.class, "mInstance");
        clearStatic(Audio509397_PlaylistManager.class, "loadedPlaylist");
        clearStatic(AudioCacheService.class, "cacheMaps");
        // AsyncTasks are queued on a paused executor, so they run only inside run().
        ShadowPausedAsyncTask.overrideExecutor(asyncTasks);
        // Binds for these actions get the binder of the same instance get() returns, so starting
        // and binding reach one service.
        bindable(AudioService.class, "com.syvazo.mestrino.audio.action.START", "com.syvazo.mestrino.audio.action.PLAY");
        bindable(AudioCacheService.class, "com.syvazo.mestrino.AudioCache.action.START");
    }

    private static void clearStatic(Class<?> type, String name) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            // A null receiver sets the static field. A renamed field fails loudly with
            // IllegalStateException instead of leaving state behind.
            field.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private void bindable(Class<? extends Service> type, String... actions) {
        Service service = get(type);

        for (String action : actions) {
            Intent intent = new Intent(action, null, app, type);
            shadowApp.setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type), service.onBind(intent));
        }
    }

    /** Hands the start intents and binds of the type to this service in its place. */
    void use(Class<? extends Service> type, Service service) {
        services.put(type, service);
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T get(Class<T> type) {
        Service service = services.get(type);

        if (service == null) {
            // Each type is created once and kept, so onCreate runs once and later starts reuse the
            // instance.
            service = Robolectric.buildService(type).create().get();
            services.put(type, service);
        }

        return (T) service;
    }

    /**
     * Runs the main looper, the AsyncTasks and the recorded start intents until none is left. As on
     * a device, all start intents reach their services before the IntentServices' workers run.
     */
    void run() {
        boolean busy = true;

        // Each pass repeats while any step did work, because a task, message or start intent can
        // queue more of the others.
        while (busy) {
            shadowOf(Looper.getMainLooper()).idle();
            busy = asyncTasks.runAll() > 0;
            // A LinkedHashSet idles each started IntentService's worker once per pass, in the
            // order the services were first started.
            Set<Service> workers = new LinkedHashSet<>();

            for (Intent intent = shadowApp.getNextStartedService(); intent != null; intent = shadowApp.getNextStartedService()) {
                busy = true;
                workers.add(start(intent));
            }

            for (Service service : workers) {
                if (service instanceof IntentService) {
                    try {
                        // The worker looper lives in IntentService's private field. Idling it
                        // handles the queued intents on that thread.
                        Field looper = IntentService.class.getDeclaredField("mServiceLooper");
                        looper.setAccessible(true);
                        shadowOf((Looper) looper.get(service)).idle();
                    } catch (ReflectiveOperationException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
    }

    private Service start(Intent intent) {
        try {
            Service service = get(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class));
            service.onStartCommand(intent, 0, ++startId);
            return service;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}

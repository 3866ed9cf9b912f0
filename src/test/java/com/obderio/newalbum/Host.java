package com.obderio.newalbum;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * The system's part for services, which Robolectric does not run: creates each service once,
 * answers the activity's bindService with the service's binder, and hands every started
 * intent to its service's onStartCommand. Used by Start and the tests.
 */
final class Host {
    /**
     * 180000 ms shows as "3:00" on the screen
     */
    static final int TRACK_MILLIS = 180000;

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * keyed by class name: one instance per service class for each Host
     */
    private final Map<String, Service> services = new HashMap<String, Service>();
    private int startId;

    Host() {
        // a new process: what earlier tests left listening to local broadcasts hears no more
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // what the media player can't find out here: every track lasts three minutes
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource dataSource) {
                // 180000 ms long, prepared with no delay
                return new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0);
            }
        });
    }

    // the running instance of a service, created on first use
    <T extends Service> T service(Class<T> serviceClass) {
        Service service = services.get(serviceClass.getName());
        if (service == null) {
            // create() runs onCreate only; onStartCommand comes from run()
            service = Robolectric.buildService(serviceClass).create().get();
            services.put(serviceClass.getName(), service);
        }
        return serviceClass.cast(service);
    }

    // answer bindService(new Intent(action, null, context, serviceClass)) with the service's binder
    void bindable(Class<? extends Service> serviceClass, String... actions) {
        for (String action : actions) {
            Intent intent = new Intent(action, null, app, serviceClass);
            // has to be set before the activity binds, which launch() does after this
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                    new ComponentName(app, serviceClass), service(serviceClass).onBind(intent));
        }
    }

    Audio602499 launch() {
        return launch(new Intent(app, Audio602499.class));
    }

    Audio602499 launch(Intent intent) {
        bindable(AudioService.class, "com.obderio.newalbum.audio.action.START",
                "com.obderio.newalbum.audio.action.PLAY");
        bindable(AudioCacheService.class, "com.obderio.newalbum.AudioCache.action.START");
        // setup() creates, starts and resumes the activity; its bindService calls get the binders
        // set above
        Audio602499 activity = Robolectric.buildActivity(Audio602499.class, intent).setup().get();
        run();
        return activity;
    }

    // run what was posted and deliver every started intent, until nothing is left to do
    @SuppressWarnings("unchecked")
    void run() {
        ShadowApplication shadowApp = shadowOf(app);
        // idle first, so that services started by posted tasks are found
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowApp.getNextStartedService()) != null) {
            try {
                Class<? extends Service> serviceClass =
                        (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
                // startId grows with each delivery
                service(serviceClass).onStartCommand(intent, 0, ++startId);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            // onStartCommand may post work that starts more services; the loop picks them up
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    // run until the condition holds, giving background tasks up to ten seconds
    void runUntil(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        // a ten-second deadline, polled every 20 ms with the looper run between checks
        long end = System.currentTimeMillis() + 10000;
        run();
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                // throws rather than returning, so that a test fails here
                throw new AssertionError("condition not reached");
            }
            Thread.sleep(20);
            run();
        }
    }
}

package com.renrilin.ticktokofflinemusic;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowService;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * Runs the app's services as Android does where Robolectric only records the calls: one instance
 * per service class, created on its first start or bind; each started intent goes to that
 * instance's onStartCommand (a bindService, which Robolectric also records as a start, does not);
 * an unbound instance that stopped itself (stopSelf(), or stopSelf(startId) with its latest start
 * id) is destroyed. IntentService workers run on their own threads, so a test can act while one is
 * busy.
 */
final class ServicePump {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private final Map<String, Integer> lastStartIds = new HashMap<>();
    private final Set<String> bound = new HashSet<>();
    private int startId;

    /**
     * Creates the service and answers each bindService for it with its binder.
     */
    <T extends Service> T bind(Class<T> type) {
        ServiceController<T> controller = Robolectric.buildService(type).create();
        services.put(type.getName(), controller);
        bound.add(type.getName());
        Intent intent = new Intent(app, type);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type),
                controller.get().onBind(intent));
        return controller.get();
    }

    /**
     * Starts the recorded services and runs the main looper until the condition holds, 10 s at most.
     */
    void runUntil(String what, BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
                start(intent);
            }
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    /**
     * Destroys every instance still running, as the end of the process would.
     */
    void destroyAll() {
        for (ServiceController<? extends Service> controller : services.values()) {
            controller.destroy();
        }
        services.clear();
    }

    @SuppressWarnings("unchecked")
    private void start(Intent intent) throws ClassNotFoundException {
        String name = intent.getComponent().getClassName();
        if (bound.contains(name) && intent.getAction() == null && intent.getExtras() == null) {
            return; // Robolectric records each bindService among the starts: Android starts nothing.
        }
        destroyIfStopped(name);
        ServiceController<? extends Service> controller = services.get(name);
        if (controller == null) {
            controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
            services.put(name, controller);
        }
        lastStartIds.put(name, ++startId);
        controller.withIntent(intent).startCommand(0, startId);
        destroyIfStopped(name);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void destroyIfStopped(String name) {
        ServiceController<? extends Service> controller = services.get(name);
        if (controller == null || bound.contains(name)) {
            return;
        }
        ShadowService service = shadowOf(controller.get());
        if (service.isStoppedBySelf() && (service.getStopSelfId() == 0 || service.getStopSelfId() == lastStartIds.get(name))) {
            controller.destroy();
            services.remove(name);
        }
    }
}

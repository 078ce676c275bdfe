/*
 * Stands in for the system around Robolectric tests. provide() creates a service and registers its
 * binder for the intents the app binds with. runStartedServices() replays the intents the app
 * started, either against those instances or on a fresh IntentService, and settle() and await()
 * advance the main looper. RUNNING is static, so any test that calls provide() must call
 * stopServices() in teardown, or the next test finds stale instances.
 */
package net.mivorio.dev594165.app913207;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The host's part that Robolectric leaves to the test: it runs the services that the app binds and
 * starts, as the system would, and waits for work on other threads.
 */
final class Host {

    private Host() {
    }

    /**
     * One running instance per service class, filled by provide() and emptied by stopServices().
     */
    private static final Map<Class<?>, Service> RUNNING = new HashMap<>();

    /**
     * Creates the service and makes it the one that binding to its class (with one of the given
     * actions, or none) reaches and that the intents started for it are handed to.
     */
    static <S extends Service> S provide(final Class<S> type, final String... bindActions) {
        final S service = Robolectric.buildService(type).create().get();
        final Application application = RuntimeEnvironment.getApplication();
        final ComponentName name = new ComponentName(application, type);
        // The same binder is registered for the plain intent and for each listed action, since a
        // bind is matched on its intent and each variant the app binds with needs its own entry.
        final IBinder binder = service.onBind(new Intent(application, type));
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(new Intent(application, type), name, binder);
        for (String action : bindActions) {
            shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(
                    new Intent(action, null, application, type), name, binder);
        }
        RUNNING.put(type, service);
        return service;
    }

    /** Stops the services that provide() created. */
    static void stopServices() {
        for (Service service : RUNNING.values()) {
            // Calls onDestroy directly; nothing else tears these instances down.
            service.onDestroy();
        }
        RUNNING.clear();
    }

    /** Runs every service started so far, and those they start in turn. */
    @SuppressWarnings("unchecked")
    static void runStartedServices() throws ClassNotFoundException {
        Intent intent;
        Intent last = null;
        // Loops until the started list is empty, so services started while an earlier intent is
        // handled run in the same call.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            final Class<?> service = Class.forName(intent.getComponent().getClassName());
            final Service running = RUNNING.get(service);
            // Robolectric lists a bind among the starts: the system would not start the service
            // for it. The app binds with a start's own intent or with one without an action.
            final boolean bind = intent == last || intent.getAction() == null;
            // Remembered so that the same intent object listed right after itself is taken as a
            // bind.
            last = intent;
            if (running != null) {
                if (!bind) {
                    running.onStartCommand(intent, 0, 1);
                }
            } else if (IntentService.class.isAssignableFrom(service)) {
                Robolectric.buildIntentService((Class<IntentService>) service, intent).create().handleIntent();
            }
            // Drains the main looper after each intent, so broadcasts and posted work settle
            // before the next one.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Runs the started services, then lets the main looper run for a tenth of a second. */
    static void settle() throws ClassNotFoundException {
        runStartedServices();
        // Services started during this idle are not run until the next settle().
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Lets the main looper run until the condition holds, for up to ten seconds. */
    static boolean await(final BooleanSupplier condition) throws InterruptedException {
        // 1000 rounds with a 10 ms real sleep, about ten seconds in all; the sleep lets worker
        // threads progress and the idle delivers what they post. Returns false if the condition
        // never holds.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(10);
        }
        return false;
    }
}

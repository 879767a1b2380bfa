/*
 * Plays the system's part in a Robolectric run of the app. start() brings up stubs.StubServer and
 * wires a freshly created FoundationService into the shadow application, so the app's binds and
 * starts reach that one instance. launch() then follows each activity's started intent in turn,
 * and runUntilLoaded() pumps the main looper until the server's request count stops changing.
 * reset() is the @After counterpart: it clears process-wide statics that would otherwise carry one
 * test's application into the next. Call start() before launching anything, and runUntilLoaded()
 * after any step that sends requests.
 */
package com.symetia.products.telstraone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.squareup.otto.Bus;
import com.symetia.products.telstraone.service.FoundationService;
import com.symetia.products.telstraone.util.BusProvider;

import java.lang.reflect.Field;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The host's part shared by the start command and the tests: the stand-in server, the looper, the activities. */
public final class Host {
    private Host() {
    }

    /**
     * Does the system's part before a run: starts the stand-in server, and creates FoundationService so that a
     * bindService call of the app's is answered with its binder, and a startService call with onStartCommand, as
     * Android does.
     */
    public static FoundationService start() {
        // The server starts before the service is created, so any request the service sends while
        // it is created or started has a server to answer it.
        stubs.StubServer.start();
        Application app = RuntimeEnvironment.getApplication();
        FoundationService service = Robolectric.buildService(FoundationService.class).create().get();
        // Registering the binder for this component means every later bindService from the app
        // connects to this same instance instead of creating another.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, FoundationService.class), service.onBind(null));
        // The shadow only records startService calls made before this point, for example during
        // the application's creation. Each one aimed at FoundationService is replayed here with
        // flags 0 and start id 1.
        for (Intent started : shadowOf(app).getAllStartedServices())
            if (FoundationService.class.getName().equals(started.getComponent().getClassName())) service.onStartCommand(started, 0, 1);
        return service;
    }

    /**
     * Forgets the bus subscribers of a test's application, for a test's @After: Robolectric makes a new application
     * for each test in one class loader, so the process-wide bus outlives it.
     */
    public static void reset() throws Exception {
        // The test's requests still in flight are not delivered to the next test's application.
        com.symetia.products.telstraone.util.ContentManager.getRequestQueue().cancelAll(new com.android.volley.RequestQueue.RequestFilter() {
            @Override
            public boolean apply(com.android.volley.Request<?> request) {
                return true;
            }
        });
        // Otto keeps its subscribers in these private maps, and clearing them drops every handler
        // and producer of the finished test. This relies on the field names of the Otto in use; if
        // a name differs, getDeclaredField throws NoSuchFieldException and the test fails in
        // teardown.
        Bus bus = BusProvider.getBus();
        for (String name : new String[] {"handlersByType", "producersByType"}) {
            Field field = Bus.class.getDeclaredField(name);
            field.setAccessible(true);
            ((Map<?, ?>) field.get(bus)).clear();
        }
        // The data usage widget registers on the bus once per process, through this static.
        Field widgetBus = com.symetia.products.telstraone.widgets.BaseArticleWidgetProvider.class.getDeclaredField("eventBus");
        widgetBus.setAccessible(true);
        // The field is static, so the receiver passed to set is null.
        widgetBus.set(null, null);
        // ContentManager skips a URL asked for in the last 30 s, across the tests' applications.
        Field asked = com.symetia.products.telstraone.util.ContentManager.class.getDeclaredField("requestTimestamps");
        asked.setAccessible(true);
        ((Map<?, ?>) asked.get(null)).clear();
        // The provider's database closes with the test; Robolectric creates the next provider only on first use, so
        // the next application would take this one.
        Field database = com.symetia.products.telstraone.provider.OperatorProvider.class.getDeclaredField("database");
        database.setAccessible(true);
        // Static like the fields above, so null is both the receiver and the new value.
        database.set(null, null);
    }

    /**
     * Starts the activity of the intent and each activity it starts in turn; returns the last one. An intent for
     * another app (no component, e.g. a browser's VIEW) is left as the next started activity.
     */
    public static Activity launch(Intent intent) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Activity activity = null;
        // The loop ends on null (nothing more was started) or on an intent without a component,
        // which only the system could resolve.
        while (intent != null && intent.getComponent() != null) {
            activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
            runUntilLoaded();
            // The intent is only peeked, and is taken off the queue below only when the loop
            // follows it. An intent for another app therefore stays queued for the caller's
            // getNextStartedActivity.
            intent = shadowOf(app).peekNextStartedActivity();
            if (intent != null && intent.getComponent() != null) shadowOf(app).getNextStartedActivity();
        }
        return activity;
    }

    /** Runs the main looper until the stand-in has had no request for two seconds (at most 30 s). */
    public static void runUntilLoaded() throws InterruptedException {
        // Both clocks start now. If requests keep arriving, say one a second, quietSince keeps
        // moving and only the 30 s cap ends the loop. If none arrive, the loop ends about 2 s
        // after the first check.
        long end = System.currentTimeMillis() + 30000, quietSince = System.currentTimeMillis();
        // -1 never equals a real count, so the first pass always records the current count and
        // restarts the quiet window from there.
        int requests = -1;
        while (System.currentTimeMillis() < end && System.currentTimeMillis() - quietSince < 2000) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
            if (stubs.StubServer.requestCount() != requests) {
                requests = stubs.StubServer.requestCount();
                quietSince = System.currentTimeMillis();
            }
        }
        // One more idle runs whatever was posted during the last sleep.
        shadowOf(Looper.getMainLooper()).idle();
    }
}

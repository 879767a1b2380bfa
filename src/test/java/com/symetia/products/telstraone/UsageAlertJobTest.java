/*
 * Checks the data-usage alert that the app posts as a notification when reported usage crosses a
 * level of the quota. Each test stores the onboarding flag, starts the host, then posts usage
 * events on the app's bus and reads the posted notifications through Robolectric's
 * notification-manager shadow. `usage` builds the usage record with the alert texts, and
 * `WidgetJobTest.post` delivers it on the main looper before any assertion runs.
 */
package com.symetia.products.telstraone;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.symetia.products.telstraone.db.data.DataUsage;
import com.symetia.products.telstraone.db.data.MdumData;
import com.symetia.products.telstraone.events.DataUsageEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

/** The usage alert FoundationService posts as usage crosses the quota's levels (issue 12, job 5). */
@RunWith(RobolectricTestRunner.class)
public class UsageAlertJobTest {
    private Application app;
    private NotificationManager manager;
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The flag is committed before `Host.start()`, so anything that reads it while the host
        // starts already sees onboarding as done.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("onboardingDone", true).commit();
        Host.start();
        manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        notifications = shadowOf(manager);
    }

    @After
    public void tearDown() throws Exception {
        Host.reset();
    }

    @Test
    public void alertAt85PercentOpensTheAccountUrl() throws Exception {
        usage(85);
        // The alert is read under notification id 1. If nothing was posted under that id, the
        // calls that follow fail on null.
        Notification alert = notifications.getNotification(1);
        assertEquals("You have used 85% of your data", shadowOf(alert).getBigText().toString());
        Intent tap = shadowOf(alert.contentIntent).getSavedIntent();
        // The activity the tap starts finishes at once; the browser start it leaves behind is the
        // next started activity.
        assertTrue(Host.launch(tap).isFinishing());
        Intent browser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://portal.operator.example/redirect?target=data-packs", browser.getDataString());
    }

    @Test
    public void alertShowsOncePerLevelUntilUsageFallsBelowHalf() throws Exception {
        // Each pair is a usage percent and the number of alerts it must post. 84 is under 85, so
        // none. 85 crosses a level, so one. 99 is still the same level, so none. 100 crosses the
        // next level, so one, and 120 stays above it, so none. 40 falls below half, which posts
        // nothing but lets the levels alert again, so 100 posts once more and 90 posts nothing.
        int[][] steps = {{84, 0}, {85, 1}, {99, 0}, {100, 1}, {120, 0}, {40, 0}, {100, 1}, {90, 0}};
        for (int[] step : steps) {
            // The notifications are cleared before each step, so `size()` counts only what that
            // step posted.
            manager.cancelAll();
            usage(step[0]);
            assertEquals("at " + step[0] + "%", step[1], notifications.size());
        }
    }

    /** The usage DataUsageMonitor posts on the bus, with the alert texts of the account's usage feed. */
    private static void usage(int percent) {
        MdumData data = new MdumData();
        data.usedPercent = percent;
        data.notif_title = "Data alert";
        data.notif_text = "You have used " + percent + "% of your data";
        data.notif_action_url = "http://portal.operator.example/redirect?target=data-packs";
        WidgetJobTest.post(new DataUsageEvent(new DataUsage(), data));
    }
}

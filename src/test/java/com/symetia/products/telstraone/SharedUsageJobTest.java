/*
 * Robolectric tests of usage shared between apps by broadcast on one action. A share is taken in
 * only when its number matches the stored account, whatever the widget feed holds. It rewrites the
 * stored MdumData and makes the app broadcast the usage on once, tagged with its own package. The
 * device's billable usage is counted from the usage snapshot's time, over counter restarts, less a
 * partner app's own usage. setUp marks onboarding done, starts Host and places the account widget,
 * waiting for loading after each step.
 */
package com.symetia.products.telstraone;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.preference.PreferenceManager;

import au.com.boost.products.boostgo.R;

import com.google.gson.Gson;
import com.symetia.products.telstraone.db.data.ContentFeed;
import com.symetia.products.telstraone.db.data.DataUsage;
import com.symetia.products.telstraone.db.data.MdumData;
import com.symetia.products.telstraone.util.ObjectStore;
import com.symetia.products.telstraone.util.datasharing.BillingCycle;
import com.symetia.products.telstraone.util.datasharing.DataShareResponse;
import com.symetia.products.telstraone.util.datasharing.DataUsageThreshold;
import com.symetia.products.telstraone.util.traffic.DataUsageMonitor;

import nl.qbusict.cupboard.CupboardFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Usage another app shares by broadcast, and the app's own sharing of it (issue 12, job 7). */
@RunWith(RobolectricTestRunner.class)
public class SharedUsageJobTest {
    /**
     * Both the shares the tests send and the app's own share use this action.
     */
    private static final String ACTION = "com.symetia.products.telstraone.WIDGET_USAGE_UPDATE_ACTION";
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Onboarding is marked done before Host.start runs.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("onboardingDone", true).commit();
        Host.start();
        Host.runUntilLoaded();
        // Placing the account widget loads the account, whose usage the app then shares once.
        shadowOf(AppWidgetManager.getInstance(app)).createWidget(MyAccount.class, R.layout.widget_myaccount);
        Host.runUntilLoaded();
    }

    @After
    public void tearDown() throws Exception {
        Host.reset();
    }

    @Test
    public void sharedUsageForTheStoredNumberUpdatesTheUsageAndIsSharedOnAgainOnce() throws Exception {
        // shares counts every broadcast on the action, including the tests' own, so +2 is the
        // test's broadcast plus the app's one share.
        int shared = shares();
        app.sendBroadcast(new Intent(ACTION).putExtra("EXTRA_POSTPAID_MOBILE_USAGE", share("0400000000", 90)));
        Host.runUntilLoaded();
        MdumData usage = stored();
        assertEquals(90, usage.usedPercent);
        assertEquals(4, usage.daysleft);
        assertEquals("3.0GB", usage.quota);
        // 3 GB is 3 × 1073741824 bytes, and 3221225 is that divided by 1000, truncated.
        assertEquals(3221225, usage.quotaBytes);
        // Likewise, 2.7 × 1073741824 = 2899102924.8 bytes, divided by 1000 and truncated.
        assertEquals(2899102, usage.usedBytes);
        // The app shares the new usage on once, and does not take its own broadcast back in.
        assertEquals(shared + 2, shares());
        // The last broadcast on record is the app's share, not the test's.
        Intent own = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals(app.getPackageName(), own.getStringExtra("EXTRA_SENDER_PACKAGE"));
        assertEquals(90, new Gson().fromJson(own.getStringExtra("EXTRA_POSTPAID_MOBILE_USAGE"), DataShareResponse.class).dataUsageThreshold.percentage);
    }

    @Test
    public void sharedUsageIsTakenOnlyForTheStoredNumberWhateverTheWidgetFeedHolds() throws Exception {
        int before = stored().usedPercent;
        // A share for any other number leaves the stored usage as it was.
        app.sendBroadcast(new Intent(ACTION).putExtra("EXTRA_POSTPAID_MOBILE_USAGE", share("0499999999", 90)));
        Host.runUntilLoaded();
        assertEquals(before, stored().usedPercent);

        // A widget feed with its header brick only.
        ContentFeed widgetFeed = (ContentFeed) ObjectStore.get("myaccountwidget");
        // Only the widget feed's first item, its header brick, is kept.
        widgetFeed.content.subList(1, widgetFeed.content.size()).clear();
        app.sendBroadcast(new Intent(ACTION).putExtra("EXTRA_POSTPAID_MOBILE_USAGE", share("0400000000", 95)));
        Host.runUntilLoaded();
        assertEquals(95, stored().usedPercent);
    }

    /** Each share rebases the device's usage on the usage snapshot's time, across a restart, less a partner app's usage since. */
    @Test
    public void sharedUsageCountsTheDataUsedSinceItsSnapshotLessThePartnerApps() throws Exception {
        // The stored timestamp is in seconds, while the DataUsage records are in milliseconds.
        long snapshot = stored().timestamp * 1000;
        usage("TOTAL", snapshot - 1000, 5000);
        usage("TOTAL", snapshot + 1000, 6000);
        usage("TOTAL", snapshot + 2000, 1000);   // the phone restarted, and its counters with it
        usage("TOTAL", snapshot + 3000, 1500);
        usage("com.symetia.products.telstraone.ref", snapshot + 1100, 200);
        usage("com.symetia.products.telstraone.ref", snapshot + 3100, 700);
        for (int share = 1; share <= 2; share++) {
            app.sendBroadcast(new Intent(ACTION).putExtra("EXTRA_POSTPAID_MOBILE_USAGE", share("0400000000", 90)));
            Host.runUntilLoaded();
            // Only records after the snapshot count. The first total, 6000, is the base (0); the
            // drop to 1000 after the restart adds all 1000; 1500 adds 500. The partner's records
            // go from 200 to 700, so 500 is taken off, leaving 1000 after either share.
            assertEquals("share " + share, (0 + 1000 + 500) - (700 - 200), DataUsageMonitor.getBillableDataUsed(app));
        }
    }

    /** A usage snapshot as the data usage monitor stores it. */
    private void usage(String application, long timestamp, long mobileBytes) {
        DataUsage usage = new DataUsage();
        usage.application = application;
        usage.timestamp = timestamp;
        usage.mobileUsageRx = mobileBytes;
        // Only the received mobile byte count is filled in, and the record is stored through
        // Cupboard at DataUsage.CONTENT_URI.
        CupboardFactory.cupboard().withContext(app).put(DataUsage.CONTENT_URI, usage);
    }

    private static MdumData stored() {
        // The first item of the "mdumdata" feed is the usage the app keeps.
        return (MdumData) ((ContentFeed) ObjectStore.get("mdumdata")).content.get(0);
    }

    private int shares() {
        int count = 0;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) if (ACTION.equals(intent.getAction())) count++;
        return count;
    }

    /** A DataShareResponse as another app of the carrier's broadcasts it. */
    private static String share(String msisdn, int percent) {
        DataShareResponse response = new DataShareResponse();
        response.msisdn = msisdn;
        // 3 GB quota, 2.7 GB used, 4 days remaining, and the given threshold percentage,
        // serialised with Gson.
        response.quotaAmount = 3;
        response.quotaUnits = "GB";
        response.usedAmount = 2.7;
        response.usedUnits = "GB";
        response.dataUsageThreshold = new DataUsageThreshold();
        response.dataUsageThreshold.percentage = percent;
        response.billingCycle = new BillingCycle();
        response.billingCycle.daysRemaining = 4;
        return new Gson().toJson(response);
    }
}

/*
 * Robolectric tests of how the app reacts to network state. Shadowed ConnectivityManager and
 * TelephonyManager set which networks are up, and a connectivity broadcast announces the change.
 * The tests then check the screen, Validity rows, Otto bus events and availability codes. Other
 * tests call Validity, ContentManager, ZipJsonRequest and NetworkAvailabilityChecker directly.
 */
package com.symetia.products.telstraone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import au.com.boost.products.boostgo.R;

import com.android.volley.Cache;
import com.android.volley.Request;
import com.symetia.products.telstraone.db.data.Validity;
import com.symetia.products.telstraone.events.NetworkStatusEventBase;
import com.symetia.products.telstraone.events.RequestNetworkNotifyUpdateEvent;
import com.symetia.products.telstraone.util.BusProvider;
import com.symetia.products.telstraone.util.ContentManager;
import com.symetia.products.telstraone.util.NetworkAvailabilityChecker;
import com.symetia.products.telstraone.util.NetworkAvailabilityReceiver;
import com.symetia.products.telstraone.util.NetworkStatusListener;
import com.symetia.products.telstraone.util.ZipJsonRequest;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import nl.qbusict.cupboard.CupboardFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Issue 8, job 3: connectivity changes, the offline state, and stale content fetched again. */
@RunWith(RobolectricTestRunner.class)
public class ConnectivityJobTest {
    private SymetiaApp app;

    @Before
    public void setUp() throws Exception {
        Host.start();
        app = (SymetiaApp) RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() throws Exception {
        Host.reset();
    }

    /** Sets the device's networks: the active one (a ConnectivityManager type, or -1 for none), mobile data up or not. */
    static void network(int active, boolean mobileUp) {
        // All three slots are set on every call, so one call fully replaces the previous state.
        // Wi-Fi is up only when it is the active network, while mobile is up or down
        // independently.
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = info(ConnectivityManager.TYPE_WIFI, active == ConnectivityManager.TYPE_WIFI);
        NetworkInfo mobile = info(ConnectivityManager.TYPE_MOBILE, mobileUp);
        shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile);
        // Any active value other than the Wi-Fi or mobile type, such as -1, leaves no active
        // network.
        shadowOf(manager).setActiveNetworkInfo(active == ConnectivityManager.TYPE_WIFI ? wifi : active == ConnectivityManager.TYPE_MOBILE ? mobile : null);
    }

    private static NetworkInfo info(int type, boolean up) {
        // Both the detailed and the plain state follow the up flag. The subtype is 0, and the
        // network is always marked available, even when disconnected.
        return ShadowNetworkInfo.newInstance(up ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED, type, 0, true,
                up ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
    }

    private void connectivityChanges(int active, boolean mobileUp) throws Exception {
        network(active, mobileUp);
        // The broadcast is what makes the app's receivers see the new state; network alone changes
        // only what the managers report.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Host.runUntilLoaded();
    }

    @Test
    public void offlineStateThenStaleAccountFetchedAgainOnReturn() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("onboardingDone", true).commit();
        BaseFragmentActivity main = (BaseFragmentActivity) Host.launch(new Intent(app, Client.class));
        TextView status = (TextView) main.findViewById(R.id.text_view_account_status_title);
        assertEquals("Your prepaid service", status.getText().toString());

        BusProvider.getBus().post(new RequestNetworkNotifyUpdateEvent("myaccount", null, false, false));   // the account goes stale
        // With no active network and mobile down, the status line switches to "No connection"
        // while the account stays stale.
        connectivityChanges(-1, false);
        assertEquals("No connection", status.getText().toString());
        Validity stale = validity("myaccount");
        assertEquals(Validity.VALIDITY.STALE, stale.getContentValidity(false));
        // 900000 ms is 15 minutes.
        assertEquals(900000, stale.freshPeriod);

        connectivityChanges(ConnectivityManager.TYPE_MOBILE, true);
        assertEquals("Your prepaid service", status.getText().toString());
        // FRESH again after mobile returns means the stale account was fetched anew on reconnect.
        assertEquals(Validity.VALIDITY.FRESH, validity("myaccount").getContentValidity(false));
    }

    /** The prepaid balance the main screen asked for on Wi-Fi waits for the mobile network, not for Wi-Fi coming back. */
    @Test
    public void prepaidBalanceAskedOnWifiWaitsForTheMobileNetwork() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("onboardingDone", true).commit();
        // Wi-Fi is active before the screen opens, so its balance request is made while on Wi-Fi.
        connectivityChanges(ConnectivityManager.TYPE_WIFI, false);
        ActivityController<BaseFragmentActivity> main = Robolectric.buildActivity(BaseFragmentActivity.class).setup();
        Host.runUntilLoaded();
        main.pause().stop().destroy();   // the user leaves the app
        final List<String> asked = new ArrayList<>();
        // Registered only after the activity is gone, so it records just the requests that the
        // later connectivity changes cause. An Otto subscriber method must be public.
        BusProvider.getBus().register(new Object() {
            @com.squareup.otto.Subscribe
            public void on(RequestNetworkNotifyUpdateEvent event) {
                asked.add(event.contentType);
            }
        });
        connectivityChanges(ConnectivityManager.TYPE_WIFI, false);
        // The list serves as the failure message, showing which content types were asked for
        // instead.
        assertFalse(asked.toString(), asked.contains("myaccount"));
        connectivityChanges(ConnectivityManager.TYPE_MOBILE, true);
        assertTrue(asked.toString(), asked.contains("myaccount"));
    }

    private Validity validity(String contentPath) {
        return CupboardFactory.cupboard().withContext(app).query(Validity.CONTENT_URI, Validity.class).withSelection("contentPath = ?", contentPath).get();
    }

    @Test
    public void availabilityCodesFollowTheLastMatchingRule() {
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // Each case sets all networks and the roaming flag afresh. For example, Wi-Fi active with
        // mobile also up gives 2000, not Wi-Fi's 1000, and roaming on mobile gives 3000.
        int[][] cases = {
                // active network, mobile up, roaming, expected code
                {ConnectivityManager.TYPE_WIFI, 0, 0, 1000},
                {ConnectivityManager.TYPE_WIFI, 1, 0, 2000},   // a connected mobile network overwrites Wi-Fi's code
                {ConnectivityManager.TYPE_MOBILE, 1, 0, 2000},
                {ConnectivityManager.TYPE_MOBILE, 1, 1, 3000},
                {-1, 0, 0, 10},
        };
        for (int[] c : cases) {
            network(c[0], c[1] == 1);
            shadowOf(telephony).setIsNetworkRoaming(c[2] == 1);
            // buildAvailabilityEvent is called directly, so no broadcast or Host run is needed.
            assertEquals(c[3], NetworkAvailabilityReceiver.buildAvailabilityEvent(app).getAvailability().getAvailability());
        }
    }

    @Test
    public void validityIsFreshThenStaleThenExpired() {
        Validity validity = new Validity();
        validity.freshPeriod = 60000;
        validity.automaticPeriod = 30000;
        validity.validPeriod = 300000;
        // One value of now is used for all three ages, so the ages in milliseconds are exact.
        long now = System.currentTimeMillis();

        // 45000 ms is past automaticPeriod (30000) but within freshPeriod (60000); the two results
        // differ only in the boolean passed.
        validity.calculate(new Date(now - 45000));
        assertEquals(Validity.VALIDITY.FRESH, validity.getContentValidity(false));
        assertEquals(Validity.VALIDITY.STALE, validity.getContentValidity(true));
        // 120000 ms is past freshPeriod but within validPeriod (300000).
        validity.calculate(new Date(now - 120000));
        assertEquals(Validity.VALIDITY.STALE, validity.getContentValidity(false));
        // 400000 ms is past validPeriod.
        validity.calculate(new Date(now - 400000));
        assertEquals(Validity.VALIDITY.EXPIRED, validity.getContentValidity(false));
    }

    @Test
    public void aFailedFetchReportsItsError() throws Exception {
        final List<Integer> statuses = new ArrayList<>();
        BusProvider.getBus().register(new Object() {
            @com.squareup.otto.Subscribe
            public void on(NetworkStatusEventBase event) {
                // Only statuses for this one content type are kept, so events for feeds loading at
                // the same time are ignored.
                if ("nosuchfeed".equals(event.contentType)) statuses.add(event.getStatus().getStatus());
            }
        });
        Host.runUntilLoaded();
        ZipJsonRequest.clearHeaders();   // the next request builds the shared headers, here one made without a Context
        // The request has only a method and a URL. The check is that the shared headers include
        // GACCOUNT even when built this way.
        assertTrue(new ZipJsonRequest(Request.Method.GET, "http://content.example/", null, null, null).getHeaders().containsKey("GACCOUNT"));

        ContentManager.getInstance().checkForUpdate("nosuchfeed", "http://content.example/foundation/boost/v3/android/nosuchfeed", app, false);
        Host.runUntilLoaded();
        // Uses contains rather than equals, since the feed may report more than one status along
        // the way.
        assertTrue(statuses.toString(), statuses.contains(9100));
    }

    @Test
    public void aSurveyFeedWithNoSurveyIsReportedAsFetched() throws Exception {
        Host.runUntilLoaded();
        // The server has no survey to give: its feed, already in the response cache, has an empty content array.
        String url = "http://content.example/foundation/boost/v3/android/surveys/none";
        Cache.Entry answer = new Cache.Entry();
        answer.data = "{\"contentType\":\"surveys\",\"freshPeriod\":60000,\"validPeriod\":300000,\"content\":[]}".getBytes("UTF-8");
        // Volley treats an entry as expired when ttl has passed and as needing refresh when
        // softTtl has passed. MAX_VALUE therefore makes the cached answer used without a network
        // request.
        answer.ttl = answer.softTtl = Long.MAX_VALUE;
        ContentManager.getRequestQueue().getCache().put(url, answer);
        final List<Integer> statuses = new ArrayList<>();
        // The listener receives this call's statuses directly, so no bus subscriber is needed.
        ContentManager.getInstance().notifyUpdate("surveys", url, true, true, app, new NetworkStatusListener() {
            @Override
            public void onNetworkStatus(NetworkStatusEventBase event) {
                statuses.add(event.getStatus().getStatus());
            }
        });
        Host.runUntilLoaded();
        assertTrue(statuses.toString(), statuses.contains(8200));
    }

    @Test
    public void aPingThatIsNeverAnsweredEndsAsNoConnection() throws Exception {
        network(ConnectivityManager.TYPE_WIFI, false);
        // A lambda cannot assign a local variable, so the array returned by isNetworkAvailable
        // goes into this one-slot holder. It stays null if the check has not returned.
        final boolean[][] result = new boolean[1][];
        // Port 0 lets the system pick a free port, with a backlog of 1, bound to loopback only.
        // Try-with-resources closes the socket before the finally block runs.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            System.setProperty("http.proxyPort", String.valueOf(silent.getLocalPort()));   // accepts, never answers
            Thread check = new Thread(() -> result[0] = NetworkAvailabilityChecker.isNetworkAvailable(app));
            // A daemon thread cannot keep the test JVM alive if the check hangs.
            check.setDaemon(true);
            check.start();
            // Waits at most 10 s. If the check is still running by then, result[0] is null and
            // assertNotNull fails.
            check.join(10000);
        } finally {
            // Runs whether or not the check returned, so the stub server is started again for
            // later tests.
            stubs.StubServer.start();
        }
        assertNotNull(result[0]);
        // An answer that never comes must count as unavailable rather than leave the check
        // hanging.
        assertFalse(result[0][0]);
    }
}

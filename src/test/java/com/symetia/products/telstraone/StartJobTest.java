/*
 * Drives the start from the launcher intent or a direct activity build, then checks which screen
 * and panel end up in lower_container. Each test calls Host.start itself, because some must first
 * take the network down through ConnectivityJobTest.network. Others set the onboardingDone
 * preference to pick the returning-user path, and some use online() to let the config arrive late.
 * Host.runUntilLoaded drains the queued work between steps, and tearDown calls Host.reset after
 * every test.
 */
package com.symetia.products.telstraone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.ExpandableListView;
import android.widget.TextView;

import au.com.boost.products.boostgo.R;

import com.symetia.products.telstraone.db.data.ApplicationSections;
import com.symetia.products.telstraone.db.data.ConfigData;
import com.symetia.products.telstraone.db.data.ContentFeed;
import com.symetia.products.telstraone.events.RequestNetworkNotifyUpdateEvent;
import com.symetia.products.telstraone.service.FoundationServiceConnection;
import com.symetia.products.telstraone.service.ServiceStateListener;
import com.symetia.products.telstraone.util.BusProvider;
import com.symetia.products.telstraone.util.ObjectStore;
import com.symetia.products.telstraone.util.ServiceUrls;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Issue 8, job 1: the start, from the launcher icon to the first screen. */
@RunWith(RobolectricTestRunner.class)
public class StartJobTest {
    /**
     * Cast once per test. The manifest's application must be a SymetiaApp, or every test fails
     * here with ClassCastException.
     */
    private SymetiaApp app;

    @Before
    public void setUp() throws Exception {
        app = (SymetiaApp) RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() throws Exception {
        // @After runs even when a test fails, so Host.reset is reached after every test.
        Host.reset();
    }

    /** A listener that records each service state the app reports. */
    static final class States implements ServiceStateListener {
        /**
         * Lifecycle changes are stored as "state/bind" and bind-only changes as the bind state
         * alone, so a test can tell from the slash which callback fired.
         */
        final List<String> seen = new ArrayList<>();

        @Override
        public void onLifecycleChanged(SymetiaApp.ServiceState state, SymetiaApp.ServiceBindState bindState) {
            seen.add(state + "/" + bindState);
        }

        @Override
        public void onBindStateChanged(SymetiaApp.ServiceBindState bindState) {
            seen.add(String.valueOf(bindState));
        }
    }

    @Test
    public void firstRunSetsUpTheAppAndOpensOnboarding() throws Exception {
        Host.start();
        Activity first = Host.launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));

        assertTrue(first instanceof OnboardingFragmentActivity);
        assertNotNull(app.appUser.deviceUuid);
        List<String> sections = new ArrayList<>();
        // Config lookup: ObjectStore's "config" entry must be a ContentFeed whose first content
        // item is a ConfigData. If the start has not stored it, this line fails with a null or a
        // ClassCastException before any assertion.
        for (ApplicationSections s : ((ConfigData) ((ContentFeed) ObjectStore.get("config")).content.get(0)).applicationSections)
            sections.add(s.contentType);
        // The message carries the whole section list, so a failure shows what was loaded.
        assertTrue(sections.toString(), sections.contains("myaccount"));
        States states = new States();
        app.addListener(states);
        // The listener was added after the start, so this single entry shows that addListener
        // reports the current state once through onLifecycleChanged.
        assertEquals("[STARTED/BOUND]", states.seen.toString());
        // A fresh connection wrapping the same listener. Its disconnect with a null component must
        // arrive as a bind-only "UNBOUND", which is the second entry.
        new FoundationServiceConnection(states).onServiceDisconnected(null);
        assertEquals("UNBOUND", states.seen.get(1));
    }

    @Test
    public void openPanelIntentKeepsItsPanelThroughClient() throws Exception {
        Host.start();
        // commit writes synchronously, so the flag is stored before Client reads it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("onboardingDone", true).commit();
        // An explicit class plus the OPEN_PANEL action and a panelID extra; the assertion below
        // requires Client to carry the panel on to BaseFragmentActivity.
        Intent open = new Intent("com.symetia.products.telstraone.OPEN_PANEL").setClass(app, Client.class).putExtra("panelID", "aboutPanel");

        FragmentActivity main = (FragmentActivity) Host.launch(open);

        assertTrue(main instanceof BaseFragmentActivity);
        // The panel is identified by the contentType argument of the fragment in lower_container.
        assertEquals("aboutPanel", main.getSupportFragmentManager().findFragmentById(R.id.lower_container).getArguments().getString("contentType"));
    }

    @Test
    public void returningUserGetsTheAccountPanelOnceConfigArrives() throws Exception {
        Host.start();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("onboardingDone", true).commit();
        FragmentActivity main = Robolectric.buildActivity(BaseFragmentActivity.class).setup().get();   // before the setup is done
        // The config is delivered only now, after the activity already exists, so the panel switch
        // must come from the activity reacting to late data.
        Host.runUntilLoaded();

        assertEquals("myaccount", main.getSupportFragmentManager().findFragmentById(R.id.lower_container).getArguments().getString("contentType"));
        // Checks that the account panel's view was filled in, not only that the fragment was
        // chosen.
        assertEquals("Your prepaid service", ((TextView) main.findViewById(R.id.text_view_account_status_title)).getText().toString());
    }

    @Test
    public void drawerHasTheSeededSectionsBeforeConfigArrives() throws Exception {
        ConnectivityJobTest.network(-1, false);   // offline before the setup runs (Host.start runs the looper), so the config is not fetched
        Host.start();
        FragmentActivity main = (FragmentActivity) Host.launch(new Intent(app, BaseFragmentActivity.class));
        ExpandableListView drawer = (ExpandableListView) main.findViewById(R.id.drawer_list);

        // Group 0 comes from the seeded sections, because no config was fetched while offline.
        assertEquals("My Device", ((BaseFragmentActivity.SectionItem) drawer.getExpandableListAdapter().getGroup(0)).label);
        // Kept so that an identity comparison after the click proves a replacement and not just a
        // non-empty container.
        Fragment shown = main.getSupportFragmentManager().findFragmentById(R.id.lower_container);
        // A click at position 1 with id 1 on the drawer list; the view argument may be null here.
        drawer.performItemClick(null, 1, 1);
        Host.runUntilLoaded();
        Fragment opened = main.getSupportFragmentManager().findFragmentById(R.id.lower_container);
        assertTrue(shown != null && opened != null && opened != shown);
    }

    @Test
    public void openPanelIntentOnAColdStartOpensItsPanelOnceConfigArrives() throws Exception {
        ConnectivityJobTest.network(-1, false);   // offline at the start: the seeded sections are shown
        Host.start();
        Intent open = new Intent("com.symetia.products.telstraone.OPEN_PANEL").setClass(app, BaseFragmentActivity.class).putExtra("panelID", "aboutPanel");
        // Built directly with the intent rather than through Client, so the intent's panel has to
        // survive until online() delivers the config.
        FragmentActivity main = Robolectric.buildActivity(BaseFragmentActivity.class, open).setup().get();
        Host.runUntilLoaded();
        online();

        assertEquals("aboutPanel", main.getSupportFragmentManager().findFragmentById(R.id.lower_container).getArguments().getString("contentType"));
    }

    @Test
    public void configArrivingWhileTheUserIsAwayOpensTheAccountPanelOnReturn() throws Exception {
        ConnectivityJobTest.network(-1, false);   // offline at the start: the seeded sections are shown
        Host.start();
        ActivityController<BaseFragmentActivity> main = Robolectric.buildActivity(BaseFragmentActivity.class).setup();
        Host.runUntilLoaded();
        // After saveInstanceState, a plain fragment commit would throw IllegalStateException. The
        // config therefore arrives while the activity is stopped, and the test passes only if the
        // account panel still shows after the return.
        main.pause().saveInstanceState(new Bundle()).stop();   // the user leaves

        online();
        // Full return path; postResume is included so that work the activity defers to it also
        // runs.
        main.start().resume().postResume();
        Host.runUntilLoaded();

        assertEquals("myaccount", main.get().getSupportFragmentManager().findFragmentById(R.id.lower_container).getArguments().getString("contentType"));
    }

    /** The network comes back and the start's request for the config goes out again. */
    private void online() throws Exception {
        // Wi-Fi connected, set before the broadcast so that receivers reading the connectivity
        // state see it.
        ConnectivityJobTest.network(ConnectivityManager.TYPE_WIFI, false);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Host.runUntilLoaded();
        // Re-posts the config request on the bus and drains again, so the fetch runs with the
        // network up.
        BusProvider.getBus().post(new RequestNetworkNotifyUpdateEvent("config", ServiceUrls.getConfigUrl(), true, true));
        Host.runUntilLoaded();
    }

    @Test
    public void onboardingGate() throws Exception {
        Host.start();
        Robolectric.buildActivity(Client.class).setup();
        // getNextStartedActivity removes the intent it returns, so the second check below sees
        // only the second Client's start.
        assertEquals(OnboardingFragmentActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("onboardingDone", true).commit();
        Robolectric.buildActivity(Client.class).setup();
        assertEquals(BaseFragmentActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}

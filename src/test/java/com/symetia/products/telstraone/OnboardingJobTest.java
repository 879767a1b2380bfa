/*
 * Robolectric tests of onboarding. Opening the Client entry with an open-panel intent shows
 * OnboardingFragmentActivity's three pages, and the skip and next buttons change their labels from
 * page to page. The last step finishes onboarding, records onboardingDone in the default
 * preferences and starts the main activity with the panel that was asked for. Other tests cover a
 * launch button with neither a link nor a store, and an activity stopped before startup loading
 * ends. Each test runs between Host.start and Host.reset.
 */
package com.symetia.products.telstraone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.widget.Button;

import au.com.boost.products.boostgo.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Issue 8, job 2: onboarding, from the config_onboarding pages to the main screen. */
@RunWith(RobolectricTestRunner.class)
public class OnboardingJobTest {
    @Before
    public void setUp() throws Exception {
        Host.start();
    }

    @After
    public void tearDown() throws Exception {
        Host.reset();
    }

    @Test
    public void pagesStepThroughToTheMainScreenKeepingTheLaunchPanel() throws Exception {
        SymetiaApp app = (SymetiaApp) RuntimeEnvironment.getApplication();
        // The panelID has to survive onboarding; the last assert finds it as the contentType of
        // the fragment in lower_container.
        Intent open = new Intent("com.symetia.products.telstraone.OPEN_PANEL").setClass(app, Client.class).putExtra("panelID", "aboutPanel");
        Activity onboarding = Host.launch(open);
        assertTrue(onboarding instanceof OnboardingFragmentActivity);
        ViewPager pager = (ViewPager) onboarding.findViewById(R.id.onboardingViewPager);
        Button skip = (Button) onboarding.findViewById(R.id.skipButton);
        Button next = (Button) onboarding.findViewById(R.id.nextButton);
        assertEquals(3, pager.getAdapter().getCount());

        // From page 0, next moves to page 1, where the skip button now reads "Done".
        next.performClick();
        assertEquals(1, pager.getCurrentItem());
        assertEquals("Done", skip.getText().toString());
        next.performClick();
        assertEquals(2, pager.getCurrentItem());
        assertEquals("Get the app", skip.getText().toString());
        assertEquals("Later", next.getText().toString());
        // On the last page, next reads "Later", and clicking it ends onboarding.
        next.performClick();

        assertTrue(onboarding.isFinishing());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("onboardingDone", false));
        // The main activity is built from the intent onboarding started.
        FragmentActivity main = (FragmentActivity) Host.launch(shadowOf(app).getNextStartedActivity());
        assertTrue(main instanceof BaseFragmentActivity);
        assertEquals("aboutPanel", main.getSupportFragmentManager().findFragmentById(R.id.lower_container).getArguments().getString("contentType"));
    }

    /** A page's app that is not installed and has no link, on a device with no store: its button tells the user and stays. */
    @Test
    public void launchButtonWithNoStoreStaysOnThePage() throws Exception {
        SymetiaApp app = (SymetiaApp) RuntimeEnvironment.getApplication();
        Activity onboarding = Host.launch(new Intent(app, Client.class));
        // The pages are read from ObjectStore after launch. Clearing page 2's action_url leaves
        // that page's app with no link.
        com.symetia.products.telstraone.db.data.ContentFeed pages = (com.symetia.products.telstraone.db.data.ContentFeed) com.symetia.products.telstraone.util.ObjectStore.get("config_onboarding");
        ((com.symetia.products.telstraone.db.data.OnboardingData) pages.content.get(2)).action_url = null;
        Button next = (Button) onboarding.findViewById(R.id.nextButton);
        // Two clicks of next reach the last page, whose skip button reads "Get the app".
        next.performClick();
        next.performClick();
        // With checkActivities on, starting the store intent fails because no activity resolves
        // it.
        shadowOf(app).checkActivities(true);

        ((Button) onboarding.findViewById(R.id.skipButton)).performClick();    // "Get the app"
        assertEquals("Store required to view", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        // After the toast, the onboarding activity has still not begun to finish.
        assertEquals(false, onboarding.isFinishing());
    }

    /** The user leaves while the app is still starting: the pages are there on return. */
    @Test
    public void leavingDuringStartupKeepsTheFirstPageForTheReturn() throws Exception {
        // The activity is created, started and post-created before Host.runUntilLoaded, that is,
        // while startup loading is still under way.
        org.robolectric.android.controller.ActivityController<OnboardingFragmentActivity> onboarding =
                org.robolectric.Robolectric.buildActivity(OnboardingFragmentActivity.class).create().start().postCreate(null);   // before the setup is done
        // Its state is saved and it is stopped, and only then is loading let finish.
        onboarding.saveInstanceState(new android.os.Bundle()).stop();
        Host.runUntilLoaded();

        // After restarting and resuming, the pager still holds all three pages.
        onboarding.restart().resume();
        ViewPager pager = (ViewPager) onboarding.get().findViewById(R.id.onboardingViewPager);
        assertEquals(3, pager.getAdapter().getCount());
    }
}

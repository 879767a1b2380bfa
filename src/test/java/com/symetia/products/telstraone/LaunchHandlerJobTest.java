/*
 * Exercises the invisible handler activities that widgets, notifications and shortcuts start,
 * LaunchIntentHandler and LaunchShortcutHandler. Each test builds a handler through start(),
 * checks that it is already finishing, and then checks what it left behind: the next started
 * activity, a preference flag, or an ObjectStore entry. setUp marks onboarding as done, starts the
 * host and waits out its first requests, so every test begins with the app's feeds stored and a
 * steady request count. tearDown clears the process-wide state through Host.reset().
 */
package com.symetia.products.telstraone;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.symetia.products.telstraone.db.data.ContentFeed;
import com.symetia.products.telstraone.util.LaunchIntentHandler;
import com.symetia.products.telstraone.util.LaunchShortcutHandler;
import com.symetia.products.telstraone.util.ObjectStore;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The invisible launch handlers the widgets, notifications and shortcuts start (issue 12, job 6). */
@RunWith(RobolectricTestRunner.class)
public class LaunchHandlerJobTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Written before Host.start so that the app it starts already sees onboarding as done;
        // commit makes the write synchronous.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("onboardingDone", true).commit();
        Host.start();
        // Waits for the startup requests, so a later change in StubServer.requestCount() can only
        // come from the handler under test.
        Host.runUntilLoaded();
    }

    @After
    public void tearDown() throws Exception {
        Host.reset();
    }

    @Test
    public void launchUrlOpensTheBrowserAndOpenPanelOpensTheAppOnThePanel() throws Exception {
        // The URL action must hand the article to the browser as a VIEW intent with the same URL
        // as data, and finish.
        Activity handler = start(new Intent(LaunchIntentHandler.launchUrlAction)
                .putExtra(LaunchIntentHandler.articleUrlExtra, "http://feeds.news.example/story/1"));
        Intent browser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://feeds.news.example/story/1", browser.getDataString());
        assertTrue(handler.isFinishing());

        Bundle detail = new Bundle();
        detail.putString("contentType", "weatherdata");
        // The panel action must be passed on to Client unchanged: its action, its panelID, and the
        // nested bundle under weatherdetail_bundle.
        handler = start(new Intent("com.symetia.products.telstraone.OPEN_PANEL").putExtra("panelID", "weatherdata")
                .putExtra("weatherDetail", true).putExtra("weatherdetail_bundle", detail));
        assertTrue(handler.isFinishing());
        Intent panel = shadowOf(app).getNextStartedActivity();
        assertEquals(Client.class.getName(), panel.getComponent().getClassName());
        assertEquals("com.symetia.products.telstraone.OPEN_PANEL", panel.getAction());
        assertEquals("weatherdata", panel.getStringExtra("panelID"));
        assertEquals("weatherdata", panel.getBundleExtra("weatherdetail_bundle").getString("contentType"));
    }

    @Test
    public void hideActionsStoreTheirFlagAndFinish() throws Exception {
        SharedPreferences prefs = app.getSharedPreferences("Symetia", 0);
        // Each pair is an action and the boolean it sets in the "Symetia" preferences. Each flag
        // is asserted false first, so the test proves the handler wrote it rather than an earlier
        // test.
        String[][] actions = {{"ActionHideWarning", "PropertyIsWarningHidden"}, {"ActionHideAlert", "PropertyIsAlertHidden"},
                {"ActionHideAlertAlert", "PropertyIsAlertAlertHidden"}};
        for (String[] action : actions) {
            assertFalse(prefs.getBoolean(action[1], false));
            assertTrue(start(new Intent(action[0])).isFinishing());
            assertTrue(prefs.getBoolean(action[1], false));
        }
    }

    @Test
    public void prepaidUpdateFetchesTheAccountAndFinishes() throws Exception {
        // A process without the account feed.
        ObjectStore.delete("myaccount");
        int requests = stubs.StubServer.requestCount();
        assertTrue(start(new Intent("prepaidUpdateIntent")).isFinishing());
        Host.runUntilLoaded();
        // A higher request count shows the handler sent a request, and the stored entry shows that
        // its answer was kept.
        assertTrue(stubs.StubServer.requestCount() > requests);
        assertNotNull(ObjectStore.get("myaccount"));
    }

    @Test
    public void newsSportRefreshFetchesTheWidgetCategoryAndFinishesEvenWithoutOne() throws Exception {
        AppWidgetManager widgets = AppWidgetManager.getInstance(app);
        // Widget 7 is bound as a sport widget whose stored category is sports_cricket, so
        // refreshing it fetches that category and stores it under the same key.
        shadowOf(widgets).bindAppWidgetId(7, new ComponentName(app, SportThumbLarge.class));
        shadowOf(widgets).bindAppWidgetId(8, new ComponentName(app, NewsThumbLarge.class));
        app.getSharedPreferences("Symetia", 0).edit().putString("WIDGET_TYPE7", "WIDGET_SPORT").putString("WIDGET_SPORT_CATEGORY_7", "sports_cricket").commit();
        assertTrue(start(new Intent("NewsSportProvider.REFRESH").putExtra("WIDGET_ID", 7).putExtra("WIDGET_TYPE", "WIDGET_SPORT")).isFinishing());
        Host.runUntilLoaded();
        assertNotNull(ObjectStore.get("sports_cricket"));

        // The remaining starts only need the handler to finish without throwing: a refresh with no
        // widget id, a news widget after its category list is deleted, and widget 9 against a
        // sports category list with no entries at all.
        assertTrue(start(new Intent("NewsSportProvider.REFRESH").putExtra("WIDGET_TYPE", "WIDGET_SPORT")).isFinishing());
        ObjectStore.delete("config_newscategories");
        assertTrue(start(new Intent("NewsSportProvider.REFRESH").putExtra("WIDGET_ID", 8).putExtra("WIDGET_TYPE", "WIDGET_NEWS")).isFinishing());
        // A category list with no top-level entry and none for the widget.
        ContentFeed categories = new ContentFeed();
        // An empty list, as opposed to a null one, exercises the lookup that finds no entry.
        categories.content = new ArrayList<>();
        ObjectStore.put("config_sportscategories", categories);
        assertTrue(start(new Intent("NewsSportProvider.REFRESH").putExtra("WIDGET_ID", 9).putExtra("WIDGET_TYPE", "WIDGET_SPORT")).isFinishing());
    }

    @Test
    public void shortcutLaunchesItsAppOrElseItsStorePageOrItsUrl() throws Exception {
        // shortcuts.json: datausage launches the settings app, help opens a web page.
        assertTrue(start(shortcut("boostgo://shortcut/datausage")).isFinishing());
        // By default the shadow package manager resolves no settings app, so the datausage
        // shortcut falls back to the settings package's store page.
        assertEquals("market://details?id=com.android.settings", shadowOf(app).getNextStartedActivity().getDataString());
        // A device with no store app either.
        shadowOf(app).checkActivities(true);
        assertTrue(start(shortcut("boostgo://shortcut/datausage")).isFinishing());
        shadowOf(app).checkActivities(false);

        ComponentName settings = new ComponentName("com.android.settings", "com.android.settings.Settings");
        // Registering the settings activity with a MAIN/LAUNCHER filter gives the package a launch
        // intent, so the same shortcut now starts it directly.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(settings);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(settings, launcher);
        start(shortcut("boostgo://shortcut/datausage"));
        assertEquals(settings, shadowOf(app).getNextStartedActivity().getComponent());

        // The help shortcut has a web page, so it opens that URL in the browser.
        start(shortcut("boostgo://shortcut/help"));
        Intent browser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://www.example.com/help", browser.getDataString());
    }

    private Intent shortcut(String data) {
        // The explicit class keeps start() from aiming this intent at LaunchIntentHandler.
        return new Intent(Intent.ACTION_VIEW, Uri.parse(data)).setClass(app, LaunchShortcutHandler.class);
    }

    /** Starts a launch handler as the system does for a tapped widget, notification or shortcut. */
    private Activity start(Intent intent) throws Exception {
        // An intent built from an action alone goes to LaunchIntentHandler; shortcut intents
        // already carry their class.
        if (intent.getComponent() == null) intent.setClass(app, LaunchIntentHandler.class);
        // setup() drives create, start and resume, so a handler that finishes during any of them
        // shows isFinishing().
        return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
    }
}

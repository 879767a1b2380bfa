/*
 * Robolectric tests that drive the about panel from the main screen. Each test opens the About
 * section, finds bricks by title and clicks their section headers. It then checks visible text,
 * stored AlertSettings rows, preferences, broadcasts and text contrast. Helpers come from
 * WeatherJobTest, and every click that loads or saves is followed by Host.runUntilLoaded before
 * its result is checked.
 */
package com.symetia.products.telstraone;

import static com.symetia.products.telstraone.WeatherJobTest.brick;
import static com.symetia.products.telstraone.WeatherJobTest.mainScreen;
import static com.symetia.products.telstraone.WeatherJobTest.openSection;
import static com.symetia.products.telstraone.WeatherJobTest.shown;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.graphics.ColorUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.TextView;

import au.com.boost.products.boostgo.R;

import com.symetia.products.telstraone.db.data.AlertSettings;
import com.symetia.products.telstraone.util.ThemeManager;

import java.util.HashMap;
import java.util.Map;

import nl.qbusict.cupboard.CupboardFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Issue 10: the about panel, its settings and the theme switch, as a user reaches them from the drawer. */
@RunWith(RobolectricTestRunner.class)
public class AboutJobTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // Written with commit before Host.start, so the flag is already stored when the app
        // starts.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("onboardingDone", true).commit();
        Host.start();
        Host.runUntilLoaded();
    }

    @After
    public void tearDown() throws Exception {
        Host.reset();
    }

    /** The version, the about texts and the rows that open and close. */
    @Test
    public void aboutPanelShowsVersionAndTexts() throws Exception {
        FragmentActivity activity = mainScreen();
        openSection(activity, "About");
        // The expected text lists the four section headings in order, each bounded by "|". The
        // substring check therefore also fixes their order and ensures nothing sits between them.
        assertTrue(shown(activity.findViewById(R.id.brickView)).contains("|Version Information|Theme|Terms of use|Privacy|"));

        View version = brick(activity, "Version Information");
        // Both the version and terms sections are opened before either is read, so the test also
        // shows that opening one leaves the other open.
        version.findViewById(R.id.sectionHeader).performClick();
        View terms = brick(activity, "Terms of use");
        terms.findViewById(R.id.sectionHeader).performClick();
        assertTrue(shown(version).contains("|News, sport, weather and your account in one app.|Version: 5.1.7|"));
        assertTrue(shown(terms).contains("|Content is supplied for personal use. Tap to read the full terms.|"));
        // A second click on the same header closes the section, and its detail must end up GONE,
        // not merely invisible.
        terms.findViewById(R.id.sectionHeader).performClick();
        Host.runUntilLoaded();
        assertEquals(View.GONE, terms.findViewById(R.id.about_detail).getVisibility());
    }

    /** Opening the settings loads them, from an empty table at first; closing them keeps the changes made. */
    @Test
    public void alertSettingsAreLoadedAndKept() throws Exception {
        FragmentActivity activity = mainScreen();
        openSection(activity, "About");
        View settings = brick(activity, "Theme");
        settings.findViewById(R.id.sectionHeader).performClick();
        Host.runUntilLoaded();
        // The settings live inside the Theme brick. After loading, their section is visible and
        // the loading indicator is not shown.
        assertEquals(View.VISIBLE, settings.findViewById(R.id.alertSettingsSection).getVisibility());
        assertFalse(settings.findViewById(R.id.loading_indicator).isShown());

        settings.findViewById(R.id.checkboxSMS).performClick();
        settings.findViewById(R.id.paygcurfew).performClick();
        settings.findViewById(R.id.sectionHeader).performClick();    // closing sends the changes
        Host.runUntilLoaded();
        // Read straight from the provider, so the check passes only if closing wrote the row, not
        // just if it updated the screen.
        AlertSettings kept = CupboardFactory.cupboard().withContext(app).query(AlertSettings.CONTENT_URI, AlertSettings.class).get();
        assertTrue(kept.willSendText);
        // The curfew click is stored as the string "CURFEW" in paygAlerts.
        assertEquals("CURFEW", kept.paygAlerts);

    }

    /** Opening the settings shows the stored ones, but not over the device's own choice of alerts in the app. */
    @Test
    public void loadingSettingsKeepsTheDevicesInAppChoice() throws Exception {
        app.getSharedPreferences("Symetia", Context.MODE_PRIVATE).edit().putBoolean("ALERT_IN_APP", false).commit();
        AlertSettings stored = new AlertSettings();
        // The stored row and the device preference disagree on in-app alerts, so the checkbox
        // shows which of them wins.
        stored.willNotifyInApp = true;
        stored.percentDataAlerts = "ON";
        CupboardFactory.cupboard().withContext(app).put(AlertSettings.CONTENT_URI, stored);

        FragmentActivity activity = mainScreen();
        openSection(activity, "About");
        View settings = brick(activity, "Theme");
        settings.findViewById(R.id.sectionHeader).performClick();
        Host.runUntilLoaded();
        // The row's percentDataAlerts value "ON" shows as the on button being checked, which
        // proves the row was loaded.
        assertTrue(((RadioButton) settings.findViewById(R.id.on)).isChecked());
        assertFalse(((CheckBox) settings.findViewById(R.id.checkboxApp)).isChecked());
        // The default of true makes this fail if the preference was removed rather than kept
        // false.
        assertFalse(app.getSharedPreferences("Symetia", Context.MODE_PRIVATE).getBoolean("ALERT_IN_APP", true));
    }

    /**
     * Dark, then Light: each restarts the app on the about panel in that theme and sends every widget provider the ids of
     * its widgets to redraw. (No widget is placed: Robolectric matched each explicit update broadcast to every provider, see
     * "Matching wrappers" in its log, and with a placed widget their delivery failed.) In each theme the panel's texts
     * read against its ground.
     */
    @Test
    public void themeSwitchReachesTheAppAndEveryWidget() throws Exception {
        FragmentActivity activity = mainScreen();
        for (String theme : new String[] {"Dark", "Light"}) {
            openSection(activity, "About");
            // Cleared on each round so only the broadcasts caused by this theme's click are
            // collected.
            shadowOf(app).clearBroadcastIntents();
            View settings = brick(activity, "Theme");
            settings.findViewById(R.id.sectionHeader).performClick();
            settings.findViewById(theme.equals("Dark") ? R.id.theme_selector_dark : R.id.theme_selector_light).performClick();
            assertEquals(theme, ThemeManager.loadTheme(app));
            Map<String, int[]> updated = new HashMap<>();
            for (Intent update : shadowOf(app).getBroadcastIntents()) {
                // Only explicit update broadcasts are kept, keyed by provider class name. A later
                // broadcast to the same provider replaces an earlier one.
                if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(update.getAction()) && update.getComponent() != null) {
                    updated.put(update.getComponent().getClassName(), update.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS));
                }
            }
            for (Class<?> provider : new Class<?>[] {MyAccount.class, MyAccountSmall.class, WeatherThumbLarge.class, WeatherThumb.class}) {
                // An empty array is expected. A provider that got no broadcast gives null, which
                // also fails.
                assertArrayEquals(provider.getSimpleName(), new int[0], updated.get(provider.getName()));    // its widgets: none placed
            }

            // The switch started a new activity. Launching it replaces the activity used in the
            // next round, so Light is tested after the Dark restart.
            activity = (FragmentActivity) Host.launch(shadowOf(app).getNextStartedActivity());
            assertEquals(theme.equals("Dark") ? R.style.FoundationTheme_Dark : R.style.FoundationTheme_Light, activity.getThemeResId());
            View version = brick(activity, "Version Information");    // back on the about panel
            settings = brick(activity, "Theme");
            int ground = ((ColorDrawable) ((View) activity.findViewById(R.id.brickView).getParent()).getBackground()).getColor();
            for (TextView text : new TextView[] {version.findViewById(R.id.about_heading), version.findViewById(R.id.about_version_number),
                    settings.findViewById(R.id.theme_selector_dark), (TextView) ((ViewGroup) settings.findViewById(R.id.about_detail)).getChildAt(0)}) {
                // 4.5:1 is the WCAG minimum contrast for normal text, and calculateContrast gives
                // ratios from 1 to 21. The parent's background must be a ColorDrawable for the
                // cast above to work.
                assertTrue(theme + ": " + text.getText(), ColorUtils.calculateContrast(text.getCurrentTextColor(), ground) >= 4.5);
            }
        }
    }
}

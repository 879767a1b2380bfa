/*
 * Drives the weather section the way a user does: from the drawer into the panel of location
 * bricks, then each location's detail and warnings, location search, adding and removing places,
 * and how the weather rows are stored. Helpers find a drawer row or a brick by its visible text
 * after forcing a measure and layout, and flatten a view tree into bar-separated text for
 * matching. `ShadowWorkerFilter` replaces `Filter.filter` for every test in the class, so searches
 * run on a worker thread and publish on the main looper. Every test starts the host and waits for
 * it to load, and the host is reset after each test.
 */
package com.symetia.products.telstraone;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.ExpandableListView;
import android.widget.Filter;
import android.widget.ListAdapter;
import android.widget.TextView;

import au.com.boost.products.boostgo.R;

import com.symetia.products.telstraone.db.data.WeatherData;
import com.symetia.products.telstraone.db.data.WeatherDetails;
import com.symetia.products.telstraone.db.data.WeatherForecast;
import com.symetia.products.telstraone.db.data.WeatherWarning;
import com.symetia.products.telstraone.views.BrickView;

import java.util.ArrayList;
import java.util.Arrays;

import nl.qbusict.cupboard.CupboardFactory;
import nl.qbusict.cupboard.DatabaseCompartment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** Issue 10: the weather panel, its detail panel and the locations, as a user reaches them from the drawer. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WeatherJobTest.ShadowWorkerFilter.class)
public class WeatherJobTest {
    @Before
    public void setUp() throws Exception {
        // The flag is stored before the host starts, so startup already finds onboarding done.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("onboardingDone", true).commit();
        Host.start();
        // Waits for the first load, so the panel's bricks exist before any test opens a section.
        Host.runUntilLoaded();
    }

    @After
    public void tearDown() throws Exception {
        Host.reset();
    }

    /** A brick per saved location; the large and the small brick each open that location's detail, and its warnings. */
    @Test
    public void weatherBricksOpenTheirLocationsDetail() throws Exception {
        FragmentActivity activity = mainScreen();
        openSection(activity, "Weather");
        // Sydney's brick must exist in the list before the tests that remove it.
        assertNotNull(brick(activity, "Sydney"));

        brick(activity, "Melbourne").performClick();    // the 4x2 brick
        Host.runUntilLoaded();
        // `shown` flattens the detail fragment's visible texts, so the next two asserts match
        // parts of one string.
        String melbourne = shown(detail(activity));
        assertTrue(melbourne, melbourne.contains("|Melbourne|18°|L11°|H19°|Rain 0.4mm|Wind 19km/h|"));
        // Each of the three following forecast days must show as a single capital letter, a dash
        // and a temperature.
        assertTrue(melbourne, melbourne.matches(".*\\|[A-Z] - 16°\\|[A-Z] - 15°\\|[A-Z] - 18°\\|.*"));   // the next three days' highs

        // Back returns to the panel, so the Darwin brick can be found and tapped next.
        activity.onBackPressed();
        Host.runUntilLoaded();
        brick(activity, "Darwin").performClick();       // a 2x1 brick
        Host.runUntilLoaded();
        String darwin = shown(detail(activity));
        assertTrue(darwin, darwin.contains("|Darwin|31°|L25°|H33°|Rain 12.6mm|Wind 9km/h|Weather warnings|"));
        // Only Darwin's detail shows the warnings row; tapping it opens the list of warnings.
        detail(activity).findViewById(R.id.weatherWarning).performClick();
        Host.runUntilLoaded();
        assertTrue(shown(activity.findViewById(R.id.warningsList)).contains("|Darwin|Severe Thunderstorm Warning|"));
    }

    /** A search with several matches adds the chosen place to the panel; a short search asks nothing; a long press removes a place. */
    @Test
    public void locationsAreSearchedAddedAndRemoved() throws Exception {
        FragmentActivity activity = mainScreen();
        openSection(activity, "Weather");
        brick(activity, "Add a location").performClick();
        Host.runUntilLoaded();
        AutoCompleteTextView entry = activity.findViewById(R.id.weatherAddLocationEntry);

        // The request count is taken before typing, so any search the single letter started would
        // show up as a rise.
        int requests = stubs.StubServer.requestCount();
        entry.setText("C");    // under the field's threshold its filter is given no text, which the search refuses
        Host.runUntilLoaded();
        assertEquals(requests, stubs.StubServer.requestCount());

        entry.setText("er");
        Host.runUntilLoaded();
        ListAdapter matches = entry.getAdapter();
        // Two matches are listed, with Canberra as the second row; the tap further down picks row
        // 1 for that reason.
        assertEquals("Perth - 6000, Canberra - 2600", matches.getItem(0) + ", " + matches.getItem(1));
        // the next search, on the filter's worker, changes no row shown until its results reach the main thread
        Filter filter = ((android.widget.Filterable) matches).getFilter();
        // `performFiltering` is called directly on a new thread and `publishResults` is never
        // called, so the adapter's rows can only change if the filter itself touches them off the
        // main thread.
        Thread worker = new Thread(() -> ReflectionHelpers.callInstanceMethod(filter, "performFiltering", ClassParameter.from(CharSequence.class, "Syd")));
        worker.start();
        // While the worker runs, the main looper keeps being idled, so any work the search posts
        // to the main thread can run and the worker does not wait forever.
        while (worker.isAlive()) {
            org.robolectric.Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // The count is still 2: the Sydney search's results were never published.
        assertEquals(2, matches.getCount());
        // Tapping row 1 chooses Canberra from the earlier matches and adds it to the panel.
        matches.getView(1, null, (ViewGroup) entry.getParent()).performClick();
        Host.runUntilLoaded();
        assertNotNull(brick(activity, "Canberra"));

        // A long press asks for confirmation; the positive button of the newest dialog confirms
        // the removal.
        brick(activity, "Sydney").performLongClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.runUntilLoaded();
        assertNull(brick(activity, "Sydney"));
        // the weather rows follow the panel: 7 places of 4 forecast days each, none left from earlier feeds
        assertEquals(28, session(activity).query(WeatherForecast.class).list().size());

        // a place a small home-screen widget shows only leaves the panel, and stays for the widget
        int widget = org.robolectric.Shadows.shadowOf(android.appwidget.AppWidgetManager.getInstance(activity)).createWidget(WeatherThumb.class, R.layout.widget_weather);
        // Ties this widget to location id 11 under the `WIDGET_TYPE` key plus the widget id, which
        // is how the app records a widget's location.
        activity.getSharedPreferences("Symetia", 0).edit().putInt("WIDGET_TYPE" + widget, 11).commit();
        brick(activity, "Darwin").performLongClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.runUntilLoaded();
        assertNull(brick(activity, "Darwin"));
        // The location row stays, only marked as not shown in the panel, because the widget still
        // refers to it.
        assertEquals(1, WidgetJobTest.rows(com.symetia.products.telstraone.db.data.WeatherLocation.CONTENT_URI, "id = 11 AND isShownInPanel = 0"));
    }

    /** WeatherData keeps its warnings, forecast and details by weatherDataId, apart from another location's, and drops them with it. */
    @Test
    public void weatherRowsKeepTheirOwnChildren() throws Exception {
        // Works on the app's database directly, with no UI involved.
        DatabaseCompartment session = session(RuntimeEnvironment.getApplication());
        WeatherData hobart = weather("Hobart", 2), perth = weather("Perth", 3);
        for (WeatherData data : new WeatherData[] {hobart, perth}) {
            // `put` returns the new row id, and post-save processing stores the forecast, warnings
            // and details under it as their `weatherDataId`.
            data.doPostSaveProcessing(session, session.put(data));
        }

        WeatherData read = session.query(WeatherData.class).withSelection("itemId = ?", "Perth").get();
        read.doPostReadProcessing(session);
        // Perth was built with three forecast days whose highs are 1, 2 and 3, so reading them
        // back in that order shows the order is kept.
        assertEquals(Arrays.asList(1, 2, 3), Arrays.asList(read.forecast.get(0).tempMaxC, read.forecast.get(1).tempMaxC, read.forecast.get(2).tempMaxC));
        assertEquals("Perth warning", read.warnings.get(0).text);
        assertEquals(44410, read.details.get(0).layoutType_normal);

        // Pre-delete processing must run before the row itself is deleted; it is what removes the
        // child rows.
        read.doPreDeleteProcessing(session, read._id);
        session.delete(read);
        for (Class<?> child : new Class<?>[] {WeatherForecast.class, WeatherWarning.class, WeatherDetails.class}) {
            // Every child table is checked for rows still carrying Perth's id as their
            // `weatherDataId`.
            assertEquals(0, session.query(child).withSelection("weatherDataId = ?", perth._id.toString()).list().size());
        }
        read = session.query(WeatherData.class).withSelection("itemId = ?", "Hobart").get();
        read.doPostReadProcessing(session);
        // Hobart was built with two forecast days, so it still has exactly 2 after Perth's
        // children are gone.
        assertEquals(2, read.forecast.size());
        assertEquals("Hobart warning", read.warnings.get(0).text);
    }

    /**
     * Builds an unsaved location with `days` forecast days whose highs run 1..days, one warning
     * with the text "<name> warning", and one detail row.
     */
    private static WeatherData weather(String name, int days) {
        WeatherData data = new WeatherData();
        data.itemId = name;
        data.name = name;
        data.forecast = new ArrayList<>();
        for (int i = 1; i <= days; i++) {
            WeatherForecast day = new WeatherForecast();
            day.tempMaxC = i;
            data.forecast.add(day);
        }
        WeatherWarning warning = new WeatherWarning();
        warning.text = name + " warning";
        data.warnings = new ArrayList<>(Arrays.asList(warning));
        WeatherDetails detail = new WeatherDetails();
        detail.layoutType_normal = 44410;
        data.details = new ArrayList<>(Arrays.asList(detail));
        return data;
    }

    static DatabaseCompartment session(android.content.Context context) {
        // Wraps the database held by the application object, so rows written here are the ones the
        // app reads.
        return CupboardFactory.cupboard().withDatabase(((SymetiaApp) context.getApplicationContext()).database);
    }

    // ---- the user's part -------------------------------------------------------------------

    static FragmentActivity mainScreen() throws Exception {
        // Starts the main activity through the host and returns it with its first load done.
        return (FragmentActivity) Host.launch(new Intent(RuntimeEnvironment.getApplication(), BaseFragmentActivity.class));
    }

    /** Taps the drawer row with that title. */
    static void openSection(FragmentActivity activity, String title) throws Exception {
        ExpandableListView drawer = activity.findViewById(R.id.drawer_list);
        // The list creates its row views only once it is measured and laid out; 300x800 pixels
        // gives it room for the rows to be searched.
        drawer.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        drawer.layout(0, 0, 300, 800);
        // Only rows that have a child view are searched. Using the child index as the position
        // assumes the list shows its rows from the top.
        for (int i = 0; i < drawer.getChildCount(); i++) {
            // Every row whose label matches is clicked, not just the first.
            if (((TextView) drawer.getChildAt(i).findViewById(R.id.drawer_label)).getText().toString().equals(title)) {
                drawer.performItemClick(drawer.getChildAt(i), i, drawer.getItemIdAtPosition(i));
            }
        }
        // Waits for the section that the click opens to load.
        Host.runUntilLoaded();
    }

    /** The brick of the section's list that shows the text, scrolling down to it; null if there is none. */
    static View brick(FragmentActivity activity, String text) {
        BrickView list = activity.findViewById(R.id.brickView);
        // Every search starts from the top of the list.
        list.scrollToPosition(0);
        ArrayList<View> found = new ArrayList<>();
        // At most ten tries: the first checks without scrolling, and each later one scrolls 300
        // pixels further, so the search reaches about 2700 pixels down.
        for (int i = 0; found.isEmpty() && i < 10; i++) {
            list.scrollBy(0, i == 0 ? 0 : 300);
            // A new layout after each scroll binds the rows that have scrolled into view, so their
            // text can be found.
            layout(activity);
            list.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        }
        if (found.isEmpty()) return null;
        View view = found.get(0);
        while (view.getParent() != list) view = (View) view.getParent();
        return view;
    }

    static View detail(FragmentActivity activity) {
        // The detail is the fragment tagged "DETAILS"; if no detail is open, `findFragmentByTag`
        // returns null and this throws.
        return activity.getSupportFragmentManager().findFragmentByTag("DETAILS").getView();
    }

    static void layout(FragmentActivity activity) {
        View root = activity.getWindow().getDecorView();
        // Lays out the whole window at 480x800 pixels, so views added since the last pass get
        // sizes and positions.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
    }

    /** The texts shown under the view, in order, each between bars: "|Melbourne|18°|". */
    static String shown(View view) {
        // The string starts with a bar, and each text adds its own closing bar, so "A" then "B"
        // gives "|A|B|".
        StringBuilder texts = new StringBuilder("|");
        collect(view, texts);
        return texts.toString();
    }

    private static void collect(View view, StringBuilder texts) {
        // Views that are invisible or gone are skipped together with everything under them.
        if (view.getVisibility() != View.VISIBLE) return;
        // `TextView` subclasses such as buttons add their text too.
        if (view instanceof TextView) texts.append(((TextView) view).getText()).append('|');
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
    }

    /**
     * Runs a Filter's search on a worker thread and hands its results to the main thread, as Android does: Robolectric
     * runs it on the main thread, where the app's blocking location search would wait for ever for Volley's answer.
     */
    @Implements(Filter.class)
    public static class ShadowWorkerFilter {
        @RealObject private Filter filter;

        @Implementation
        protected void filter(CharSequence constraint, Filter.FilterListener listener) {
            // The handler is bound to the main looper, so results are always published there,
            // whichever thread called `filter`.
            Handler main = new Handler(Looper.getMainLooper());
            new Thread(() -> {
                // The search runs on a new thread for every call, so calls that overlap can finish
                // in any order.
                Object results = ReflectionHelpers.callInstanceMethod(filter, "performFiltering", ClassParameter.from(CharSequence.class, constraint));
                main.post(() -> {
                    // `publishResults` is looked up by the runtime class of what
                    // `performFiltering` returned, then runs on the main thread as the platform's
                    // would.
                    ReflectionHelpers.callInstanceMethod(filter, "publishResults", ClassParameter.from(CharSequence.class, constraint),
                            ClassParameter.from(results.getClass(), results));
                    // The listener, if one was given, is told the result count, which is read by
                    // reflection from the results' `count` field.
                    if (listener != null) listener.onFilterComplete(ReflectionHelpers.getField(results, "count"));
                });
            }).start();
        }
    }
}

/*
 * Covers the home-screen widgets end to end on Robolectric: placing them through the
 * widget-manager shadow, the configure activities, the rows of a collection widget, taps that
 * start activities, the update job and removal. Each test marks onboarding done, starts the host
 * (which returns the running `FoundationService`), and uses `Host.runUntilLoaded` to let feeds
 * load before widgets are read. Helpers post bus events and idle the main looper, read texts,
 * count content-provider rows, type into a search filter from a worker thread, remove a widget,
 * and make every feed stale so a refresh must reach the stub server. `post`, `text` and `rows` are
 * package-visible and are shared with the other tests.
 */
package com.symetia.products.telstraone;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.job.JobScheduler;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import au.com.boost.products.boostgo.R;

import com.symetia.products.telstraone.db.data.CategorisedArticles;
import com.symetia.products.telstraone.db.data.ContentFeed;
import com.symetia.products.telstraone.db.data.DataUsage;
import com.symetia.products.telstraone.db.data.MdumData;
import com.symetia.products.telstraone.db.data.Validity;
import com.symetia.products.telstraone.db.data.WeatherLocation;
import com.symetia.products.telstraone.events.DataUsageEvent;
import com.symetia.products.telstraone.jobScheduler.WidgetUpdateScheduler;
import com.symetia.products.telstraone.service.FoundationService;
import com.symetia.products.telstraone.util.BusProvider;
import com.symetia.products.telstraone.util.LaunchIntentHandler;
import com.symetia.products.telstraone.util.ObjectStore;
import com.symetia.products.telstraone.widgets.BaseArticleWidgetProvider;
import com.symetia.products.telstraone.widgets.ConfigureNews;
import com.symetia.products.telstraone.widgets.ConfigureWeather;
import com.symetia.products.telstraone.widgets.NewsSportService;

import java.util.Map;

import nl.qbusict.cupboard.CupboardFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** The home-screen widgets as the launcher places, configures, taps and removes them (issue 12, jobs 1-4). */
@RunWith(RobolectricTestRunner.class)
public class WidgetJobTest {
    /**
     * Matches dates shaped like 12/05/2024: two digits, two digits, four digits.
     */
    private static final String DATE = "\\d\\d/\\d\\d/\\d{4}";
    private Application app;
    private AppWidgetManager widgets;
    /**
     * Replaced by `broadcastThenCreateService`, so it always holds the service registered on the
     * bus.
     */
    private FoundationService service;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("onboardingDone", true).commit();
        // `Host.start` returns the service it started; tests unregister it to act as a process
        // where the service is not running.
        service = Host.start();
        widgets = AppWidgetManager.getInstance(app);
    }

    @After
    public void tearDown() throws Exception {
        // The account-stub property is cleared before the reset, so the next test gets the default
        // account.
        System.clearProperty("stubs.account");
        Host.reset();
    }

    @Test
    public void prepaidAccountWidgetsOfBothSizesShowPlanDataAndExpiryAndOpenTheAccount() throws Exception {
        Host.runUntilLoaded();
        // The feeds are made stale before the widgets are placed, so placing them has to load the
        // account feed again.
        expireFeeds();
        int large = shadowOf(widgets).createWidget(MyAccount.class, R.layout.widget_myaccount);
        int small = shadowOf(widgets).createWidget(MyAccountSmall.class, R.layout.widget_myaccount);
        Host.runUntilLoaded();
        // Both sizes must show the same plan, data and expiry values.
        for (int id : new int[] {large, small}) {
            View widget = shadowOf(widgets).getViewFor(id);
            assertEquals("$30 Prepaid Plus", text(widget, R.id.talkValue));
            assertEquals("12 GB", text(widget, R.id.dataValue));
            assertTrue(text(widget, R.id.expiryValue).matches(DATE));
        }
        // Tapping the small widget's usage frame starts the main activity, launched here so its
        // account screen can be checked.
        shadowOf(widgets).getViewFor(small).findViewById(R.id.data_usage_frame).performClick();
        BaseFragmentActivity main = (BaseFragmentActivity) Host.launch(shadowOf(app).getNextStartedActivity());
        assertEquals("Your prepaid service", text(main.getWindow().getDecorView(), R.id.text_view_account_status_title));

        int requests = stubs.StubServer.requestCount();
        expireFeeds();
        shadowOf(widgets).getViewFor(large).findViewById(R.id.widget_refresh).performClick();
        // The refresh tap starts an activity that finishes at once. The feeds were just made
        // stale, so the request count must rise.
        assertTrue(Host.launch(shadowOf(app).getNextStartedActivity()).isFinishing());
        assertTrue(stubs.StubServer.requestCount() > requests);
        // The widget job keeps them current, at the period the account feed asks for.
        JobScheduler jobs = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // The widget job, looked up by id 8911, repeats every 1800000 ms, which is 30 minutes.
        assertEquals(1800000, jobs.getPendingJob(8911).getIntervalMillis());
    }

    @Test
    public void postpaidAccountWidgetShowsTheFeedTitleAndOpensTheAccountPanel() throws Exception {
        // Set before the first load, so the account feed comes from the postpaid stub; `tearDown`
        // clears it.
        System.setProperty("stubs.account", "myaccount-postpaid");
        Host.runUntilLoaded();
        expireFeeds();
        int id = shadowOf(widgets).createWidget(MyAccount.class, R.layout.widget_myaccount);
        Host.runUntilLoaded();
        View widget = shadowOf(widgets).getViewFor(id);
        assertEquals("My plan", text(widget, R.id.myaccount_text));
        widget.findViewById(R.id.mydevice_widget).performClick();
        Intent tap = shadowOf(app).getNextStartedActivity();
        // The tap opens the main activity on the panel whose id is "myaccount".
        assertEquals("myaccount", tap.getStringExtra("panelID"));
        assertTrue(Host.launch(tap) instanceof BaseFragmentActivity);
    }

    @Test
    public void widgetJobRedrawsAccountWidgetsWhereTheServiceIsNotRunning() throws Exception {
        Host.runUntilLoaded();
        // A later process started only for the job: the service is not running and nothing is cached.
        BusProvider.getBus().unregister(service);
        ObjectStore.clear();
        int id = shadowOf(widgets).createWidget(MyAccountSmall.class, R.layout.widget_myaccount);
        // Before the job runs, the widget shows only its default text.
        assertEquals(app.getString(R.string.widget_myaccount_default), text(shadowOf(widgets).getViewFor(id), R.id.myaccount_text));
        WidgetUpdateScheduler job = Robolectric.buildService(WidgetUpdateScheduler.class).create().get();
        // `true` from `onStartJob` means the job carries on after returning, so it must report
        // when it is finished.
        assertTrue(job.onStartJob(null));
        Host.runUntilLoaded();
        assertEquals("12 GB", text(shadowOf(widgets).getViewFor(id), R.id.dataValue));
        // Passes only if the job called `jobFinished` once the redraw was done.
        assertTrue(shadowOf(job).getIsJobFinished());
    }

    @Test
    public void newsWidgetListsTheChosenCategoryAndOpensItsArticlesAndPanel() throws Exception {
        Host.runUntilLoaded();
        // The id is bound by hand rather than through `createWidget`, because here the configure
        // activity, not an update, comes first.
        int id = 41;
        shadowOf(widgets).bindAppWidgetId(id, new ComponentName(app, NewsThumbLarge.class));
        Activity configure = Host.launch(new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).setClass(app, ConfigureNews.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        ListView categories = configure.findViewById(R.id.categoryselect);
        // Row 1 of the category list must be "National"; the click that follows picks that row.
        assertEquals("National", ((TextView) categories.getAdapter().getView(1, null, categories).findViewById(R.id.widget_item_label)).getText().toString());
        shadowOf(categories).performItemClick(1);
        // The configure activity has to return `RESULT_OK` and finish, or the launcher would drop
        // the widget.
        assertEquals(Activity.RESULT_OK, shadowOf(configure).getResultCode());
        assertTrue(configure.isFinishing());
        Host.runUntilLoaded();
        View widget = shadowOf(widgets).getViewFor(id);
        assertEquals("National", text(widget, R.id.newssport_widget_title));

        // The launcher binds the widget's list to NewsSportService and shows its rows.
        RemoteViewsService.RemoteViewsFactory rows = Robolectric.buildService(NewsSportService.class).create().get()
                .onGetViewFactory(new Intent(app, NewsSportService.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        // Calls the factory in the order a launcher does: create it, then load the data, then ask
        // for rows.
        rows.onCreate();
        rows.onDataSetChanged();
        // The factory's row count must equal the number of articles in the national feed stored
        // under "news_national".
        ContentFeed national = (ContentFeed) ObjectStore.get("news_national");
        assertEquals(national.content.size(), rows.getCount());
        GridView grid = widget.findViewById(R.id.widget_grid_view);
        RemoteViews row = rows.getViewAt(0);
        // Marks the row as a child of a collection, so its click fills in the widget's intent
        // template instead of starting its own intent.
        row.addFlags(RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD);
        View first = row.apply(app, grid);
        assertEquals(((CategorisedArticles) national.content.get(0)).title, text(first, R.id.widget_title));
        // A tap on the row, shown as the host's adapter shows it: a collection child, in a frame in the list.
        FrameLayout cell = new FrameLayout(app);
        cell.addView(first);
        // A one-row adapter that always returns the frame holding the applied row, so the grid's
        // item click reaches that row.
        grid.setAdapter(new BaseAdapter() {
            @Override public int getCount() { return 1; }
            @Override public Object getItem(int position) { return null; }
            @Override public long getItemId(int position) { return position; }
            @Override public View getView(int position, View convertView, ViewGroup parent) { return cell; }
        });
        // The grid must be measured and laid out before `performItemClick` can deliver the click.
        grid.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 480, 800);
        grid.performItemClick(cell, 0, 0);
        Intent article = shadowOf(app).getNextStartedActivity();
        // The row tap goes first to `LaunchIntentHandler`, which then starts the browser with the
        // article's URL.
        assertEquals(LaunchIntentHandler.class.getName(), article.getComponent().getClassName());
        Host.launch(article);
        Intent browser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(((CategorisedArticles) national.content.get(0)).actionUrl, browser.getDataString());

        // The empty view opens the main activity on the top-stories panel, not on the category
        // that was chosen.
        widget.findViewById(R.id.empty_view).performClick();
        BaseFragmentActivity main = (BaseFragmentActivity) Host.launch(shadowOf(app).getNextStartedActivity());
        assertEquals("news_topstories", main.getSupportFragmentManager().findFragmentById(R.id.lower_container).getArguments().getString("contentType"));

        int requests = stubs.StubServer.requestCount();
        expireFeeds();
        // As for the account widget: the feeds are stale, so the refresh must send new requests.
        widget.findViewById(R.id.widget_refresh_button).performClick();
        assertTrue(Host.launch(shadowOf(app).getNextStartedActivity()).isFinishing());
        assertTrue(stubs.StubServer.requestCount() > requests);
    }

    @Test
    public void weatherWidgetShowsTheChosenLocationAndOpensItsDetail() throws Exception {
        Host.runUntilLoaded();
        // Bound by hand, as with the news widget, before its configure activity starts.
        int id = 51;
        shadowOf(widgets).bindAppWidgetId(id, new ComponentName(app, WeatherThumb.class));
        Activity configure = Host.launch(new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).setClass(app, ConfigureWeather.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        AutoCompleteTextView entry = configure.findViewById(R.id.weatherAddLocationEntry);
        // `type` runs the search filter the way the platform does and waits until the matches are
        // published.
        type(entry, "Geel");
        View geelong = entry.getAdapter().getView(0, null, new FrameLayout(app));
        assertEquals("Geelong", text(geelong, R.id.location));
        // The platform filters on a worker thread; Robolectric would filter the chosen name on this one and block.
        entry.setThreshold(Integer.MAX_VALUE);
        // Choosing the row saves the location and ends the configure activity.
        geelong.performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(configure).getResultCode());
        Host.runUntilLoaded();

        View widget = shadowOf(widgets).getViewFor(id);
        assertEquals("Geelong", text(widget, R.id.weather_widget_location));
        // The temperature is a whole number, possibly negative, followed by "C".
        assertTrue(text(widget, R.id.weather_widget_temp).matches("-?\\d+C"));
        ViewGroup forecast = widget.findViewById(R.id.weather_widget_detail_section);
        // The widget shows four forecast cells.
        assertEquals(4, forecast.getChildCount());
        // Each cell holds a capital letter, a line break, and a temperature that may be negative.
        assertTrue(text(forecast.getChildAt(0), R.id.forecastText).matches("[A-Z]\n-?\\d+°"));
        widget.performClick();
        Intent tap = shadowOf(app).getNextStartedActivity();
        assertEquals("weatherdata", tap.getStringExtra("panelID"));
        // The tap carries the chosen location's id as a string, for the weather panel to open.
        assertEquals("5210", tap.getStringExtra("weatherID"));
    }

    @Test
    public void removingWeatherWidgetsRemovesTheirLocationOnceNothingShowsIt() throws Exception {
        // Geelong, shown by two widgets and no longer in the weather panel.
        WeatherLocation geelong = new WeatherLocation();
        geelong.id = 5210;
        geelong.location = "Geelong";
        geelong.isShownInPanel = false;
        // The row is written through the content provider, which is the same place `rows` counts
        // from.
        CupboardFactory.cupboard().withContext(app).put(WeatherLocation.CONTENT_URI, geelong);
        int large = shadowOf(widgets).createWidget(WeatherThumbLarge.class, R.layout.widget_weather);
        int small = shadowOf(widgets).createWidget(WeatherThumb.class, R.layout.widget_weather);
        // Both widgets point at location 5210 under the `WIDGET_TYPE` key.
        app.getSharedPreferences("Symetia", 0).edit().putInt("WIDGET_TYPE" + large, 5210).putInt("WIDGET_TYPE" + small, 5210).commit();

        remove(large, WeatherThumbLarge.class);
        // One widget still shows the location, so its row stays.
        assertEquals(1, rows(WeatherLocation.CONTENT_URI, "id = 5210"));
        remove(small, WeatherThumb.class);
        // No widget shows it any more and the panel does not list it, so the row is removed.
        assertEquals(0, rows(WeatherLocation.CONTENT_URI, "id = 5210"));
    }

    @Test
    public void dataUsageWidgetShowsUsageAndItsBannerUntilHiddenForTheCycle() throws Exception {
        // A fresh process: the account feed is not there yet.
        int id = shadowOf(widgets).createWidget(BaseArticleWidgetProvider.class, R.layout.widget_myaccount);
        // Robolectric made an instance of each manifest receiver at start; on a device the widget's first broadcast
        // makes the first one, which registers on the bus. It starts the process before the service: the usage the
        // service then produces has no device usage, nor, before the account feed is stored, the account's. The same
        // when the service is created again.
        ReflectionHelpers.setStaticField(BaseArticleWidgetProvider.class, "eventBus", null);
        // Confirms that nothing is cached yet.
        assertNull(ObjectStore.get("mdumdata"));
        // The first round finds no account feed. The load then stores it, and the second round
        // runs after that load, as a new creation of the service.
        broadcastThenCreateService(id);
        Host.runUntilLoaded();
        broadcastThenCreateService(id);
        // Takes the usage record from the stored feed, so the event carries the account's own
        // quota and cycle.
        MdumData usage = (MdumData) ((ContentFeed) ObjectStore.get("mdumdata")).content.get(0);
        DataUsage device = new DataUsage();
        // 1000000000 bytes of mobile download are reported for the device.
        device.mobileUsageRx = 1000000000L;
        post(new DataUsageEvent(device, usage));
        View widget = shadowOf(widgets).getViewFor(id);
        assertEquals("5 GB", text(widget, R.id.myaccount_widget_quota));
        assertEquals("1.7GB used", text(widget, R.id.myaccount_widget_gbused));
        assertEquals("3.16 GB left", text(widget, R.id.myaccount_widget_gbleft));
        assertEquals("(20% est)", text(widget, R.id.myaccount_widget_estimate));
        // The day count comes from the feed, with "day" for one and "days" otherwise.
        assertEquals(usage.daysleft + (usage.daysleft > 1 ? " days left" : " day left"), text(widget, R.id.myaccount_widget_daysleft));
        // Below 50% used, the banner view is not in the widget at all.
        assertNull(widget.findViewById(R.id.notification_title));

        // Later in the cycle the 50% banner shows until the user hides it.
        usage.usedPercent = 60;
        post(new DataUsageEvent(device, usage));
        assertEquals("Over 50% Used", text(shadowOf(widgets).getViewFor(id), R.id.notification_title));
        // The hide action goes through `LaunchIntentHandler`, and the activity it starts finishes
        // at once.
        assertTrue(Host.launch(new Intent("ActionHideWarning").setClass(app, LaunchIntentHandler.class)).isFinishing());
        // The same 60% is posted again, and the banner stays hidden.
        post(new DataUsageEvent(device, usage));
        assertNull(shadowOf(widgets).getViewFor(id).findViewById(R.id.notification_title));
        // A new billing cycle brings it back.
        usage.usedPercent = 10;
        post(new DataUsageEvent(device, usage));
        usage.usedPercent = 60;
        post(new DataUsageEvent(device, usage));
        assertEquals("Over 50% Used", text(shadowOf(widgets).getViewFor(id), R.id.notification_title));
    }

    /** The widget's update broadcast is handled, as a new provider instance gets it, then the system creates FoundationService. */
    private void broadcastThenCreateService(int id) {
        // A new provider instance handles each broadcast, as when the platform delivers it.
        new BaseArticleWidgetProvider().onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {id}));
        // The old service is unregistered first, so only one service receives bus events.
        BusProvider.getBus().unregister(service);
        service = Robolectric.buildService(FoundationService.class).create().get();
    }

    /** Posts on the app's bus, which delivers on the main looper. */
    static void post(Object event) {
        BusProvider.getBus().post(event);
        // The bus delivers on the main looper, so idling it runs every subscriber before the
        // caller checks widgets.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    static int rows(android.net.Uri uri, String selection) {
        // The cursor is closed when the count has been read.
        try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(uri, null, selection, null, null)) {
            return cursor.getCount();
        }
    }

    /** The user types into the search: the platform runs the filter on a worker thread while the main looper runs. */
    static void type(AutoCompleteTextView entry, String text) throws Exception {
        Filter filter = ((Filterable) entry.getAdapter()).getFilter();
        // `filter` is called from a second thread, so the Robolectric filter runs off the test
        // thread and the main looper stays free to be idled.
        Thread typing = new Thread(() -> filter.filter(text));
        typing.start();
        // The main looper keeps being idled while typing runs, so work it waits on can run;
        // `join(50)` sets the pace of the loop.
        while (typing.isAlive()) {
            shadowOf(Looper.getMainLooper()).idle();
            typing.join(50);
        }
        // One last idle delivers the results that were posted to the main thread after the thread
        // ended.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The user removes a widget: the host deletes its id, then the system tells its provider. */
    private void remove(int id, Class<?> provider) {
        ((Map<?, ?>) ReflectionHelpers.getField(shadowOf(widgets), "widgetInfos")).remove(id);
        // The deletion broadcast is addressed to the provider's class, as the system sends it.
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).setClass(app, provider)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        // Delivers the broadcast before the caller counts rows.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Time passing since the app last loaded its feeds: they are no longer fresh. */
    private void expireFeeds() {
        // All three dates are set to 0 with no selection, so every validity row looks long
        // expired.
        ContentValues expired = new ContentValues();
        expired.put("bestByDate", 0L);
        expired.put("expiryDate", 0L);
        expired.put("automaticDate", 0L);
        app.getContentResolver().update(Validity.CONTENT_URI, expired, null, null);
    }
}

package com.symetia.products.telstraone;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import au.com.boost.products.boostgo.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WidgetJobTest {
    Application app;
    AppWidgetManager widgets;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("onboardingDone", true).commit();
        Host.start();
        widgets = AppWidgetManager.getInstance(app);
    }

    @After
    public void tearDown() throws Exception {
        Host.reset();
    }

    @Test
    public void explore() throws Exception {
        int id = shadowOf(widgets).createWidget(MyAccount.class, R.layout.widget_myaccount);
        int small = shadowOf(widgets).createWidget(MyAccountSmall.class, R.layout.widget_myaccount);
        print(shadowOf(widgets).getViewFor(id), "");
        Host.runUntilLoaded();
        System.out.println("---- after load, requests " + stubs.StubServer.requestCount());
        print(shadowOf(widgets).getViewFor(id), "");
        System.out.println("---- small");
        print(shadowOf(widgets).getViewFor(small), "");
    }

    @Test
    public void exploreNews() throws Exception {
        Host.runUntilLoaded();
        int other = shadowOf(widgets).createWidget(SportThumbLarge.class, R.layout.widget_newssport_frame);
        int id = 100;
        shadowOf(widgets).bindAppWidgetId(id, new android.content.ComponentName(app, NewsThumbLarge.class));
        android.app.Activity config = Host.launch(new android.content.Intent(android.appwidget.AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).setClass(app, com.symetia.products.telstraone.widgets.ConfigureNews.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        android.widget.ListView list = config.findViewById(R.id.categoryselect);
        System.out.println("categories " + list.getCount());
        shadowOf(list).performItemClick(1);
        System.out.println("finishing " + config.isFinishing() + " result " + shadowOf(config).getResultCode());
        Host.runUntilLoaded();
        print(shadowOf(widgets).getViewFor(id), "");
        System.out.println("---- sport");
        print(shadowOf(widgets).getViewFor(other), "");
        com.symetia.products.telstraone.widgets.NewsSportService svc = org.robolectric.Robolectric.buildService(com.symetia.products.telstraone.widgets.NewsSportService.class).create().get();
        android.widget.RemoteViewsService.RemoteViewsFactory f = svc.onGetViewFactory(new android.content.Intent(app, com.symetia.products.telstraone.widgets.NewsSportService.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        f.onCreate(); f.onDataSetChanged();
        System.out.println("items " + f.getCount());
        android.view.View item = f.getViewAt(0).apply(app, new android.widget.FrameLayout(app));
        print(item, "");
        android.view.View frame = shadowOf(widgets).getViewFor(id);
        frame.findViewById(R.id.empty_view).performClick();
        System.out.println("empty click -> " + shadowOf(app).peekNextStartedActivity());
        frame.findViewById(R.id.widget_refresh_button).performClick();
        System.out.println("refresh click -> " + shadowOf(app).peekNextStartedActivity());
    }

    @Test
    public void exploreWeather() throws Exception {
        Host.runUntilLoaded();
        int id = 200;
        shadowOf(widgets).bindAppWidgetId(id, new android.content.ComponentName(app, WeatherThumb.class));
        android.app.Activity config = Host.launch(new android.content.Intent(android.appwidget.AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).setClass(app, com.symetia.products.telstraone.widgets.ConfigureWeather.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        android.widget.AutoCompleteTextView entry = config.findViewById(R.id.weatherAddLocationEntry);
        android.widget.Filter filter = ((android.widget.Filterable) entry.getAdapter()).getFilter();
        Thread typing = new Thread(() -> filter.filter("Geel"));
        typing.start();
        while (typing.isAlive()) Host.runUntilLoaded();
        System.out.println("suggestions " + entry.getAdapter().getCount());
        entry.getAdapter().getView(0, null, new android.widget.FrameLayout(app)).performClick();
        System.out.println("finishing " + config.isFinishing() + " result " + shadowOf(config).getResultCode());
        Host.runUntilLoaded();
        print(shadowOf(widgets).getViewFor(id), "");
        shadowOf(widgets).getViewFor(id).performClick();
        System.out.println("weather click -> " + shadowOf(app).peekNextStartedActivity());
        android.database.Cursor c = app.getContentResolver().query(com.symetia.products.telstraone.db.data.WeatherLocation.CONTENT_URI, null, "id = 5210", null, null);
        System.out.println("geelong rows " + c.getCount()); c.close();
        shadowOf(widgets).getAppWidgetProviderFor(id);
        new WeatherThumb().onReceive(app, new android.content.Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        Host.runUntilLoaded();
        c = app.getContentResolver().query(com.symetia.products.telstraone.db.data.WeatherLocation.CONTENT_URI, null, "id = 5210", null, null);
        System.out.println("geelong rows after delete " + c.getCount()); c.close();
    }

    static void print(View v, String ind) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) System.out.println(ind + v.getClass().getSimpleName() + " '" + ((TextView) v).getText() + "'");
        else System.out.println(ind + v.getClass().getSimpleName() + " " + (v.getId() > 0 ? v.getResources().getResourceEntryName(v.getId()) : ""));
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i), ind + " ");
    }
}

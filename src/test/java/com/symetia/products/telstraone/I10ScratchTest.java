package com.symetia.products.telstraone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class I10ScratchTest {
    private final Application app = RuntimeEnvironment.getApplication();
    @Before
    public void setUp() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("onboardingDone", true).commit();
        Host.start();
        Host.runUntilLoaded();
    }
    @After
    public void tearDown() throws Exception { Host.reset(); }

    @Test
    public void a_boundOnly() throws Exception {
        shadowOf(AppWidgetManager.getInstance(app)).bindAppWidgetId(42, new ComponentName(app, MyAccountSmall.class));
        Host.launch(new Intent(app, BaseFragmentActivity.class));
        Host.runUntilLoaded();
        System.out.println("SCRATCH a done");
    }

    @Test
    public void b_weatherThumbOne() throws Exception {
        shadowOf(AppWidgetManager.getInstance(app)).bindAppWidgetId(41, new ComponentName(app, WeatherThumb.class));
        Host.runUntilLoaded();
        System.out.println("SCRATCH b bound");
        app.sendBroadcast(new Intent(app, WeatherThumb.class).setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {41}));
        Host.runUntilLoaded();
        System.out.println("SCRATCH b done");
    }
}

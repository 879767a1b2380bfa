package com.symetia.products.telstraone;

import static org.junit.Assert.*;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import au.com.boost.products.boostgo.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AboutJobTest {
    @Before
    public void setUp() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("onboardingDone", true).commit();
        Host.start();
        Host.runUntilLoaded();
    }

    @After
    public void tearDown() throws Exception {
        Host.reset();
    }

    @Test
    public void explore() throws Exception {
        FragmentActivity a = (FragmentActivity) Host.launch(new Intent(RuntimeEnvironment.getApplication(), BaseFragmentActivity.class));
        WeatherJobTest.openSection(a, "About");
        WeatherJobTest.dump(a);
        View theme = WeatherJobTest.brick(a, "Theme");
        theme.findViewById(R.id.sectionHeader).performClick();
        Host.runUntilLoaded();
        WeatherJobTest.dump(a);
        ((android.widget.CheckBox) theme.findViewById(R.id.checkboxSMS)).performClick();
        theme.findViewById(R.id.paygcurfew).performClick();
        theme.findViewById(R.id.sectionHeader).performClick();
        Host.runUntilLoaded();
        System.out.println("stored " + new com.google.gson.Gson().toJson(nl.qbusict.cupboard.CupboardFactory.cupboard().withContext(a).query(com.symetia.products.telstraone.db.data.AlertSettings.CONTENT_URI, com.symetia.products.telstraone.db.data.AlertSettings.class).list()));
        theme.findViewById(R.id.theme_selector_dark).performClick();
        Intent next = org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        System.out.println("next " + next + " " + next.getExtras());
        for (Intent b : org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) System.out.println("bc " + b);
        FragmentActivity b = (FragmentActivity) Host.launch(next);
        System.out.println("theme " + b.getThemeResId() + " dark=" + R.style.FoundationTheme_Dark);
        WeatherJobTest.dump(b);
    }
}

package com.symetia.products.telstraone;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.TextView;
import au.com.boost.products.boostgo.R;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class I9ScratchTest {
    @Before public void setUp() { Host.start(); }
    @After public void tearDown() throws Exception { Host.reset(); }
    @Test public void cold() throws Exception {
        SymetiaApp app = (SymetiaApp) RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("onboardingDone", true).commit();
        FragmentActivity a = (FragmentActivity) Host.launch(new Intent(app, BaseFragmentActivity.class));
        System.out.println("COLD title " + ((TextView) a.findViewById(R.id.text_view_account_status_title)).getText() + " / " + ((TextView) a.findViewById(R.id.text_view_account_status_description)).getText());
        for (Fragment f : a.getSupportFragmentManager().getFragments()) System.out.println("COLD frag " + f + " " + f.getArguments());
    }
}

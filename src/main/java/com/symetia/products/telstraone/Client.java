package com.symetia.products.telstraone;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

/**
 * Main entry point of the application. Shows the onboarding screen until onboarding is done,
 * otherwise redirects to the main activity.
 */
public class Client extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent lIntent = getIntent();

        // Check whether onboarding has been completed
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        // Without a stored flag (a first run), onboarding is shown while it is enabled.
        boolean onboardingCompleted = prefs.getBoolean("onboardingDone", !BaseFragmentActivity.onboardingEnabled);

        if (onboardingCompleted) {
            // An external intent is forwarded to the main activity as is
            if (lIntent != null && lIntent.getAction() != null && !lIntent.getAction().equals(Intent.ACTION_MAIN)) {
                lIntent.setClass(this, BaseFragmentActivity.class);
            } else {
                lIntent = new Intent(this, BaseFragmentActivity.class);
            }
        } else {
            // Otherwise, show onboarding fragment; it passes the action and panelID on
            lIntent = new Intent(this, OnboardingFragmentActivity.class).setAction(lIntent.getAction()).putExtras(lIntent);
        }
        startActivity(lIntent);
        // Finishing keeps this dispatcher off the back stack, so Back never returns to it.
        finish();
    }
}

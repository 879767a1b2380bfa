/*
 * Configuration screen for a weather widget that hosts a WeatherAddFragment in the content area
 * and passes it the widget id as "widgetId". On state save the location text is read from the
 * fragment's view, and after recreation it is handed to the new fragment as
 * "weatherAddLocationEntry".
 */
package com.symetia.products.telstraone.widgets;

import android.annotation.TargetApi;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.widget.AutoCompleteTextView;

import au.com.boost.products.boostgo.R;

import com.symetia.products.telstraone.panels.WeatherAddFragment;

public class ConfigureWeather extends FragmentActivity {
    private static final String TAG = ConfigureWeather.class.getSimpleName();

    @Override
    @TargetApi(21)
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Find the widgetId from the intent.
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        int widgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);

        // prepare the result for the widget manager
        Intent resultValue = new Intent();
        // Unlike the news and sport screens, the cancelled result here carries the real widget id.
        // This activity never sets RESULT_OK itself.
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);

        // Set result to cancel by default
        setResult(RESULT_CANCELED, resultValue);

        // arguments for the fragment
        Bundle bundle = new Bundle();
        bundle.putInt("widgetId", widgetId);

        // The saved text is passed on only when there is saved state and the device runs Lollipop
        // or newer; otherwise the fragment gets only the id.
        if (savedInstanceState != null && android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // restore the location text entered before
            bundle.putString("weatherAddLocationEntry", savedInstanceState.getString("weatherAddLocationEntry", ""));
        }

        // now actually show the fragment based on the bundle
        final FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        WeatherAddFragment fragment = new WeatherAddFragment();
        fragment.setArguments(bundle);
        // replace removes whatever fragment the container already holds, so after recreation only
        // the new fragment with the restored text remains.
        fragmentTransaction.replace(android.R.id.content, fragment);
        fragmentTransaction.commit();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        //save entered value
        AutoCompleteTextView textView = (AutoCompleteTextView) findViewById(R.id.weatherAddLocationEntry);
        // Reads the fragment's entry field by id; the key matches the one onCreate reads back.
        outState.putString("weatherAddLocationEntry", textView.getText().toString());
        super.onSaveInstanceState(outState);
    }
}

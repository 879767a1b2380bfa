/*
 * Turns widget lifecycle callbacks into bus events. Placement, updates and update broadcasts each
 * post a request to refresh the weatherdata config. Each deleted widget gets one location-removal
 * event, and a touch broadcast shows a toast with the touched item index. No widget views are
 * built here; all work goes to bus subscribers.
 */
package com.symetia.products.telstraone;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.Toast;

import com.symetia.products.telstraone.events.RemoveWeatherLocationEvent;
import com.symetia.products.telstraone.events.RequestNetworkCheckForUpdateEvent;
import com.symetia.products.telstraone.util.BusProvider;

public class WeatherThumbLarge extends AppWidgetProvider {


    private static final String TAG = WeatherThumbLarge.class.getSimpleName();
    /**
     * Passed as the second argument of each refresh request; it is not assigned in this class.
     */
    private String weatherId;
    /**
     * Config name used by every refresh request this provider posts.
     */
    private String weatherConfigName = "weatherdata";

    public WeatherThumbLarge() {
        super();
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);

        // Posts one removal event per deleted widget, reading its location id from the "Symetia"
        // preferences.
        for (int appWidgetId: appWidgetIds){

            SharedPreferences prefs = context.getSharedPreferences(
                    "Symetia",
                    Context.MODE_PRIVATE);
            // Returns -1 when no location id was stored for this id, and the event is posted with it
            // anyway.
            int locationId = prefs.getInt("WIDGET_TYPE" + appWidgetId, -1);
            RemoveWeatherLocationEvent event = new RemoveWeatherLocationEvent(locationId);
            BusProvider.getBus().post(event);

        }
    }

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        // Placing the first instance posts the same refresh request as onUpdate.
        RequestNetworkCheckForUpdateEvent event = new RequestNetworkCheckForUpdateEvent(weatherConfigName, weatherId, true);
        BusProvider.getBus().post(event);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

        // After the superclass has handled them, broadcasts with no action are ignored here.
        if (intent.getAction() != null) {
            if (intent.getAction().equals("WeatherWidget.TOUCH_ACTION")) {
                int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);

                // Toast the item that was clicked
                Toast.makeText(context, "Touched view "
                        + intent.getIntExtra("WeatherWidget.EXTRA_ITEM", 0), Toast.LENGTH_SHORT).show();

            } else if (intent.getAction().equals(AppWidgetManager.ACTION_APPWIDGET_UPDATE)) {

                RequestNetworkCheckForUpdateEvent event = new RequestNetworkCheckForUpdateEvent(weatherConfigName, weatherId, true);
                BusProvider.getBus().post(event);

            }
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        RequestNetworkCheckForUpdateEvent event = new RequestNetworkCheckForUpdateEvent(weatherConfigName, weatherId, true);
        BusProvider.getBus().post(event);
    }
}

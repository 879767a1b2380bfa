/*
 * Builds and pushes a weather widget's RemoteViews once up to four forecast icons have been
 * fetched. loadImages creates the bitmap and loaded arrays and starts one Volley ImageLoader
 * request per non-null URL. Each request reports back through a WeatherImageListener to
 * onImageComplete, which therefore must only run after loadImages. When every slot is marked
 * loaded, it picks the light or dark layout and fills location, temperature and one forecast row
 * per day. It then attaches a PendingIntent that opens BaseFragmentActivity with the weather data
 * and hands the views to AppWidgetManager.
 */
package com.symetia.products.telstraone.widgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.widget.RemoteViews;

import au.com.boost.products.boostgo.R;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.symetia.products.telstraone.BaseFragmentActivity;
import com.symetia.products.telstraone.db.data.WeatherData;
import com.symetia.products.telstraone.db.data.WeatherForecast;
import com.symetia.products.telstraone.util.BitmapLruCache;
import com.symetia.products.telstraone.util.ContentManager;
import com.symetia.products.telstraone.util.OmnitureTracker;
import com.symetia.products.telstraone.util.ThemeManager;
import com.symetia.products.telstraone.util.UiHelper;

public class WeatherWidgetUpdater  {
    private static final String TAG = WeatherWidgetUpdater.class.getSimpleName();
    AppWidgetManager appWidgetManager;
    WeatherData weatherData;
    RequestQueue requestQueue;
    ImageLoader imageLoader;

    private Bitmap[] bitmaps;
    private boolean[] loaded;
    String mPackageName;
    private Context mContext;

    private int appWidgetId;
    public WeatherWidgetUpdater(String packageName, int appWidgetId, WeatherData weatherData,
                                AppWidgetManager appWidgetManager, Context context) {
        this.appWidgetId = appWidgetId;
        requestQueue = ContentManager.getRequestQueue();
        imageLoader = new ImageLoader(requestQueue, BitmapLruCache.getInstance(context));
        this.appWidgetManager = appWidgetManager;
        this.weatherData = weatherData;
        mPackageName = packageName;
        mContext = context;

    }

    public final void loadImages(String[] urls)
    {
        // Exactly four slots, so urls must hold at least four entries; forecast rows are matched
        // to these slots by position.
        bitmaps = new Bitmap[4];
        loaded = new boolean[4];

        int imageCount = 0;
        // imageCount always equals index here, so slot n belongs to urls[n].
        for(int index = 0; index < 4; index++)
        {
            String url = urls[index];
            loaded[imageCount] = false;
            WeatherImageListener listener = new WeatherImageListener(this, imageCount);

            if(url != null)
            {
                // Icons are requested scaled to 60dp square; a cached image can be delivered to
                // the listener within this call.
                imageLoader.get(url, listener, UiHelper.dpToPx(60), UiHelper.dpToPx(60));
            }
            else
            {
                // A null URL is marked done without any callback, so the update can only fire from
                // a listener call made after all four slots are marked.
                loaded[imageCount] = true;
            }

            imageCount++;
        }
    }

    public final void onImageComplete(int index, Bitmap bitmap)
    {
        Log.v(TAG, "imageComplete (" + index + ":" + (bitmap != null));
        // Marking and storing happen before the check, so the last slot to report triggers the
        // update.
        loaded[index] = true;
        bitmaps[index] = bitmap;

        boolean allDone = true;
        // For example, loaded = true, true, false, true leaves allDone false and nothing is pushed
        // yet.
        for(boolean check : loaded)
        {
            allDone = allDone && check;
        }

        if (allDone)
        {
            RemoteViews views  ;

            if(ThemeManager.loadTheme(mContext).equals("Dark")) {
                views    = new RemoteViews(mPackageName, R.layout.widget_weather_dark);
            }else{
                views = new RemoteViews(mPackageName, R.layout.widget_weather);
            }

            views.setTextViewText(R.id.weather_widget_location, weatherData.name);
            // For example, tempC 23.4 shows as "23C".
            views.setTextViewText(R.id.weather_widget_temp, Math.round(weatherData.tempC) + "C");

            // Clearing the detail section stops rows from piling up when the same widget is
            // updated again.
            views.removeAllViews(R.id.weather_widget_detail_section);

            int i = 0;
            for(WeatherForecast forecast : weatherData.forecast)
            {
                RemoteViews detailViews;
                if(ThemeManager.loadTheme(mContext).equals("Dark")) {
                    detailViews  = new RemoteViews(mPackageName, R.layout.weather_widget_detail_view_forecast_dark);
                }else{
                    detailViews = new RemoteViews(mPackageName, R.layout.weather_widget_detail_view_forecast);

                }

                Log.v(TAG,"Adding Forecast Image " + forecast.forecastDayName);
                // Shows the day's first letter over the maximum: "Monday" with 25 becomes "M",
                // newline, "25°"; an empty day name would throw here.
                detailViews.setTextViewText(R.id.forecastText, forecast.forecastDayName.substring(0, 1) + "\n" + forecast.tempMaxC + "°");
                // With no bitmap for this slot, the row keeps whatever image its layout defines.
                if(bitmaps[i] != null)
                {
                    detailViews.setImageViewBitmap(R.id.forecastImage, bitmaps[i]);
                }
                views.addView(R.id.weather_widget_detail_section, detailViews);
                i++;
            }

            Intent intentWidgetClick = new Intent(mContext, BaseFragmentActivity.class);
            intentWidgetClick.setAction("com.symetia.products.telstraone.OPEN_PANEL");
            intentWidgetClick.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);

            //Analytics
            intentWidgetClick.putExtra("omniture_section", OmnitureTracker.widgetWeatherScreen.section);
            intentWidgetClick.putExtra("omniture_action", OmnitureTracker.AnalyticsAction.CLICK_WEATHER_WIDGET.trackingName);
            intentWidgetClick.putExtra("omniture_detail", "weather");
            intentWidgetClick.putExtra("panelID", "weatherdata");
            intentWidgetClick.putExtra("weatherDetail", true);
            intentWidgetClick.putExtra("weatherID", weatherData.itemId);

            Bundle extras = new Bundle();
            extras.putString("contentType", "weatherdata");
            extras.putParcelable("WeatherData", weatherData);

            intentWidgetClick.putExtra("weatherdetail_bundle",extras);

            // Using appWidgetId as the request code keeps one PendingIntent per widget, and
            // FLAG_UPDATE_CURRENT replaces its extras with the ones just set.
            views.setOnClickPendingIntent(R.id.weather_widget, PendingIntent
                    .getActivity(mContext, appWidgetId, intentWidgetClick,
                            PendingIntent.FLAG_UPDATE_CURRENT));
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }
    }

    /**
     * Ties a Volley image response to its slot index so the owner knows which forecast it belongs
     * to.
     */
    public final class WeatherImageListener implements ImageLoader.ImageListener
    {
        private int index;

        private WeatherWidgetUpdater owner;

        public WeatherImageListener(WeatherWidgetUpdater updater, int index)
        {
            this.index = index;
            owner = updater;
        }

        @Override
        public final void onResponse(ImageLoader.ImageContainer imageContainer, boolean isImmediate)
        {
            // Volley can call this with isImmediate true before a download finishes; whatever the
            // container holds, possibly null, is passed on.
            Bitmap bitmap = imageContainer.getBitmap();
            owner.onImageComplete(index, bitmap);
        }

        @Override
        public final void onErrorResponse(VolleyError volleyError)
        {
            // A failed request still marks its slot done with no bitmap, so one bad icon does not
            // hold back the widget update.
            owner.onImageComplete(index, null);
        }
    }
}

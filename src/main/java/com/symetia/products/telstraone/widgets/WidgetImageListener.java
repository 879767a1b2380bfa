/*
 * Turns the result of a Volley ImageLoader request into the legacy single-item widget view: the
 * stored title, the loaded bitmap when present, and a tap that launches the stored intent. Volley
 * may call onResponse twice, first immediately with no bitmap and then with the loaded one, and
 * each call redraws the whole widget.
 */
package com.symetia.products.telstraone.widgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import au.com.boost.products.boostgo.R;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;

public class WidgetImageListener implements ImageLoader.ImageListener {

    private static String TAG = WidgetImageListener.class.getSimpleName();

    Intent launchIntent;
    AppWidgetManager widgetManager;
    int widgetId;
    Context mContext;
    String itemTitle;


    /**
     * appWidgetId is the id of the widget to update.
     */
    public WidgetImageListener(Context context, Intent intent, AppWidgetManager appWidgetManager, int appWidgetId, String title) {
        super();
        mContext = context;
        launchIntent = intent;
        widgetManager = appWidgetManager;
        widgetId = appWidgetId;
        itemTitle = title;
    }

    @Override
    public void onResponse(ImageLoader.ImageContainer imageContainer, boolean isImmediate) {

        RemoteViews remoteViews = new RemoteViews(mContext.getPackageName(), R.layout.widget_newssport_legacy);
        remoteViews.getLayoutId();
        remoteViews.setTextViewText(R.id.widget_title, itemTitle);
        // On the immediate call the bitmap can be null, so only the title is shown until the
        // second call.
        if (imageContainer.getBitmap() != null) {
            remoteViews.setImageViewBitmap(R.id.widget_image, imageContainer.getBitmap());
        }

        launchIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        // Using the widget id as the request code keeps each widget's PendingIntent separate.
        PendingIntent launchPendingIntent = PendingIntent.getActivity(mContext, widgetId, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.widget_item, launchPendingIntent);

        widgetManager.updateAppWidget(widgetId, remoteViews);
    }

    /**
     * An error leaves the widget as it was last drawn.
     */
    @Override
    public void onErrorResponse(VolleyError volleyError) {

    }

}

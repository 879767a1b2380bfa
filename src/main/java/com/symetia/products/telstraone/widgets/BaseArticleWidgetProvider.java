/*
 * Home-screen widget provider that shows the account's mobile data usage. Update broadcasts and
 * onUpdate post a RequestNetworkCheckForUpdateEvent on the shared Otto bus. Redraws come from
 * DataUsageEvents received in onDataUsageEvent, which renders every widget of this class through
 * updateWidgetViews. The bus is a static field that only the first instance built registers on.
 * The Context used for redrawing is the instance field set by onEnabled or onReceive and cleared
 * by onDisabled. Three shared-preference flags can hide the 50%, 85% and 100% banners, and they
 * are cleared once usage drops below 50%.
 */
package com.symetia.products.telstraone.widgets;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import au.com.boost.products.boostgo.R;

import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;
import com.symetia.products.telstraone.db.data.ContentFeed;
import com.symetia.products.telstraone.db.data.DataUsage;
import com.symetia.products.telstraone.db.data.MdumData;
import com.symetia.products.telstraone.events.DataUsageEvent;
import com.symetia.products.telstraone.events.RequestNetworkCheckForUpdateEvent;
import com.symetia.products.telstraone.util.BusProvider;
import com.symetia.products.telstraone.util.ObjectStore;
import com.symetia.products.telstraone.util.traffic.DataUsageMonitor;

public class BaseArticleWidgetProvider extends AppWidgetProvider {
    /**
     * Action and extra for touch broadcasts. onReceive only shows a toast with the extra's view
     * index, which defaults to 0.
     */
    public static final String WIDGET_MYACCOUNT_TOUCH_ACTION = "MyAccountWidget.TOUCH_ACTION";
    public static final String WIDGET_MYACCOUNT_EXTRA_ITEM = "MyAccountWidget.EXTRA_ITEM";
    /**
     * Preference keys for the hidden flags of the 50%, 85% and 100% banners respectively, read and
     * reset in updateWidgetViews.
     */
    protected static final String WIDGET_MYACCOUNT_PROPERTY_ISWARNINGHIDDEN = "PropertyIsWarningHidden";
    protected static final String WIDGET_MYACCOUNT_PROPERTY_ISALERTHIDDEN = "PropertyIsAlertHidden";
    protected static final String WIDGET_MYACCOUNT_PROPERTY_ISALERTALERTHIDDEN = "PropertyIsAlertAlertHidden";
    private static final String TAG = BaseArticleWidgetProvider.class.getSimpleName();
    /**
     * Static, so every instance of the provider shares it. Whichever instance first finds it null
     * registers itself, and instances built later are not registered as subscribers.
     */
    private static Bus eventBus;
    /**
     * Context for redrawing from bus events. onDataUsageEvent does nothing while it is null:
     * before onEnabled or onReceive has run on this instance, and after onDisabled.
     */
    private Context mContext;

    public BaseArticleWidgetProvider() {
        if (null == eventBus) {
            eventBus = BusProvider.getBus();
            eventBus.register(this);
        }
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
    }

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
        mContext = null;
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        mContext = context;
        if (null == eventBus) {
            eventBus = BusProvider.getBus();
            eventBus.register(this);
        }
    }

    /**
     * Handles touch and update broadcasts for the widget
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // The superclass dispatches the standard widget broadcasts to onUpdate, onEnabled,
        // onDisabled and onDeleted. An ACTION_APPWIDGET_UPDATE broadcast that carries widget ids
        // therefore reaches requestNetworkUpdate twice: once through onUpdate and once through the
        // branch below.
        super.onReceive(context, intent);

        // Stored before the action checks, so a DataUsageEvent handled later by this instance can
        // redraw even if onEnabled never ran on it.
        mContext = context;
        AppWidgetManager.getInstance(context);

        final String action = intent.getAction();

        if (action != null) {
            if (action.equals(WIDGET_MYACCOUNT_TOUCH_ACTION)) {
                intent.getIntExtra("appWidgetId", AppWidgetManager.INVALID_APPWIDGET_ID);
                int viewIndex = intent.getIntExtra(WIDGET_MYACCOUNT_EXTRA_ITEM, 0);
                Toast.makeText(context, "Touched view " + viewIndex, Toast.LENGTH_SHORT).show();
            } else if (action.equals(AppWidgetManager.ACTION_APPWIDGET_UPDATE)) {
                requestNetworkUpdate();
            }
        }
    }

    /**
     * Default widget update method
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        requestNetworkUpdate();
    }

    /**
     * Posts a network update request for the account feed on the event bus
     */
    private static void requestNetworkUpdate() {
        // The request takes its content type and URL from the feed stored under "myaccount"; before that
        // feed exists FoundationService fills in the account URL for an empty one.
        ContentFeed contentFeed = (ContentFeed) ObjectStore.get("myaccount");
        RequestNetworkCheckForUpdateEvent requestNetworkCheckForUpdateEvent = contentFeed == null
                ? new RequestNetworkCheckForUpdateEvent("myaccount", "")
                : new RequestNetworkCheckForUpdateEvent(contentFeed.contentType, contentFeed.contentURL);
        // Uses the static bus, which the constructor has already set by the time any instance
        // method calls this.
        eventBus.post(requestNetworkCheckForUpdateEvent);
    }

    /**
     * Update widget view
     */
    private static void updateWidgetViews(DataUsageEvent dataUsageEvent, Context context, AppWidgetManager mgr, int[] appWidgetIds) {
        // onDataUsageEvent has already checked both values for null. usedPercent drives the banner
        // choice, the colour of the main bar and the flag reset.
        MdumData mdumData = dataUsageEvent.getmMdumData();
        DataUsage dataUsage = dataUsageEvent.getCurrentDataValue();
        int usedPercent = mdumData.usedPercent;


        //Loop through Widget Ids and update each
        for (int widgetId : appWidgetIds) {
            // The dismissal flags are shared by all widget instances through the "Symetia"
            // preferences file.
            SharedPreferences settings = context.getSharedPreferences("Symetia", Context.MODE_PRIVATE);
            Boolean isWarningHidden = settings.getBoolean(WIDGET_MYACCOUNT_PROPERTY_ISWARNINGHIDDEN, false);
            Boolean isAlertHidden = settings.getBoolean(WIDGET_MYACCOUNT_PROPERTY_ISALERTHIDDEN, false);
            Boolean isAlertAlertHidden = settings.getBoolean(WIDGET_MYACCOUNT_PROPERTY_ISALERTALERTHIDDEN, false);

            //Check whether the warnings need to be shown again
            if ((isWarningHidden || isAlertHidden) && usedPercent < 50) {
                isWarningHidden = false;
                isAlertHidden = false;
                isAlertAlertHidden = false;

                SharedPreferences.Editor editor = settings.edit();

                //Save data
                editor.putBoolean(WIDGET_MYACCOUNT_PROPERTY_ISALERTALERTHIDDEN, isAlertAlertHidden);
                editor.putBoolean(WIDGET_MYACCOUNT_PROPERTY_ISALERTHIDDEN, isAlertHidden);
                editor.putBoolean(WIDGET_MYACCOUNT_PROPERTY_ISWARNINGHIDDEN, isWarningHidden);

                editor.apply();
            }

            RemoteViews rv;
            // Picks one banner layout by band, skipping a band whose flag is set. Example:
            // usedPercent 90 with the 85% flag set matches no branch, because the last one needs
            // at least 100, and falls to the plain widget_myaccount layout. usedPercent 120 uses
            // the alert layout titled "Over 100% Used".
            if (!isWarningHidden && usedPercent >= 50 && usedPercent < 85) {
                rv = new RemoteViews(context.getPackageName(), R.layout.myaccount_frame);

                rv.setTextViewText(R.id.notification_title, "Over 50% Used");
                rv.setTextViewText(R.id.notification_text, "Tap here to find ways to manage your usage and data packs");
            } else if (!isAlertHidden && usedPercent >= 85 && usedPercent < 100) {
                rv = new RemoteViews(context.getPackageName(), R.layout.myaccount_frame_alert);

                rv.setTextViewText(R.id.notification_title, "Over 85% Used");
                rv.setTextViewText(R.id.notification_text, "Tap here to find ways to manage your usage and data packs");
            } else if (!isAlertAlertHidden && usedPercent >= 100) {
                rv = new RemoteViews(context.getPackageName(), R.layout.myaccount_frame_alert);
                rv.setTextViewText(R.id.notification_title, "Over 100% Used");
                rv.setTextViewText(R.id.notification_text, "Tap here to find ways to manage your usage and data packs");
            } else {
                rv = new RemoteViews(context.getPackageName(), R.layout.widget_myaccount);
            }
            // These calls apply to whichever layout was chosen, so the data section is filled in
            // the banner and plain layouts alike.
            rv.setViewVisibility(R.id.myaccount_text, View.GONE);
            rv.setViewVisibility(R.id.myaccount_widget_data_section, View.VISIBLE);
            rv.setViewVisibility(R.id.myaccount_widget_quota, View.VISIBLE);
            rv.setTextViewText(R.id.myaccount_widget_quota, mdumData.quota);
            // usedBytes is multiplied by 1000 as a long before formatting. The quota is shown as
            // MdumData holds it, and the remaining amount gets " left" appended.
            rv.setTextViewText(R.id.myaccount_widget_gbused, DataUsageMonitor.formatBytes(mdumData.usedBytes * 1000L) + " used");
            rv.setTextViewText(R.id.myaccount_widget_gbleft, mdumData.remainingamount + " left");

            long usedEstimatePercent;

            // A quota of zero gives an estimate of 0 instead of dividing by it. The estimate is
            // added to usedPercent for the second set of bars below.
            if (mdumData.quotaBytes != 0) {
                usedEstimatePercent = ((dataUsage.getMobileUsage() / mdumData.quotaBytes) / 10L);
            } else {
                usedEstimatePercent = 0;
            }
            rv.setTextViewText(R.id.myaccount_widget_estimate, "(" + usedEstimatePercent + "% est)");

            // Only counts above 1 get the plural, so 1 shows "1 day left" and 0 shows "0 day
            // left".
            if (mdumData.daysleft > 1) {
                rv.setTextViewText(R.id.myaccount_widget_daysleft, mdumData.daysleft + " days left");
            } else {
                rv.setTextViewText(R.id.myaccount_widget_daysleft, mdumData.daysleft + " day left");
            }

            // Exactly one of the green, yellow and red frames is made visible, with its bar at
            // usedPercent out of 100. The bands use the same 50 and 85 thresholds as the banners.
            if (usedPercent < 50) {
                rv.setProgressBar(R.id.progbar_green, 100, usedPercent, false);
                rv.setViewVisibility(R.id.progbar_green_frame, View.VISIBLE);
                rv.setViewVisibility(R.id.progbar_yellow_frame, View.GONE);
                rv.setViewVisibility(R.id.progbar_red_frame, View.GONE);
            } else if (usedPercent >= 50 && usedPercent < 85) {
                rv.setProgressBar(R.id.progbar_yellow, 100, usedPercent, false);
                rv.setViewVisibility(R.id.progbar_green_frame, View.GONE);
                rv.setViewVisibility(R.id.progbar_yellow_frame, View.VISIBLE);
                rv.setViewVisibility(R.id.progbar_red_frame, View.GONE);
            } else if (usedPercent >= 85) {
                rv.setProgressBar(R.id.progbar_red, 100, usedPercent, false);
                rv.setViewVisibility(R.id.progbar_green_frame, View.GONE);
                rv.setViewVisibility(R.id.progbar_yellow_frame, View.GONE);
                rv.setViewVisibility(R.id.progbar_red_frame, View.VISIBLE);
            }

            // The cross and secondary bars show usage plus the estimate and pick their colour band
            // on their own, apart from the main bar. Example: usedPercent 40 and estimate 15 give
            // 55, so the main bar is green at 40 while the yellow cross frame shows 55.
            if (usedPercent + usedEstimatePercent < 50) {
                rv.setProgressBar(R.id.progbar_green_cross, 100, (int) (usedPercent + usedEstimatePercent), false);
                rv.setProgressBar(R.id.progbar_green_secondary, 100, (int) (usedEstimatePercent + usedPercent), false);
                rv.setViewVisibility(R.id.progbar_green_cross_frame, View.VISIBLE);
                rv.setViewVisibility(R.id.progbar_yellow_cross_frame, View.GONE);
                rv.setViewVisibility(R.id.progbar_red_cross_frame, View.GONE);
            } else if (usedPercent + usedEstimatePercent >= 50 && usedPercent + usedEstimatePercent < 85) {
                rv.setProgressBar(R.id.progbar_yellow_cross, 100, (int) (usedPercent + usedEstimatePercent), false);
                rv.setProgressBar(R.id.progbar_yellow_secondary, 100, (int) (usedEstimatePercent + usedPercent), false);
                rv.setViewVisibility(R.id.progbar_green_cross_frame, View.GONE);
                rv.setViewVisibility(R.id.progbar_yellow_cross_frame, View.VISIBLE);
                rv.setViewVisibility(R.id.progbar_red_cross_frame, View.GONE);
            } else if (usedPercent + usedEstimatePercent >= 85) {
                rv.setProgressBar(R.id.progbar_red_cross, 100, (int) (usedPercent + usedEstimatePercent), false);
                rv.setProgressBar(R.id.progbar_red_secondary, 100, (int) (usedEstimatePercent + usedPercent), false);
                rv.setViewVisibility(R.id.progbar_green_cross_frame, View.GONE);
                rv.setViewVisibility(R.id.progbar_yellow_cross_frame, View.GONE);
                rv.setViewVisibility(R.id.progbar_red_cross_frame, View.VISIBLE);
            }

            rv.getLayoutId();
            //Instruct the widget manager to update the widget
            mgr.updateAppWidget(widgetId, rv);
        }
    }

    /**
     * Event handler for data update
     */
    @Subscribe
    public void onDataUsageEvent(DataUsageEvent dataUsageEvent) {
        //Update and re-render
        if (null != mContext && dataUsageEvent.getmMdumData() != null && dataUsageEvent.getCurrentDataValue() != null) {
            // Redraws every widget id registered for this provider class, using the stored
            // context. An event without both the account's and the device's usage leaves them.
            updateWidgetViews(dataUsageEvent, mContext, AppWidgetManager.getInstance(mContext), AppWidgetManager.getInstance(mContext).getAppWidgetIds(new ComponentName(mContext, BaseArticleWidgetProvider.class)));
        }
    }
}

/*
 * Drives the account home-screen widget. Widget lifecycle broadcasts and callbacks call
 * requestUpdate, which posts a network request event on the shared bus; it picks the event type
 * from the feed cached in ObjectStore under "myaccount". The static updateWidgets and
 * updatePrepaidWidgets methods take feed or prepaid data from their caller and redraw every given
 * widget id with fresh RemoteViews. On Android O and later, the enabled and deleted broadcasts
 * also schedule or cancel a background job through WidgetJobHelper. Taps on the widget are wrapped
 * in PendingIntents aimed at LaunchIntentHandler, which carry the panel id and analytics extras.
 */
package com.symetia.products.telstraone;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import au.com.boost.products.boostgo.R;

import com.symetia.products.telstraone.db.data.BaseBrickViewData;
import com.symetia.products.telstraone.db.data.ContentFeed;
import com.symetia.products.telstraone.db.data.INetworkSupplied;
import com.symetia.products.telstraone.db.data.PrePaidPlanInfo;
import com.symetia.products.telstraone.db.data.PrePaidUsage;
import com.symetia.products.telstraone.events.RequestNetworkCheckForUpdateEvent;
import com.symetia.products.telstraone.events.RequestNetworkNotifyUpdateEvent;
import com.symetia.products.telstraone.jobScheduler.WidgetJobHelper;
import com.symetia.products.telstraone.util.LaunchIntentHandler;
import com.symetia.products.telstraone.util.BusProvider;
import com.symetia.products.telstraone.util.OmnitureTracker;
import com.symetia.products.telstraone.util.ServiceUrls;
import com.symetia.products.telstraone.util.ObjectStore;
import com.symetia.products.telstraone.views.BrickDataTypes;

import java.text.SimpleDateFormat;
import java.util.Date;

public class MyAccount extends AppWidgetProvider {

    private static final String TAG = MyAccount.class.getSimpleName();

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
    }

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        // The first widget instance asks for a non-forced update, so a cached feed is checked
        // rather than refetched.
        requestUpdate(false);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        // super.onReceive has already dispatched the broadcast to the typed callbacks, so a
        // broadcast without an action stops here.
        if (intent.getAction() == null) return;
        if (intent.getAction().equals(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED)) {
            // An options change from the broadcast is forced, which skips the cached feed and
            // always requests a fresh notify-update.
            requestUpdate(true);
        } else if (intent.getAction().equals(AppWidgetManager.ACTION_APPWIDGET_UPDATE)) {
            requestUpdate(false);
        } else if (intent.getAction().equals(AppWidgetManager.ACTION_APPWIDGET_DELETED)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // The widget job is cancelled only when WidgetJobHelper.hasServiceData reports
                // false.
                if (WidgetJobHelper.isOreoOrLater() && (!WidgetJobHelper.hasServiceData(context))) {
                    WidgetJobHelper.cancelWidgetJob(context);
                }
            }
        } else if (intent.getAction().equals(AppWidgetManager.ACTION_APPWIDGET_ENABLED)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (WidgetJobHelper.isOreoOrLater()) {
                    // Enabling the widget schedules the periodic job on O and later; it is
                    // cancelled again in the deleted branch above.
                    WidgetJobHelper.scheduleWidgetJob(context);
                }
            }
        }
    }


    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        requestUpdate(false);// make sure we update
        // initially show the widget without content until the feed arrives.
        updateViews(null, context, appWidgetManager, appWidgetIds);
    }

    @Override
    @TargetApi(16)
    public void onAppWidgetOptionsChanged (Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions){
        // A non-forced request is posted before the base class handles the new options.
        requestUpdate(false);
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
    }

    // Uses the cached feed to check for updates, unless there is none or the update is forced.
    private static void requestUpdate(Boolean forced_) {
        ContentFeed feed = (ContentFeed) ObjectStore.get("myaccount");
        // With a cached feed, a check-for-update event is posted for its own content type. Without
        // one, or when forced, a notify-update for "myaccount" is posted instead.
        if (feed != null && !forced_) {
            // For example, a cached feed with an empty contentURL falls back to the account URL
            // from ServiceUrls.
            String url = TextUtils.isEmpty(feed.contentURL) ? ServiceUrls.getMyAccountUrl() : feed.contentURL;
            RequestNetworkCheckForUpdateEvent event = new RequestNetworkCheckForUpdateEvent(feed.contentType, url, true);
            BusProvider.getBus().post(event);
        } else {
            RequestNetworkNotifyUpdateEvent event = new RequestNetworkNotifyUpdateEvent("myaccount", ServiceUrls.getMyAccountUrl(), true, true);
            BusProvider.getBus().post(event);
        }
    }

    /**
     * Redraws only when the feed has at least one content item and a header brick. An empty or
     * null feed leaves the widgets as they are.
     */
    public static void updateWidgets(ContentFeed feed, Context context_, AppWidgetManager appWidgetManager_, int[] appWidgetIds_) {
        if (feed != null && feed.content != null && feed.content.size() != 0) {
            // The header brick found here must be the data-layer MyAccount type, because the cast
            // throws otherwise.
            com.symetia.products.telstraone.db.data.MyAccount pb =
                    (com.symetia.products.telstraone.db.data.MyAccount) findBrick(feed, BrickDataTypes.BRICK_TYPE_DATA_HEADER);
            if (pb == null) return;
            updateViews(pb, context_, appWidgetManager_, appWidgetIds_);
        }
    }

    /**
     * Returns the first content item whose normal layout type equals the key, or null if none
     * match or the feed or its content is null.
     */
    private static BaseBrickViewData findBrick(ContentFeed feed_, int brickTypeKey_) {
        if(feed_ == null || feed_.content == null) return null;
        for(INetworkSupplied sup : feed_.content){
            // Every content item must be a BaseBrickViewData; the cast throws on any other type
            // before the match is tested.
            BaseBrickViewData td = (BaseBrickViewData) sup;
            if(td.layoutType_normal == brickTypeKey_) return td;
        }
        return null;
    }

    /**
     * A null action becomes OPEN_PANEL. The analytics action and detail come from the brick when
     * it has them, and fixed widget defaults are used otherwise.
     */
    private static PendingIntent createPendingIntent( Context context_, String action_, int appWidgetId_, com.symetia.products.telstraone.db.data.MyAccount feed_){
        Intent intent = new Intent(context_, LaunchIntentHandler.class);
        if (action_ != null) {
            intent.setAction(action_);
        } else {
            intent.setAction("com.symetia.products.telstraone.OPEN_PANEL");
        }
        // LaunchIntentHandler reads the widget id and panelID "myaccount" to know which panel to
        // open.
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId_);
        intent.putExtra("panelID", "myaccount");
        // omniture analytics
        intent.putExtra("omniture_section", OmnitureTracker.widgetMyDeviceScreen.section);
        if(feed_ != null && feed_.omnitureAction != null){
            intent.putExtra("omniture_action", feed_.omnitureAction);
        }else{
            intent.putExtra("omniture_action", OmnitureTracker.AnalyticsAction.CLICK_MYDEVICE_WIDGET.trackingName);
        }
        if(feed_ != null && feed_.omnitureDetail != null){
            intent.putExtra("omniture_detail", feed_.omnitureDetail);
        }else{
            intent.putExtra("omniture_detail", "my device");
        }
        // The widget id is the request code, so each widget gets its own PendingIntent. The
        // refresh and panel intents differ by action, so they stay separate. FLAG_UPDATE_CURRENT
        // replaces the extras of an existing match.
        return PendingIntent.getActivity(context_, appWidgetId_, intent, PendingIntent.FLAG_UPDATE_CURRENT);

    }


    private static void updateViews(
            com.symetia.products.telstraone.db.data.MyAccount brick_,
            Context context_, AppWidgetManager appWidgetManager_, int[] appWidgetIds_) {

        // Each widget id gets its own RemoteViews, so each click intent carries that widget's id.
        for (int appWidgetId : appWidgetIds_) {

            RemoteViews views = new RemoteViews(context_.getPackageName(), R.layout.widget_myaccount);

            // The title is rendered as HTML. It is set only when non-empty, so the layout text
            // stays otherwise.
            if (brick_ != null && ! TextUtils.isEmpty(brick_.title)) {
                views.setTextViewText(R.id.myaccount_text, Html.fromHtml(brick_.title));
            }

            // A brick with an actionUrl opens that URL through LaunchIntentHandler. Without one,
            // the tap opens the account panel via createPendingIntent.
            if(brick_ != null && ! TextUtils.isEmpty(brick_.actionUrl)) {
                Intent intent = new Intent(context_, LaunchIntentHandler.class);
                intent.putExtra("omniture_section", OmnitureTracker.widgetMyDeviceScreen.section);
                intent.putExtra("omniture_action", brick_.omnitureAction);
                intent.putExtra("omniture_detail", brick_.omnitureDetail);

                // The launched screen keeps no history entry and does not appear in recents.
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                intent.setAction(LaunchIntentHandler.launchUrlAction);
                intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                intent.putExtra(LaunchIntentHandler.articleUrlExtra, brick_.actionUrl);
                PendingIntent pendingIntent = PendingIntent.getActivity(context_, appWidgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                views.setOnClickPendingIntent(R.id.mydevice_widget, pendingIntent);
            }else{
                views.setOnClickPendingIntent(R.id.mydevice_widget, createPendingIntent(context_, null, appWidgetId, brick_));
            }

            // The refresh button always sends the "prepaidUpdateIntent" action with default
            // analytics, whatever brick is shown.
            views.setOnClickPendingIntent(R.id.widget_refresh, createPendingIntent( context_, "prepaidUpdateIntent", appWidgetId, null));

            appWidgetManager_.updateAppWidget(appWidgetId, views);
        }
    }

    public static void updatePrepaidWidgets(
            PrePaidPlanInfo prePaidPlanInfo,
            PrePaidUsage prePaidUsage,
            ContentFeed feed,
            Context context_,
            AppWidgetManager appWidgetManager_,
            int[] appWidgetIds_) {

        // The icon-text-button brick supplies only analytics for the tap intent. If it is null,
        // createPendingIntent uses its defaults.
        com.symetia.products.telstraone.db.data.MyAccount pb =
                (com.symetia.products.telstraone.db.data.MyAccount) findBrick(feed, BrickDataTypes.BRICK_TYPE_ICON_TEXT_BUTTON);


        for (int appWidgetId : appWidgetIds_) {
            RemoteViews views = new RemoteViews(context_.getPackageName(), R.layout.widget_data_prepaid);
            // populate views with prePaidPlanInfo, prePaidUsage
            views.setViewVisibility(R.id.expiryFrame, View.VISIBLE);
            if(prePaidUsage != null && prePaidUsage.errorDescription != null) {
                Log.w(TAG, "XX"+prePaidUsage.errorDescription);
            }
            // A null usage means no data yet, so placeholders and "Updating" are shown instead of
            // values.
            if(prePaidUsage != null) {
                if (prePaidUsage.bundles != null && prePaidUsage.bundles.size() > 0) {
                    // Any bundle shows the plan's commercial offer name. With none, the text
                    // becomes a prompt to add a bundle.
                    views.setTextViewText(R.id.talkValue, Html.fromHtml(prePaidPlanInfo.commercialOfferName));
                } else {
                    views.setTextViewText(R.id.talkValue, "Tap to Add Bundle");
                }

                if (prePaidUsage.addons != null && prePaidUsage.addons.size() > 0) {
                    // Only the first add-on is shown: its quantity in the data field and its
                    // expiry date in the expiry field.
                    views.setTextViewText(R.id.dataValue, prePaidUsage.addons.get(0).bundleQuantity);
                    views.setTextViewText(R.id.expiryValue, prePaidUsage.addons.get(0).bundleExpiryDate);
                } else {
                    views.setTextViewText(R.id.dataValue, "Tap to Add Data");
                    views.setViewVisibility(R.id.expiryFrame, View.GONE);
                    views.setTextViewText(R.id.expiryValue, "");
                }
                // The timestamp is the device's current time, as hour:minute then day/month/year,
                // not a time from the usage data.
                views.setTextViewText(R.id.updatedValue, "Last updated " + new SimpleDateFormat("HH:mm dd/MM/yyyy").format(new Date()));
            }else{
                views.setTextViewText(R.id.talkValue, "...");
                views.setTextViewText(R.id.dataValue, "...");
                views.setTextViewText(R.id.expiryValue,  "...");
                views.setTextViewText(R.id.updatedValue, "Updating ");
            }

            // omnitureAction and omnitureDetail are at the global level
            views.setOnClickPendingIntent(R.id.data_usage_frame, createPendingIntent(context_, null, appWidgetId, pb));
            views.setOnClickPendingIntent(R.id.widget_refresh, createPendingIntent(context_, "prepaidUpdateIntent", appWidgetId, null));
            appWidgetManager_.updateAppWidget(appWidgetId, views);
        }
    }

    /**
     * Builds the same URL-launch intent as updateViews uses, but with widget id 0 and the URL also
     * set as the intent data. It is returned plain, not wrapped in a PendingIntent.
     */
    public static Intent createLaunchIntent(Context context_, String omnitureAction_, String omnitureDetail_, String actionUrl) {
        Intent intent = new Intent(context_, LaunchIntentHandler.class);
        intent.putExtra("omniture_section", OmnitureTracker.widgetMyDeviceScreen.section);
        intent.putExtra("omniture_action", omnitureAction_);
        intent.putExtra("omniture_detail", omnitureDetail_);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        intent.setAction(LaunchIntentHandler.launchUrlAction);
        intent.putExtra(LaunchIntentHandler.articleUrlExtra, actionUrl);
        intent.setData(Uri.parse(actionUrl));

        return intent;
    }
}

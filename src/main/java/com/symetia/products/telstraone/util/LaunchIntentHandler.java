package com.symetia.products.telstraone.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.symetia.products.telstraone.BaseFragmentActivity;
import com.symetia.products.telstraone.Client;
import com.symetia.products.telstraone.OnboardingFragmentActivity;
import com.symetia.products.telstraone.db.data.ContentCategory;
import com.symetia.products.telstraone.db.data.ContentFeed;
import com.symetia.products.telstraone.db.data.INetworkSupplied;
import com.symetia.products.telstraone.events.RequestNetworkCheckForUpdateEvent;
import com.symetia.products.telstraone.events.RequestNetworkNotifyUpdateEvent;
import com.symetia.products.telstraone.events.UpdateDataUsageEvent;
import com.symetia.products.telstraone.jobScheduler.WidgetJobHelper;
import com.symetia.products.telstraone.util.traffic.DataUsageMonitor;
import com.symetia.products.telstraone.widgets.NewsSportProvider;

/*
    This is a proxy activity that sits between the home screen widgets and the launch of the app. Intents sent to
    the main activity will go via this receiver, with the destination URL stored in the URL extra.
 */
public class LaunchIntentHandler extends Activity
{
    /**
     * Widgets set this action to have the URL in articleUrlExtra opened in a browser.
     */
    public static String launchUrlAction = "com.symetia.products.telstraone.LAUNCH_URL";

    public static String articleUrlExtra = "article_url";

    private final static String TAG = LaunchIntentHandler.class.getSimpleName();

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Intent intent = this.getIntent();

        if (intent != null)
        {
            // The branch is picked by intent action. An unknown or missing action does nothing,
            // and the activity still finishes below.
            if (launchUrlAction.equals(intent.getAction()))
            {
                // We were called from a widget and wish to launch a web resource
                String urlString = intent.getStringExtra(articleUrlExtra);

                String omnitureSection = intent.getStringExtra("omniture_section");
                String omnitureAction = intent.getStringExtra("omniture_action");
                String omnitureDetail = intent.getStringExtra("omniture_detail");

                // We log what triggered the request - if a detailed action tag has been sent, we log this. If
                // not, we log the URL of the request.
                if (omnitureDetail != null)
                {
                    OmnitureTracker.trackAction(omnitureSection, omnitureAction, omnitureDetail);
                }
                else
                {
                    // With no detail tag, the URL is tracked in its place, and that URL may itself
                    // be null.
                    OmnitureTracker.trackAction(omnitureSection, omnitureAction, urlString);
                }

                // A missing URL is still tracked above but opens nothing.
                if (urlString != null)
                {
                    Intent urlIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlString));

                    try
                    {
                        startActivity(urlIntent);
                    }
                    catch (ActivityNotFoundException e)
                    {
                        Log.w(TAG, "No valid browser on the device");
                        Toast.makeText(this, "Browser required to view", Toast.LENGTH_SHORT).show();
                    }

                }
            }
            else if ("com.symetia.products.telstraone.OPEN_PANEL".equals(intent.getAction()))
            {
                // We were called by a downstream specific "open this panel" intent. Decide whether we should
                // route to onboarding or the client, and add the panelID value into it.

                String panelID = intent.getStringExtra("panelID");

                // We log what triggered the request
                OmnitureTracker.trackAction(intent.getStringExtra("omniture_section"),
                        intent.getStringExtra("omniture_action"),
                        intent.getStringExtra("omniture_detail"));

                // Select between onboarding or live home screen based on if onboarding has been done
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
                // When the flag was never written, non-debug builds treat onboarding as done and
                // go to Client. Debug builds show onboarding until the flag is set.
                Class launchClass = prefs.getBoolean("onboardingDone", !BaseFragmentActivity.DEBUG_ENABLED) ?
                        Client.class :
                        OnboardingFragmentActivity.class;

                Intent panelIntent = new Intent(getApplicationContext(), launchClass);
                // The action is non-null here because it matched the branch test, and it is passed
                // on so the target sees the same request.
                panelIntent.setAction(intent.getAction());

                // Attach the panel ID
                panelIntent.putExtra("panelID", panelID);

                // Start new task so back stack is clean
                panelIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                // The weather bundle is copied only when the weatherDetail flag is true. The flag
                // itself is not forwarded.
                if (intent.getBooleanExtra("weatherDetail", false))
                    panelIntent.putExtra("weatherdetail_bundle", intent.getBundleExtra("weatherdetail_bundle"));

                startActivity(panelIntent);
            }
            else if ("ActionHideWarning".equals(intent.getAction()))
            {
                // Each hide action sets its own preference flag and then triggers a data usage
                // refresh.
                markPropertyHidden("PropertyIsWarningHidden");
            }
            else if ("ActionHideAlert".equals(intent.getAction()))
            {
                markPropertyHidden("PropertyIsAlertHidden");
            }
            else if ("ActionHideAlertAlert".equals(intent.getAction()))
            {
                markPropertyHidden("PropertyIsAlertAlertHidden");
            }
            else if ("prepaidUpdateIntent".equals(intent.getAction()))
            {
                // The widget job is rescheduled only on Oreo or later, and only when service data
                // is present.
                if (WidgetJobHelper.isOreoOrLater() && WidgetJobHelper.hasServiceData(getApplicationContext()))
                    WidgetJobHelper.scheduleWidgetJob(getApplicationContext());

                // Attempt to update the prepaid balance on pending click update -  check for cached data first.
                ContentFeed contentFeed = (ContentFeed) ObjectStore.get("myaccount");
                // With no cached feed, a full fetch is requested. Otherwise an update check goes
                // to the cached feed's URL, or to the default account URL when that URL is empty.
                if (contentFeed == null)
                {
                    BusProvider.getBus().post(new RequestNetworkNotifyUpdateEvent("myaccount", ServiceUrls.getMyAccountUrl(), true, true));
                }
                else
                {
                    String contentUrl = (TextUtils.isEmpty(contentFeed.contentURL)) ? ServiceUrls.getMyAccountUrl() : contentFeed.contentURL;
                    RequestNetworkCheckForUpdateEvent req = new RequestNetworkCheckForUpdateEvent(contentFeed.contentType, contentUrl, false);
                    BusProvider.getBus().post(req);
                }
            }
            else if ("NewsSportProvider.REFRESH".equals(intent.getAction()))
            {
                // Widget update code.

                String type = intent.getStringExtra("WIDGET_TYPE");
                // -1 marks a missing widget ID. Without both a type and an ID there is nothing to
                // refresh.
                int appWidgetId = intent.getIntExtra("WIDGET_ID", -1);
                if (TextUtils.isEmpty(type) || appWidgetId == -1)
                    { finish(); return; }

                SharedPreferences prefs = getSharedPreferences("Symetia", MODE_PRIVATE);
                // The key joins type and ID, e.g. "WIDGET_NEWS_CATEGORY_7". An unset key yields an
                // empty contentType.
                String contentType = prefs.getString(type + "_CATEGORY_" + appWidgetId, "");

                ContentFeed contentFeed = (ContentFeed) ObjectStore.get(contentType);
                RequestNetworkCheckForUpdateEvent req = null;
                if (contentFeed == null)
                {
                    // Any type other than WIDGET_NEWS reads the sports category list.
                    contentFeed = (ContentFeed) ObjectStore.get("WIDGET_NEWS".equals(type) ? "config_newscategories" : "config_sportscategories");
                    if (contentFeed == null)
                        { finish(); return; }

                    // A top-level category is kept as the fallback request. A case-insensitive
                    // match on contentType replaces it and ends the loop.
                    for (INetworkSupplied n : contentFeed.content)
                    {
                        ContentCategory category = (ContentCategory) n;
                        if (category.isTopLevel)
                        {
                            req = new RequestNetworkCheckForUpdateEvent(category.itemCategory, category.getFullUrl(), false);
                        }
                        if (category.itemCategory.equalsIgnoreCase(contentType))
                        {
                            req = new RequestNetworkCheckForUpdateEvent(contentType, category.getFullUrl(), false);
                            break;
                        }
                    }
                    if (req == null)
                        { finish(); return; }

                    // The chosen category is saved for this widget, so later refreshes find its
                    // cached feed directly.
                    NewsSportProvider.saveWidgetCategory(this, appWidgetId, type, req.contentType);
                }
                else
                {
                    req = new RequestNetworkCheckForUpdateEvent(contentFeed.contentType, contentFeed.contentURL, false);
                }

                BusProvider.getBus().post(req);
            }
        }

        finish();
    }

    // Sets the given flag to denote that the data alert should now be hidden, then requests a data usage update.
    @SuppressLint("CommitPrefEdits")
    private void markPropertyHidden(String propertyName)
    {
        // commit() writes synchronously, so the flag is stored before the usage update is posted
        // and any subscriber reading these preferences sees it.
        SharedPreferences prefs = getSharedPreferences("Symetia", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(propertyName, true);

        editor.commit();

        UpdateDataUsageEvent usageEvent = new UpdateDataUsageEvent();
        usageEvent.setTrigger(DataUsageMonitor.UsageTrigger.OTHER);
        BusProvider.getBus().post(usageEvent);
    }
}

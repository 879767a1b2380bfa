package com.symetia.products.telstraone.widgets;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.RemoteViews;

import au.com.boost.products.boostgo.R;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.symetia.products.telstraone.BaseFragmentActivity;
import com.symetia.products.telstraone.Client;
import com.symetia.products.telstraone.NewsThumbLarge;
import com.symetia.products.telstraone.SportThumbLarge;
import com.symetia.products.telstraone.db.data.CategorisedArticles;
import com.symetia.products.telstraone.db.data.ContentCategory;
import com.symetia.products.telstraone.db.data.ContentFeed;
import com.symetia.products.telstraone.db.data.INetworkSupplied;
import com.symetia.products.telstraone.events.RequestNetworkCheckForUpdateEvent;
import com.symetia.products.telstraone.util.BitmapLruCache;
import com.symetia.products.telstraone.util.BusProvider;
import com.symetia.products.telstraone.util.ContentManager;
import com.symetia.products.telstraone.util.LaunchIntentHandler;
import com.symetia.products.telstraone.util.ObjectStore;
import com.symetia.products.telstraone.util.OmnitureTracker;
import com.symetia.products.telstraone.util.ThemeManager;
import com.symetia.products.telstraone.util.UiHelper;

import java.util.Iterator;

/**
 * Base class for all News and Sport Widgets.
 */
public abstract class NewsSportProvider extends AppWidgetProvider {

    public static final String TAG = NewsSportProvider.class.getSimpleName();

    private int lastWidgetId;

    /**
     * Called in response to the ACTION_APPWIDGET_UPDATE broadcast when this AppWidget provider is being asked to provide RemoteViews for a set of AppWidgets.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        if(appWidgetIds != null) {
            for(int widgetId : appWidgetIds) {
                Log.v(TAG, "requestUpdate(" + widgetId + ")");
                // Widget settings live in the "Symetia" preferences under two keys per widget. For
                // example, id 42 of type WIDGET_NEWS uses WIDGET_TYPE42 and
                // WIDGET_NEWS_CATEGORY_42. saveWidgetCategory writes the same keys.
                SharedPreferences prefs = context.getSharedPreferences("Symetia", Context.MODE_PRIVATE);
                String widgetType = prefs.getString("WIDGET_TYPE"+widgetId, ""); // Default is nothing
                String currentCategory = prefs.getString(widgetType+"_CATEGORY_"+widgetId, ""); // Default is nothing
                // An empty type or category means the widget was never configured.
                // applyDefaultCategory saves both keys with commit(), so reading them again right
                // away sees the new values. If no default could be found, both stay empty.
                if(widgetType.equals("") || currentCategory.equals("")) {
                    // either the widget type or the category was not stored, apply defaults
                    applyDefaultCategory(widgetId, context);

                    // Reassign the values from the updated preferences
                    widgetType = prefs.getString("WIDGET_TYPE"+widgetId, ""); // Default is nothing
                    currentCategory = prefs.getString(widgetType+"_CATEGORY_"+widgetId, ""); // Default is nothing
                }
                // The cached feed is stored in ObjectStore under the category name itself.
                ContentFeed cachedFeed = (ContentFeed) ObjectStore.get(currentCategory);
                if(cachedFeed != null) {
                    Log.v(TAG, "...currentContentType with extra info: " + cachedFeed.contentType);
                    // And lastly make the refresh call for the category that is displayed
                    RequestNetworkCheckForUpdateEvent event = new RequestNetworkCheckForUpdateEvent(cachedFeed.contentType, cachedFeed.contentURL, true);
                    BusProvider.getBus().post(event);
                } else {
                    // There is no cached feed yet, so find the category in the panel config and
                    // request it by its URL. Any type other than WIDGET_SPORT, including an empty
                    // one, looks in the news config.
                    Log.w(TAG, "We can not find the details for this category of widget: " + currentCategory);

                    // Look the category up in the current panel configuration and, if found, request its content from the server
                    ContentFeed panelConfig = (ContentFeed)ObjectStore.get(widgetType.equalsIgnoreCase("WIDGET_SPORT") ? "config_sportscategories" : "config_newscategories");
                    if (panelConfig != null) {
                        for(INetworkSupplied categoryPanelSupplied : panelConfig.content) {
                            ContentCategory c = (ContentCategory) categoryPanelSupplied;
                            // Categories match case-insensitively. Only the first match is
                            // requested.
                            if(c.itemCategory.equalsIgnoreCase(currentCategory)) {

                                Log.w(TAG, "Attempting to grab content for widget: " + currentCategory);

                                BusProvider.getBus().post(new RequestNetworkCheckForUpdateEvent(c.itemCategory, c.getFullUrl()));

                                break;
                            }
                        }
                    }
                }
            }
            // Rendering runs once for the whole batch, after every refresh request has been
            // posted.
            renderWidgets(context, appWidgetManager, appWidgetIds);
        }
    }

    /**
     * Called when one or more AppWidgets instantiated from this AppWidget provider are deleted from the AppWidget host.
     */
    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
    }

    /**
     * Called when the last AppWidget instance of this provider is removed.
     */
    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
    }

    /**
     * Called when the first AppWidget instance of this provider is placed.
     */
    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
    }

    /**
     * Called on receiving an Intent broadcast. Besides the standard AppWidget broadcasts handled by the super class,
     * a redraw broadcast re-renders all widgets of this provider.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.v(TAG, "onReceive (" + intent.getAction() + ")");
        // super dispatches the standard widget broadcasts to onUpdate, onDeleted, onEnabled and
        // onDisabled before the custom actions below are checked.
        super.onReceive(context, intent);

        lastWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
        // WIDGET_ID is the extra key used by the refresh intent built in renderWidgets. It reads
        // as 0 when absent.
        int widgetId = intent.getIntExtra("WIDGET_ID", 0);

        if(intent.getAction() != null) {

            if (intent.getAction().equals("NewsSportProvider.TOUCH_ACTION")) {
                Log.v(TAG, "onReceive() with UI Interaction!!!  with widget id = " + widgetId);

            } else if(intent.getAction().equals("au.com.boost.products.boostgo.REDRAW")) {
                // force a redraw of the appwidget views
                AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
                // A redraw re-renders every instance of the concrete provider. Any subclass other
                // than SportThumbLarge is looked up as NewsThumbLarge.
                Class<?> widgetClass = this instanceof SportThumbLarge ? SportThumbLarge.class : NewsThumbLarge.class;
                ComponentName thisWidget = new ComponentName(context, widgetClass);
                int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
                if (appWidgetIds != null) {
                    renderWidgets(context, appWidgetManager, appWidgetIds);
                }
            }
        }
    }

    /**
     * Called in response to the ACTION_APPWIDGET_OPTIONS_CHANGED broadcast when this widget has been layed out at a new size.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
        // A resize only asks the grid to reload its data. The frame RemoteViews are not rebuilt
        // here.
        appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.widget_grid_view);
    }

    /**
     * Builds and pushes RemoteViews for each id. Honeycomb and later get the grid frame backed by
     * NewsSportService. Older versions get the legacy layout showing a single article.
     */
    private void renderWidgets(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

        String idList = "";
        for (int id : appWidgetIds) {
            idList += id + ", ";
        }
        Log.v(TAG, ".renderWidget(" + idList + ")");

        // Retrieve the widget settings from our shared preferences store
        SharedPreferences prefs = context.getSharedPreferences("Symetia", Context.MODE_PRIVATE);

        for(int index = 0; index < appWidgetIds.length; index++) {
            int appWidgetId = appWidgetIds[index];

            String widgetType = "";
            try {
                // getString throws ClassCastException when a non-string value is stored under the
                // key.
                widgetType = prefs.getString("WIDGET_TYPE"+appWidgetId, ""); // Default is nothing
            } catch(ClassCastException ex) {
                Log.e(TAG, "The Widget Type has not come back as a String.  So pretend we don't know what it is .");
                continue;
            }
            if("".equals(widgetType)) {
                continue;
            }

            String currentCategory = prefs.getString(widgetType+"_CATEGORY_"+appWidgetId, ""); // Default is nothing

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {

                Log.v(TAG, "Full widget implementation - SDK version " + Build.VERSION.SDK_INT + " for widget id " + appWidgetId + " of type "+widgetType);

                String currentTheme = ThemeManager.loadTheme(context);

                int layoutResId = R.layout.widget_newssport_frame;

                // Any theme other than "Dark" uses the light frame.
                if(currentTheme.equals("Dark")) {
                    layoutResId = R.layout.widget_newssport_frame_dark;
                }

                RemoteViews rv = new RemoteViews(context.getPackageName(),layoutResId);

                // Show the title of the selected category
                if (!currentCategory.isEmpty()) {

                    String titleForCategoryPanel = "";
                    if(widgetType.equalsIgnoreCase("WIDGET_NEWS") || widgetType.equalsIgnoreCase("WIDGET_SPORT")) {
                        // starting with the main config and then dropping down into deeper levels.
                        ContentFeed panelConfig = (ContentFeed)ObjectStore.get(widgetType.equalsIgnoreCase("WIDGET_NEWS") ? "config_newscategories" : "config_sportscategories");
                        if (panelConfig != null) {
                            for(INetworkSupplied categoryPanelSupplied : panelConfig.content) {
                                ContentCategory c = (ContentCategory) categoryPanelSupplied;
                                if(currentCategory.equalsIgnoreCase(c.itemCategory)) {
                                    titleForCategoryPanel = c.itemTitle;
                                    break;
                                }
                            }
                        }
                    }

                    rv.setTextViewText(R.id.newssport_widget_title, titleForCategoryPanel);
                }

                // Set Up the widget attributes for the RemoteViewFactory
                Intent intent = new Intent(context, NewsSportService.class);

                // NewsSportService passes this intent to NewsSportWidgetFactory, which reads the
                // widget id and type from these extras.
                intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);

                intent.putExtra("widget_type", widgetType);

                // When intents are compared, the extras are ignored, so we need to embed the extras
                // into the data so that the extras will not be ignored.
                intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
                // The form that takes a widget id is the API 11–13 call. From API 14 the id
                // argument is dropped.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    rv.setRemoteAdapter(appWidgetId, R.id.widget_grid_view, intent);
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    rv.setRemoteAdapter(R.id.widget_grid_view, intent);
                }
                // The empty view is displayed when the collection has no items. It should be a sibling
                // of the collection view.
                rv.setEmptyView(R.id.widget_grid_view, R.id.empty_view);
                // Here we setup the pending intent to call the relevant part of the app.
                final Intent openIntent = new Intent(context, Client.class);

                // This intent opens the panel when the empty view is tapped.
                openIntent.setAction("com.symetia.products.telstraone.OPEN_PANEL");
                openIntent.putExtra("panelID",widgetType.equalsIgnoreCase("WIDGET_SPORT") ? "sports_" : "news_");
                // start in a new task, clearing any existing one
                openIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                // The request code is the widget id, so each widget keeps its own PendingIntent,
                // and FLAG_UPDATE_CURRENT refreshes its extras on every render. The three intents
                // built here differ in target or action, so they do not overwrite each other.
                PendingIntent pendingIntent = PendingIntent.getActivity(context, appWidgetId, openIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                rv.setOnClickPendingIntent(R.id.empty_view, pendingIntent);

                // Template for taps on grid items. Only items that supply a fill-in intent launch
                // it.
                Intent clickIntent = new Intent(context, LaunchIntentHandler.class);
                // These are exact class checks, so a further subclass gets no analytics extras.
                if (getClass() == NewsThumbLarge.class) {
                    clickIntent.putExtra("omniture_section", OmnitureTracker.widgetNewsScreen.section);
                    clickIntent.putExtra("omniture_action", OmnitureTracker.AnalyticsAction.CLICK_NEWS_WIDGET.trackingName);
                }
                if (getClass() == SportThumbLarge.class) {
                    clickIntent.putExtra("omniture_section", OmnitureTracker.widgetSportScreen.section);
                    clickIntent.putExtra("omniture_action", OmnitureTracker.AnalyticsAction.CLICK_SPORT_WIDGET.trackingName);
                }

                clickIntent.setFlags(
                        Intent.FLAG_ACTIVITY_NO_HISTORY
                                | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
                );
                clickIntent.setAction(LaunchIntentHandler.launchUrlAction);
                clickIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                // Data of the form widgetid<id>, e.g. widgetid42, keeps this intent distinct per
                // widget when intents are compared.
                clickIntent.setData(Uri.parse("widgetid"+appWidgetId));

                PendingIntent clickPendingIntent = PendingIntent.getActivity(context, appWidgetId, clickIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                rv.setPendingIntentTemplate(R.id.widget_grid_view, clickPendingIntent);

                // Refresh goes through LaunchIntentHandler as an activity, with the id and type
                // under the WIDGET_ID and WIDGET_TYPE keys.
                Intent reloadIntent = new Intent(context, LaunchIntentHandler.class);
                reloadIntent.setAction("NewsSportProvider.REFRESH");
                reloadIntent.putExtra("WIDGET_ID",appWidgetId);
                reloadIntent.putExtra("WIDGET_TYPE",widgetType);
                PendingIntent reloadPendingIntent = PendingIntent.getActivity(context, appWidgetId, reloadIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                rv.setOnClickPendingIntent(R.id.widget_refresh_button, reloadPendingIntent);

                /**
                 * Tell the AppWidgetManager to perform an update on the current app widget.
                 */
                appWidgetManager.updateAppWidget(appWidgetId, rv);
            } else {
                // The legacy path draws from whatever feed is already cached and fetches no feed
                // itself.
                Log.v(TAG, "Limited widget implementation - SDK version " + Build.VERSION.SDK_INT);
                String widgetTitle = "";
                String imagePath = "";
                Intent launchIntent = new Intent(context, BaseFragmentActivity.class);

                if (widgetType.equals("WIDGET_NEWS")) {

                   launchIntent.setAction("com.symetia.products.telstraone.OPEN_PANEL");
                   launchIntent.putExtra("omniture_section", OmnitureTracker.widgetNewsScreen.section);
                   launchIntent.putExtra("omniture_action", OmnitureTracker.AnalyticsAction.CLICK_NEWS_WIDGET.trackingName);
                   launchIntent.putExtra("omniture_detail", "news");
                   launchIntent.putExtra("panelID", currentCategory);


                    // With no cached feed, renderWidgets returns without drawing this widget.
                    ContentFeed cf = (ContentFeed)ObjectStore.get(currentCategory);
                    if (cf == null) {
                        return;
                    }
                    // Every pass overwrites the values, so the last article of the feed is shown.
                    // An empty feed leaves the title empty, which falls back to "News".
                    for(INetworkSupplied categoryPanelSupplied : cf.content) {
                        CategorisedArticles c = (CategorisedArticles) categoryPanelSupplied;
                        widgetTitle = c.title;
                        imagePath = c.imageURL;
                    }
                    if(widgetTitle == null || widgetTitle.isEmpty()) {
                        widgetTitle = "News";
                    }
                } else if (widgetType.equals("WIDGET_SPORT")) {
                    launchIntent.setAction("com.symetia.products.telstraone.OPEN_PANEL");
                    launchIntent.putExtra("omniture_section", OmnitureTracker.widgetSportScreen.section);
                    launchIntent.putExtra("omniture_action", OmnitureTracker.AnalyticsAction.CLICK_SPORT_WIDGET.trackingName);
                    launchIntent.putExtra("omniture_detail", "sport");
                    launchIntent.putExtra("panelID", currentCategory);



                    ContentFeed cf = (ContentFeed)ObjectStore.get(currentCategory);
                    if (cf == null) {
                        return;
                    }
                    // As with news, the last article wins and an empty title falls back to
                    // "Sport".
                    for(INetworkSupplied categoryPanelSupplied : cf.content) {
                        CategorisedArticles c = (CategorisedArticles) categoryPanelSupplied;
                        widgetTitle = c.title;
                        imagePath = c.imageURL;
                    }
                    if(widgetTitle == null || widgetTitle.isEmpty()) {
                        widgetTitle = "Sport";
                    }
                }

                // With an image URL, WidgetImageListener builds the view when the image arrives.
                // Without one, a stock drawable is used at once.
                if (!TextUtils.isEmpty(imagePath)) {
                    Log.v(TAG, "Requesting image for the widget (" + imagePath + ").");

                    WidgetImageListener widgetImageListener = new WidgetImageListener(context, launchIntent, appWidgetManager, appWidgetId, widgetTitle);

                    RequestQueue queue = ContentManager.getRequestQueue();
                    ImageLoader imageLoader = new ImageLoader(queue, BitmapLruCache.getInstance(context));

                    // encode the spaces within the URL as volley does not do it automatically
                    imagePath = imagePath.replace(" ", "%20");
                    int width = UiHelper.dpToPx(160);
                    int height = UiHelper.dpToPx(160);
                    imageLoader.get(imagePath, widgetImageListener, width, height);
                } else {
                    RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_newssport_legacy);

                    remoteViews.setTextViewText(R.id.widget_title, widgetTitle);
                    // A type other than news or sport keeps the layout's own image.
                    if (widgetType.equals("WIDGET_NEWS")) {
                        remoteViews.setImageViewResource(R.id.widget_image, R.drawable.fb_allnews);
                    }
                    else if (widgetType.equals("WIDGET_SPORT")) {
                        remoteViews.setImageViewResource(R.id.widget_image, R.drawable.fb_allsport);
                    }

                    launchIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                    // Same request code and flags as in WidgetImageListener, so both paths yield
                    // the same PendingIntent for this widget.
                    PendingIntent launchPendingIntent = PendingIntent.getActivity(context, appWidgetId, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    remoteViews.setOnClickPendingIntent(R.id.widget_item, launchPendingIntent);

                    appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
                }
            }
        }
    }

    /**
     * Applies the default category to a widget that has no stored type or category: the first top level
     * category of the widget's configuration, or else the last category listed.
     *
     * @param widgetId the widget identifier.
     */
    private void applyDefaultCategory(int widgetId, Context context) {
        String targetType; // setup the default type
        String category; // setup the default category config

        // This is an exact class check: only SportThumbLarge defaults to sport, and every other
        // provider defaults to news.
        if(getClass() == SportThumbLarge.class) {
            category = "config_sportscategories";
            targetType = "WIDGET_SPORT";
        } else {
            category = "config_newscategories";
            targetType = "WIDGET_NEWS";
        }

        String topLevelCategory = null;
        String topLevelURL = null;
        // Iterate through the attempted loaded content if it is available.
        ContentFeed categoryObjects = (ContentFeed)ObjectStore.get(category);
        // If the config is not cached, nothing is saved and the widget stays unconfigured until a
        // later update finds it.
        if(categoryObjects != null && categoryObjects.content != null) {
            for (INetworkSupplied categoriesConfigItem : categoryObjects.content) {
                ContentCategory c = (ContentCategory) categoriesConfigItem;
                topLevelCategory = c.itemCategory;
                topLevelURL = c.getFullUrl();

                if(c.isTopLevel) {
                    // cut out after finding the first top level category
                    break;
                }
            }
        } else {
            Log.w(TAG, "We have not been able to retrieve a default category for the widget");
        }

        if(!TextUtils.isEmpty(topLevelCategory)) {
            // Save the widget settings to our shared preferences store
            NewsSportProvider.saveWidgetCategory(context, widgetId, targetType, topLevelCategory);

            // An empty URL still saves the category but posts no request.
            if(!TextUtils.isEmpty(topLevelURL)) {

                RequestNetworkCheckForUpdateEvent e = new RequestNetworkCheckForUpdateEvent(topLevelCategory, topLevelURL, true);
                BusProvider.getBus().post(e);
            }
        }
    }

    /**
     * Persist the widget settings/preferences. Writes to the widgets shared preferences.
     *
     * @param context the current application context.
     * @param widgetId the widget's id.
     * @param widgetType the type of the widget.
     * @param widgetCategory the category previously selected.
     */
    public static void saveWidgetCategory(final Context context, final int widgetId, String widgetType, String widgetCategory) {

        Log.v(TAG+".setWidgetPrefs()", "Setting widgetID: " + widgetId + ", new category: " + widgetCategory);

        SharedPreferences.Editor editor = context.getSharedPreferences("Symetia", Context.MODE_PRIVATE).edit();
        editor.putString("WIDGET_TYPE"+widgetId, widgetType);
        editor.putString(widgetType+"_CATEGORY_"+widgetId,widgetCategory);
        // commit() writes synchronously, so a caller such as onUpdate can re-read the keys right
        // after this returns.
        editor.commit();


        //Look to force widgets to refresh
        if(widgetType.equalsIgnoreCase("WIDGET_NEWS") || widgetType.equalsIgnoreCase("WIDGET_SPORT")) {
            Class<?> widgetClass = widgetType.equalsIgnoreCase("WIDGET_NEWS") ? NewsThumbLarge.class : SportThumbLarge.class;
            Intent updateIntent = new Intent(context, widgetClass);
            updateIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            // Only this widget id is updated. When this is reached from onUpdate, the next
            // onUpdate finds both keys set and does not apply defaults again.
            updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {widgetId});
            context.sendBroadcast(updateIntent);
        }
    }
}

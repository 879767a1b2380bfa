/*
 * Configuration screen shown when a sport widget is placed. It lists the sports categories stored
 * in ObjectStore under "config_sportscategories". A tap saves the chosen category for this widget
 * under "WIDGET_SPORT", posts a content request for it on the event bus and finishes with
 * RESULT_OK; closing without a tap leaves RESULT_CANCELED. The activity is subscribed to the bus
 * between onCreate and onDestroy, and while open it rebuilds the list on a NetworkStatusEventBase
 * for the sports categories feed.
 */
package com.symetia.products.telstraone.widgets;

import android.annotation.SuppressLint;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import au.com.boost.products.boostgo.R;

import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;
import com.symetia.products.telstraone.db.data.ContentCategory;
import com.symetia.products.telstraone.db.data.ContentFeed;
import com.symetia.products.telstraone.events.NetworkStatusEventBase;
import com.symetia.products.telstraone.events.RequestNetworkCheckForUpdateEvent;
import com.symetia.products.telstraone.util.BusProvider;
import com.symetia.products.telstraone.util.ObjectStore;

import java.util.ArrayList;

public class ConfigureSport extends FragmentActivity {
    public static final String TAG = ConfigureSport.class.getSimpleName();
    /**
     * Refers to the activity itself and is used inside the anonymous click listener when saving
     * the category.
     */
    private Context mContext = this;
    private int widgetId;
    private ContentFeed contentFeed;
    private ListView categoryListView;
    private ArrayAdapter categoryAdapter;
    private Bus eventBus;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        eventBus = BusProvider.getBus();     //Get event bus ready
        eventBus.register(this);

        //Set result to cancel by default
        widgetId = getIntent().getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        Intent retValue = new Intent();
        // The default cancelled result carries INVALID_APPWIDGET_ID, not the widget's own id. Only
        // the tap handler returns the real id.
        retValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        setResult(RESULT_CANCELED, retValue);

        loadCategories();
    }

    @Subscribe
    public void onNetworkStatusEventBase(NetworkStatusEventBase networkStatusEvent) {
        //Reload when the sports categories feed has been updated
        if (null != networkStatusEvent.contentType && networkStatusEvent.contentType.equalsIgnoreCase("config_sportscategories")) {
            // Only a case-insensitive match on the sports categories feed triggers a reload; other
            // feed events are ignored.
            loadCategories();
        }
    }

    private void loadCategories() {
        contentFeed = (ContentFeed) ObjectStore.get("config_sportscategories");
        // A missing feed or content list is replaced by one category, "Top Sports" with key
        // "sports_sport", so a tap always has something to select.
        if (null == contentFeed || null == contentFeed.content) {
            //Build pseudo content feed
            contentFeed = new ContentFeed();
            contentFeed.content = new ArrayList<>();
            ContentCategory contentCategory = new ContentCategory();
            contentCategory.itemTitle = "Top Sports";
            contentCategory.itemCategory = "sports_sport";
            contentFeed.content.add(contentCategory);
        }

        // Called again on each reload, which rebuilds the view and attaches a fresh adapter and
        // listener.
        setContentView(R.layout.widget_newssport_preferences);

        categoryListView = (ListView) findViewById(R.id.categoryselect);
        // The list shows each category's toString() in the widget_item_label view of each row.
        categoryAdapter = new ArrayAdapter(this, R.layout.widget_preferences_item_child_greyclean, R.id.widget_item_label, contentFeed.content);
        categoryListView.setAdapter(categoryAdapter);

        categoryListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            @SuppressLint("CommitPrefEdits")
            public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Respond to the click on the category item
                // The position refers to the feed held at click time; contentFeed and the adapter
                // are always replaced together.
                ContentCategory selectedCat = (ContentCategory) contentFeed.content.get(position);

                // Return passed in Intent back to widget host:
                Intent retValue = new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);

                NewsSportProvider.saveWidgetCategory(mContext, widgetId, "WIDGET_SPORT", selectedCat.itemCategory);


                String url = selectedCat.getFullUrl();

                // Both a category key and a non-empty URL are needed to post the request. Saving
                // the category above happens regardless.
                if (selectedCat.itemCategory != null && !TextUtils.isEmpty(url)) {
                    RequestNetworkCheckForUpdateEvent requestNetworkCheckForUpdateEvent = new RequestNetworkCheckForUpdateEvent(selectedCat.itemCategory, selectedCat.getFullUrl(), Boolean.TRUE);
                    // Broadcast the update request and let subscriber consume it:
                    eventBus.post(requestNetworkCheckForUpdateEvent);
                }

                // RESULT_OK with the widget's id lets the host keep the new widget.
                setResult(RESULT_OK, retValue);
                finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Undoes the register in onCreate so bus events stop reaching a destroyed activity.
        eventBus.unregister(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }
}

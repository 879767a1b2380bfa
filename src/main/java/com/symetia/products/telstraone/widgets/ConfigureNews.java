/*
 * Configuration screen shown when a news widget is placed. It lists categories from the
 * "config_newscategories" feed in ObjectStore. A tap stores the chosen category for the widget
 * under "WIDGET_NEWS", posts a content request for it on the event bus and closes with RESULT_OK;
 * until then the result stays RESULT_CANCELED. The activity stays registered on the bus from
 * onCreate to onDestroy, and a NetworkStatusEventBase for the categories feed rebuilds the list
 * while the screen is open.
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

public class ConfigureNews extends FragmentActivity {
    public static final String TAG = ConfigureNews.class.getSimpleName();
    /**
     * The field initialiser captures the activity itself, which the click listener passes on when
     * saving the widget's category.
     */
    private Context mContext = this;
    private int widgetId;
    private ListView categoryListView;
    private ArrayAdapter categoryAdapter;
    private ContentFeed contentFeed;
    private Bus eventBus;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        eventBus = BusProvider.getBus();     //Get event bus ready
        eventBus.register(this);

        //Set result to cancel by default
        widgetId = getIntent().getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        Intent retValue = new Intent();
        // The cancelled result carries INVALID_APPWIDGET_ID, while the RESULT_OK result set on a
        // tap carries the real widgetId.
        retValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        setResult(RESULT_CANCELED, retValue);

        loadCategories();

    }

    @Subscribe
    public void onNetworkStatusEventBase(NetworkStatusEventBase networkStatusEvent) {
        //Reload when the news categories feed has been updated
        if (null != networkStatusEvent.contentType && networkStatusEvent.contentType.equalsIgnoreCase("config_newscategories")) {
            // Matching is case-insensitive, and events for other content types are ignored.
            loadCategories();
        }
    }

    private void loadCategories() {
        contentFeed = (ContentFeed) ObjectStore.get("config_newscategories");
        // When the feed or its content list is missing, a list with the single category "Top
        // Stories" ("news_topstories") is used, so the list always has an entry.
        if (null == contentFeed || null == contentFeed.content) {
            //Build pseudo content feed
            contentFeed = new ContentFeed();
            contentFeed.content = new ArrayList<>();
            ContentCategory contentCategory = new ContentCategory();
            contentCategory.itemTitle = "Top Stories";
            contentCategory.itemCategory = "news_topstories";
            contentFeed.content.add(contentCategory);
        }

        // Runs on every load, so a reload replaces the whole view, adapter and listener instead of
        // updating the old adapter.
        setContentView(R.layout.widget_newssport_preferences);

        categoryListView = (ListView) findViewById(R.id.categoryselect);
        // ArrayAdapter writes each category's toString() into the widget_item_label text view of
        // each row.
        categoryAdapter = new ArrayAdapter(this, R.layout.widget_preferences_item_child_greyclean, R.id.widget_item_label, contentFeed.content);
        categoryListView.setAdapter(categoryAdapter);

        categoryListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            @SuppressLint("CommitPrefEdits")
            public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Respond to the click on the category item
                // The position indexes the contentFeed that was current when the click happened; a
                // reload replaces the feed and the adapter together.
                ContentCategory selectedCat = (ContentCategory) contentFeed.content.get(position);

                // Return passed in Intent back to widget host:
                Intent retValue = new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);

                NewsSportProvider.saveWidgetCategory(mContext, widgetId, "WIDGET_NEWS", selectedCat.itemCategory);

                String url = selectedCat.getFullUrl();

                // The request is posted only when the category key is set and its URL is
                // non-empty. The category is saved either way.
                if (selectedCat.itemCategory != null && !TextUtils.isEmpty(url)) {
                    RequestNetworkCheckForUpdateEvent requestNetworkCheckForUpdateEvent = new RequestNetworkCheckForUpdateEvent(selectedCat.itemCategory, selectedCat.getFullUrl(), Boolean.TRUE);
                    // Broadcast the update request and let subscriber consume it:
                    eventBus.post(requestNetworkCheckForUpdateEvent);
                }

                // Finishing with RESULT_OK and the real id tells the widget host that
                // configuration succeeded, so the widget is kept.
                setResult(RESULT_OK, retValue);
                finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the register in onCreate, so the bus drops this activity once it is
        // destroyed.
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

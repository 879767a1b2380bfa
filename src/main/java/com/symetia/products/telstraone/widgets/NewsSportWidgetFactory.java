/*
 * Supplies the rows of a news or sport collection widget, one row per article. Each refresh reads
 * the widget's type and category from the "Symetia" preferences, keyed by widget id. It then looks
 * up a ContentFeed in ObjectStore by that category and copies each CategorisedArticles entry into
 * an Article list. getViewAt builds a row from that list: it takes the image from the shared
 * bitmap cache or blocks on a Volley download. When neither gives an image, it draws a bundled
 * drawable scaled and cropped to a square, and attaches a fill-in intent carrying the widget id
 * and the item's link.
 */
package com.symetia.products.telstraone.widgets;

import android.annotation.TargetApi;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import au.com.boost.products.boostgo.R;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.RequestFuture;
import com.symetia.products.telstraone.db.data.CategorisedArticles;
import com.symetia.products.telstraone.db.data.ContentFeed;
import com.symetia.products.telstraone.db.data.INetworkSupplied;
import com.symetia.products.telstraone.util.BitmapLruCache;
import com.symetia.products.telstraone.util.ContentManager;
import com.symetia.products.telstraone.util.LaunchIntentHandler;
import com.symetia.products.telstraone.util.ObjectStore;
import com.symetia.products.telstraone.util.UiHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

/**
 * RemoteViewsService and its factory interface exist only from API 11, hence the target
 * annotation.
 */
@TargetApi(11)
class NewsSportWidgetFactory implements RemoteViewsService.RemoteViewsFactory {

    public static final String TAG = NewsSportWidgetFactory.class.getSimpleName();

    /**
     * Static, so every instance shares one size, and each constructor call overwrites it;
     * getDimension returns pixels and the cast truncates any fraction.
     */
    private static int imageSize;
    private Context mContext;
    private List<Article> items = new ArrayList<>();
    private int widgetId;
    private String widgetType;
    private String category;
    private final ImageLoader.ImageCache mCache;

    public NewsSportWidgetFactory(Context context, Intent intent) {
        mContext = context;
        mCache = BitmapLruCache.getInstance(mContext);
        // Without the extra the id is INVALID_APPWIDGET_ID, and the preference keys below are then
        // built from that value.
        widgetId = intent.getIntExtra( AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        imageSize = (int)mContext.getResources().getDimension(R.dimen.newssport_image_size_dp );

    }

    @Override
    public void onCreate() {
        // Keys chain: for widget 7 the type comes from "WIDGET_TYPE7", and a type of
        // "WIDGET_SPORT" then gives the category key "WIDGET_SPORT_CATEGORY_7".
        SharedPreferences prefs = mContext.getSharedPreferences("Symetia", Context.MODE_PRIVATE);
        widgetType = prefs.getString("WIDGET_TYPE" + widgetId, "");
        category = prefs.getString(widgetType+"_CATEGORY_"+widgetId, "");
    }

    @Override
    public void onDataSetChanged() {
        Log.d(TAG, "onDataSetChanged() for Widget "+String.valueOf(widgetId));

        // Preferences are read again on every refresh, so a type or category saved after onCreate
        // is picked up here.
        SharedPreferences prefs = mContext.getSharedPreferences("Symetia", Context.MODE_PRIVATE);
        widgetType = prefs.getString("WIDGET_TYPE" + widgetId, "");
        category = prefs.getString(widgetType+"_CATEGORY_"+widgetId, "");

        // Returning early keeps whatever list the previous refresh built, so the widget goes on
        // showing older rows rather than going empty.
        if (TextUtils.isEmpty(widgetType) || TextUtils.isEmpty(category)) {
            Log.w(TAG, "Widget values are missing on widgetId: " + widgetId +
                    "...(widgetType is: "+(widgetType==null?"NULL":widgetType)+", category is: "+
                    (category==null?"NULL":category)+")");
            return;
        }

        Log.v(TAG, "Rebuilding the List of Items for widget #"+widgetId+". Category: "+category);
        if (mContext == null) {
            Log.e(TAG,"We have neem passed a NULL Activity - we will be unable to inflate this view");
            return;
        }

        // ObjectStore is keyed by the category string; a missing feed also leaves the current list
        // untouched.
        ContentFeed feed = (ContentFeed) ObjectStore.get(category);
        if (feed == null) {
            return;
        }

        List<Article> allItems = new ArrayList<>();
        for (INetworkSupplied item : feed.content) {
            // Every content entry is cast, so an entry of any other type throws ClassCastException
            // and aborts the refresh.
            CategorisedArticles article = ((CategorisedArticles) item);
            Log.v(TAG, ">>> widget #"+widgetId+", " + article.toString()+","+
                    article.itemId +","+article.imageURL+","+article.title+","+article.text);

            allItems.add(new Article(article.title, article.text, article.imageURL,
                    article.imageURL, article.actionUrl));
        }

        // The new list replaces the old one in a single assignment, so getCount and getViewAt
        // never see a half-built list.
        items = allItems;

    }
    @Override
    public void onDestroy() {
        // Nothing to do here...
    }
    @Override
    public int getCount() {
        Log.v(TAG, "Widget #" + widgetId + ", getCount = " + items.size());
        return items.size();
    }
    @Override
    public RemoteViews getViewAt(int position) {

        RemoteViews rv = new RemoteViews(mContext.getPackageName(),
                R.layout.widget_newssport_image);

        Log.v(TAG, "widget #" + widgetId + ", getViewAt(" + position + ")");

        // A position beyond the list returns the bare layout with no text, image or click intent.
        if (position < items.size()) {

            // set the title and image for this item
            rv.setTextViewText(R.id.widget_title, items.get(position).title);
            String imageUrl = items.get(position).imageURL;
            String linkUrl = items.get(position).link;

            Bitmap theBitmap = null;
            // stays true when no image could be set from the URL or the cache
            boolean usePlaceholder = true;

            // if there's a tumbnail URL, we're going to load frumm there
            if (!TextUtils.isEmpty(imageUrl)) {

                // Spaces become %20, and the same key is used for the lookup here and the put
                // below, so cached downloads are found again.
                String cacheUrl = imageUrl.replace(" ", "%20");
                Bitmap cachedBitmap = mCache.getBitmap(cacheUrl);
                if (cachedBitmap != null) {
                    rv.setImageViewBitmap(R.id.widget_image, cachedBitmap);
                    usePlaceholder = false;
                } else {
                    RequestFuture<Bitmap> future = RequestFuture.newFuture();
                    Log.d(TAG, "image size: "+imageSize);
                    ImageRequest urlRequest = new ImageRequest(imageUrl.replace(" ","%20"), future, imageSize, imageSize,
                            ImageView.ScaleType.CENTER_CROP, null, future);
                    ContentManager.getRequestQueue().add(urlRequest);
                    try {
                        // Blocks this thread until Volley delivers the bitmap or fails; a failure
                        // surfaces as ExecutionException.
                        Bitmap response = future.get();
                        mCache.putBitmap(imageUrl.replace(" ", "%20"), response);
                        rv.setImageViewBitmap(R.id.widget_image, response);
                        usePlaceholder = false;
                    } catch (InterruptedException ignored) {
                        // An interrupt skips the placeholder as well, so the row keeps no image
                        // from this call.
                        usePlaceholder = false;
                    } catch (ExecutionException e) {
                        Log.e(TAG, e.getMessage());
                    }
                }
            }
            if (usePlaceholder) {
                // no image available - fall back to a bundled placeholder drawable
                if (widgetType == null) widgetType = "";
                // Only "WIDGET_SPORT" picks the sport drawable; any other type, including the
                // empty string, falls to the news drawable.
                switch (widgetType) {
                	case "WIDGET_SPORT":
                        theBitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.fb_allsport);
                		break;
                    default:
                        theBitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.fb_allnews);
                        break;
                }

                int targetWidth = imageSize;
                int targetHeight = imageSize;

                Bitmap canvasBitmap = Bitmap.createBitmap(targetWidth, targetHeight, Bitmap.Config.ARGB_8888);
                Canvas tempCanvas = new Canvas(canvasBitmap);

                // scale, crop and center...
                int bitmapWidth = targetWidth;
                int bitmapHeight = targetHeight;
                // Compares each side's ratio to the target, in percent, and scales so the narrower
                // side fits exactly. A 200x100 drawable with a 100px target gives 100 against 200,
                // so the else branch scales it to 200x100, and it is drawn at x = -50 so the sides
                // are cropped.
                if ((theBitmap.getHeight() * 100) / targetHeight > (theBitmap.getWidth() * 100) / targetWidth) {
                    bitmapHeight = (theBitmap.getHeight() * targetWidth) / theBitmap.getWidth();
                } else {
                    bitmapWidth = (theBitmap.getWidth() * targetHeight) / theBitmap.getHeight();
                }
                Bitmap scaledBitmap = Bitmap.createScaledBitmap(theBitmap, bitmapWidth, bitmapHeight, false);
                // Offsets are negative on the overflowing side, which centres the image and crops
                // equally from both ends.
                tempCanvas.drawBitmap(scaledBitmap, (targetWidth - scaledBitmap.getWidth()) / 2, (targetHeight - scaledBitmap.getHeight()) / 2, null);

                rv.setImageViewBitmap(R.id.widget_image, canvasBitmap);
            }


            // Fill-in intent used to complete the pending intent template set on the collection view.
            Bundle extras = new Bundle();
            // The widget id is always added; the link extra is added only when non-null, so
            // receivers must cope with its absence.
            extras.putInt(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
            if(linkUrl != null) {
            extras.putString(LaunchIntentHandler.articleUrlExtra, linkUrl);
         }

            Intent fillInIntent = new Intent();
            fillInIntent.putExtras(extras);
            fillInIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                    Intent.FLAG_ACTIVITY_SINGLE_TOP |
                    Intent.FLAG_ACTIVITY_CLEAR_TOP |
                    Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

            // The fill-in intent goes on the whole row, so a tap anywhere in the item carries
            // these extras.
            rv.setOnClickFillInIntent(R.id.widget_item, fillInIntent);
        }
        return rv;
    }

    @Override
    public RemoteViews getLoadingView() {
        Log.v(TAG, "loadingView for widget #" + widgetId);
        RemoteViews rv = new RemoteViews(mContext.getPackageName(),
                R.layout.widget_newssport_image);

        // With no widget type known yet, the loading row is the plain layout; otherwise it gets a
        // blank bitmap sized from the width and height dimensions.
        if(!TextUtils.isEmpty(widgetType)) {

            // Remote actions are applied in order, so the bitmap set on the next line replaces
            // this transparent colour.
            rv.setImageViewResource(R.id.widget_image, R.color.Transparent);
            rv.setImageViewBitmap(R.id.widget_image, Bitmap.createBitmap(
                UiHelper.dpToPx((int)mContext.getResources().getDimension(R.dimen.newssport_image_width_dp )),
                UiHelper.dpToPx((int)mContext.getResources().getDimension(R.dimen.newssport_image_height_dp )),
                    Bitmap.Config.ARGB_8888));
        }

        return rv;
    }
    @Override
    public int getViewTypeCount() {
        // Every row uses the same layout, so one view type is enough.
        return 1;
    }
    @Override
    public long getItemId(int position) {
        // Ids are just positions; with hasStableIds true, the host may reuse views by position
        // across refreshes.
        return position;
    }
    @Override
    public boolean hasStableIds() {
        return true;
    }


}

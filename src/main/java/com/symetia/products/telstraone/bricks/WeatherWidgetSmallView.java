/*
 * Builds the small weather brick from the v4002_weather_2x1 layout, showing a condition image,
 * temperature, location name and a warning marker. bindData stores the WeatherData and sets
 * transition names from the location name. A tap opens WeatherBricksFragment with that data and,
 * on Lollipop and later, animates the image frame, location and temperature into it as shared
 * elements with those same names. A long press asks whether to remove the location. If any placed
 * large or small home-screen weather widget uses it, the stored location is only hidden from the
 * panel; otherwise its row is deleted. Either way, a content refresh event is posted on the bus.
 */
package com.symetia.products.telstraone.bricks;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.transition.TransitionInflater;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import au.com.boost.products.boostgo.R;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.symetia.products.telstraone.WeatherThumb;
import com.symetia.products.telstraone.WeatherThumbLarge;
import com.symetia.products.telstraone.db.data.BaseBrickViewData;
import com.symetia.products.telstraone.db.data.ContentFeed;
import com.symetia.products.telstraone.db.data.WeatherData;
import com.symetia.products.telstraone.db.data.WeatherLocation;
import com.symetia.products.telstraone.events.RequestNetworkNotifyUpdateEvent;
import com.symetia.products.telstraone.panels.WeatherBricksFragment;
import com.symetia.products.telstraone.util.BitmapLruCache;
import com.symetia.products.telstraone.util.BusProvider;
import com.symetia.products.telstraone.util.ContentManager;
import com.symetia.products.telstraone.util.ObjectStore;
import com.symetia.products.telstraone.util.OmnitureTracker;
import com.symetia.products.telstraone.util.UiHelper;
import com.symetia.products.telstraone.views.BrickViewBase;
import com.symetia.products.telstraone.views.BrickViewHolder;

import nl.qbusict.cupboard.CupboardFactory;

/**
 * create a weather thumbnail view using brick data.
 */
public final class WeatherWidgetSmallView extends BrickViewBase {
    public WeatherWidgetSmallView(ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) parent.getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        view = (LinearLayout) inflater.inflate(R.layout.v4002_weather_2x1, parent, false);

        // get volley request
        RequestQueue requestQueue = ContentManager.getRequestQueue();
        ImageLoader imageLoader = new ImageLoader(requestQueue, BitmapLruCache.getInstance(parent
                .getContext()));

        holder = new WeatherWidgetSmallHolder(view, imageLoader);
    }

    /**
     * BrickViewHolder implementation for small weather brick
     */
    @TargetApi(21)
    public static final class WeatherWidgetSmallHolder extends BrickViewHolder {
        /**
         * Set by bindData and read by the click, long-click and dialog handlers when they run, so
         * they act on the most recently bound location; before any bind it is null.
         */
        private WeatherData weatherData;
        public ImageView conditionImage;
        public TextView locationText;
        public TextView temperatureText;
        public TextView warningText;
        /**
         * Frame around the condition image, used as the shared image element for the detail
         * fragment's transition.
         */
        protected FrameLayout imageFrame;
        public Context mContext;

        public WeatherWidgetSmallHolder(View itemView, ImageLoader imageLoader) {
            super(itemView);
            this.imageLoader = imageLoader;
            mContext = itemView.getContext();
            conditionImage = (ImageView) itemView.findViewById(R.id.weatherConditionImage);
            locationText = (TextView) itemView.findViewById(R.id.weatherLocation);
            temperatureText = (TextView) itemView.findViewById(R.id.weatherTemperature);
            warningText = (TextView) itemView.findViewById(R.id.weatherWarning);
            imageFrame = (FrameLayout) itemView.findViewById(R.id.weatherImageFrame);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Boolean isCelsius = false;
                    Bundle args = new Bundle();

                    // Casts the item view's context, so this brick works only inside a
                    // FragmentActivity.
                    FragmentManager manager = ((FragmentActivity)mContext).getSupportFragmentManager();

                    Gson holderGsonify = new GsonBuilder().create();
                    String tempHolderData = holderGsonify.toJson(weatherData);

                    // Create the details fragment and give it the weather data to show
                    Fragment newFragment = new WeatherBricksFragment();

                    // The detail fragment receives the whole WeatherData as a parcelable; the large
                    // brick also passes its row id.
                    args.putParcelable("WeatherData", weatherData);
                    args.putString("contentType", "weatherdata");

                    newFragment.setArguments(args);

                    // The transition setters exist only from Lollipop on; on older versions the
                    // fragment opens without these transitions.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        newFragment.setSharedElementEnterTransition(TransitionInflater.from(mContext)
                                .inflateTransition(R.transition.weather_image_transition));

                        newFragment.setEnterTransition(TransitionInflater.from(mContext)
                                .inflateTransition(R.transition.weather_fragment_transition));
                        newFragment.setExitTransition(TransitionInflater.from(mContext)
                                .inflateTransition(R.transition.weather_fragment_transition));
                        newFragment.setReturnTransition(TransitionInflater.from(mContext)
                                .inflateTransition(R.transition.weather_fragment_transition_out));
                    }
                    // Execute a transaction, showing this fragment inside the frame.
                    FragmentTransaction transaction = manager.beginTransaction();

                    // Add shared element transitions for the image, location and temperature
                    transaction.addSharedElement(imageFrame, "weatherImage" + weatherData.name);
                    transaction.addSharedElement(locationText, "weatherLocation" + weatherData.name);
                    transaction.addSharedElement(temperatureText, "weatherTemp" + weatherData.name);

                    // The shared-element names added above must equal the transition names the
                    // destination views set from the same location name, such as those
                    // WeatherDetailView builds, or the elements are not paired.
                    transaction.replace(R.id.content_frame, newFragment, "DETAILS");

                    // Add the transaction to the back stack so the user can navigate back
                    transaction.addToBackStack(null);

                    transaction.commit();

                    // Recorded after commit, using the screen, action and detail values held by
                    // the base holder.
                    OmnitureTracker.trackClick(getOmnitureScreen(), omnitureAction, omnitureDetail);
                }
            });

            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    // The dialog is built on the item view's context; choosing "No" only dismisses
                    // it.
                    new AlertDialog.Builder(mContext)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle("Remove?")
                        .setMessage("Do you wish to remove " + weatherData.name + "?")
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                boolean isWidget = false;

                                // Checks every placed large and small weather home-screen widget
                                // to see whether one of them shows this location.
                                AppWidgetManager manager = AppWidgetManager.getInstance(mContext);
                                // ArrayUtils.addAll joins the widget ids of both widget providers
                                // into one array, large ones first.
                                int[] appWidgetIds = org.apache.commons.lang3.ArrayUtils.addAll(manager.getAppWidgetIds(new ComponentName(mContext,
                                        WeatherThumbLarge.class)), manager.getAppWidgetIds(new ComponentName(mContext, WeatherThumb.class)));

                                for (int appWidgetId : appWidgetIds) {
                                    SharedPreferences sp = mContext.getSharedPreferences("Symetia", Context.MODE_PRIVATE);
                                    // Each widget's chosen location id is read from the "Symetia"
                                    // preferences under a key such as "WIDGET_TYPE42" for widget
                                    // 42; a widget with no entry reads as -1.
                                    int widgetItemId = sp.getInt("WIDGET_TYPE" + appWidgetId, -1);

                                    // itemId is turned into an Integer and unboxed for the
                                    // comparison; the loop stops at the first widget showing this
                                    // location.
                                    if (widgetItemId == Integer.valueOf(weatherData.itemId)) {
                                        isWidget = true;
                                        break;
                                    }
                                }

                                // A location still shown by a home-screen widget keeps its row and
                                // is only flagged as not shown in the panel; a location used by no
                                // widget is deleted outright.
                                if (isWidget) {
                                    // update show in panel value to false
                                    WeatherLocation weatherLocation = CupboardFactory.getInstance()
                                            .withContext(mContext)
                                            .query(WeatherLocation.CONTENT_URI, WeatherLocation.class)
                                            .withSelection("id=?", weatherData.itemId).query().get(true);
                                    weatherLocation.isShownInPanel = false;
                                    // put writes the changed object back to the same content URI.
                                    CupboardFactory.getInstance().withContext(mContext).put(WeatherLocation.CONTENT_URI, weatherLocation);

                                } else {
                                    // remove from database
                                    CupboardFactory.getInstance().withContext(mContext)
                                            .delete(WeatherLocation.CONTENT_URI, "id=?", weatherData.itemId);
                                }

                                // refresh content
                                ContentFeed feed = (ContentFeed) ObjectStore.get("weatherdata");
                                // The feed stored under "weatherdata" in ObjectStore supplies the
                                // content type and URL for the refresh request, which is then
                                // posted on the shared bus.
                                RequestNetworkNotifyUpdateEvent request = new RequestNetworkNotifyUpdateEvent(feed.contentType, feed.contentURL, false, true);

                                BusProvider.getBus().post(request);
                            }
                        })
                        .setNegativeButton("No", null)
                        .show();
                    // Returning true consumes the long press, so the ordinary click listener does
                    // not also open the detail fragment.
                    return true;
                }
            });
        }

        @Override
        public void bindData(BaseBrickViewData data, boolean last) {
            super.bindData(data, last);
            // The data must be a WeatherData, or the cast throws ClassCastException.
            weatherData = (WeatherData) data;

            imageURL = weatherData.imageURL;
            // The background colour fills the image view first, replacing any image from a
            // previous bind until the new one loads.
            conditionImage.setBackgroundDrawable(new ColorDrawable(weatherData.bgcolor));
            conditionImage.setImageDrawable(new ColorDrawable(weatherData.bgcolor));

            if (imageURL != null && imageLoader != null) {

                ImageLoader.ImageListener imageListener = UiHelper.getImageListener(
                        conditionImage,
                        weatherData.bgcolor,
                        weatherData.bgcolor);
                // Caps the decoded bitmap at 80dp square, converted to pixels.
                imageLoader.get(imageURL, imageListener, UiHelper.dpToPx(80), UiHelper.dpToPx(80));
            }

            if(weatherData.warnings != null && weatherData.warnings.size() != 0) {
                warningText.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE keeps the marker's space, so the layout does not shift when a location
                // has no warnings.
                warningText.setVisibility(View.INVISIBLE);
            }

            // temperature and location name
            temperatureText.setText((int)Math.round(weatherData.tempC) + "°");
            locationText.setText(weatherData.name);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // These names are rebuilt on every bind, so a reused holder carries the names of
                // the location it currently shows, which the click handler relies on when it adds
                // the shared elements.
                imageFrame.setTransitionName("weatherImage" + weatherData.name);
                temperatureText.setTransitionName("weatherTemp" + weatherData.name);
                locationText.setTransitionName("weatherLocation" + weatherData.name);
            }
        }
    }
}

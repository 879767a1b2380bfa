/*
 * Builds the full weather detail brick for one location: a large condition image, current
 * temperature, rain, wind, today's low and high, a warnings panel and three forecast panels. The
 * constructor inflates the v44410_weather_detail layout and gives the holder a Volley ImageLoader.
 * The holder looks up all views once, and bindData fills them from a WeatherData on each bind.
 * When warnings exist, tapping the warnings panel opens WeatherWarningsFragment with the same
 * WeatherData. On Lollipop and later, the image frame, location and temperature get transition
 * names built from the location name, matching the names the small weather brick uses for its
 * shared elements.
 */
package com.symetia.products.telstraone.bricks;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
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
import com.symetia.products.telstraone.db.data.BaseBrickViewData;
import com.symetia.products.telstraone.db.data.WeatherData;
import com.symetia.products.telstraone.db.data.WeatherForecast;
import com.symetia.products.telstraone.panels.WeatherWarningsFragment;
import com.symetia.products.telstraone.util.BitmapLruCache;
import com.symetia.products.telstraone.util.ContentManager;
import com.symetia.products.telstraone.util.OmnitureTracker;
import com.symetia.products.telstraone.util.UiHelper;
import com.symetia.products.telstraone.views.BrickViewBase;
import com.symetia.products.telstraone.views.BrickViewHolder;

/**
 * create a weather detail view using brick data.
 */
@TargetApi(21)
public final class WeatherDetailView extends BrickViewBase {
    public WeatherDetailView(ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) parent.getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        view = (LinearLayout) inflater.inflate(R.layout.v44410_weather_detail,
                parent, false);

        // get volley request
        RequestQueue requestQueue = ContentManager.getRequestQueue();
        // Each brick builds its own ImageLoader, but all of them take their bitmap cache from
        // BitmapLruCache.getInstance and their requests from ContentManager's queue.
        ImageLoader imageLoader = new ImageLoader(requestQueue, BitmapLruCache.getInstance(parent
                .getContext()));

        holder = new WeatherDetailHolder(view, imageLoader);
    }

    /**
     * BrickViewHolder implementation for the weather detail brick
     */
    public static final class WeatherDetailHolder extends BrickViewHolder {
        /**
         * Kept from the last bindData so the warnings click handler can pass it to the warnings
         * fragment.
         */
        public WeatherData weatherData;
        public ImageView conditionImage;

        public ImageView[] forecastImages = new ImageView[3];

        public TextView locationText;

        public TextView[] forecastTexts = new TextView[3];
        public TextView temperatureText;
        public LinearLayout warningPanel;
        public TextView rainText;
        public TextView windText;
        public TextView minTempText;
        public TextView maxTempText;
        public Context mContext;
        FrameLayout imageFrame;


        public WeatherDetailHolder(View itemView, ImageLoader imageLoader) {
            super(itemView);
            this.imageLoader = imageLoader;
            mContext = itemView.getContext();
            conditionImage =
                    (ImageView) itemView.findViewById(R.id.weatherConditionImage);

            locationText =
                    (TextView) itemView.findViewById(R.id.weatherLocation);
            temperatureText =
                    (TextView) itemView.findViewById(R.id.weatherTemperature);
            warningPanel =
                    (LinearLayout) itemView.findViewById(R.id.weatherWarning);
            rainText =
                    (TextView) itemView.findViewById(R.id.weatherRain);
            windText =
                    (TextView) itemView.findViewById(R.id.weatherWind);
            minTempText =
                    (TextView) itemView.findViewById(R.id.weatherTemperatureMin);
            maxTempText =
                    (TextView) itemView.findViewById(R.id.weatherTemperatureMax);
            imageFrame = (FrameLayout) itemView.findViewById(R.id.weatherImageFrame);

            LinearLayout forecastPanels = (LinearLayout) itemView.findViewById(R.id.forecastPanels);
            // Expects the first three children of forecastPanels to be LinearLayouts, each holding
            // a forecastImage and a forecastText; with fewer children, getChildAt returns null and
            // the lookup throws.
            for(int forecastIndex = 0; forecastIndex < 3; forecastIndex++) {
                LinearLayout forecastPanel = (LinearLayout) forecastPanels.getChildAt(forecastIndex);
                forecastImages[forecastIndex] = (ImageView) forecastPanel.findViewById(R.id.forecastImage);
                forecastTexts[forecastIndex] = (TextView) forecastPanel.findViewById(R.id.forecastText);
            }
        }

        @Override
        public void bindData(BaseBrickViewData data, boolean last) {
            super.bindData(data, last);
            // The data must be a WeatherData; any other BaseBrickViewData subclass throws
            // ClassCastException here.
            weatherData = (WeatherData) data;
            imageURL = weatherData.imageURL;
            // Setting the location's background colour as both background and image clears
            // whatever image a previous bind left, so the colour shows until the new image
            // arrives.
            conditionImage.setBackgroundDrawable(new ColorDrawable(weatherData.bgcolor));
            conditionImage.setImageDrawable(new ColorDrawable(weatherData.bgcolor));

            if (imageURL != null && imageLoader != null) {

                // The listener gets the background colour for both of its colour arguments.
                ImageLoader.ImageListener imageListener = UiHelper.getImageListener(conditionImage, weatherData.bgcolor, weatherData.bgcolor);
                // The 480dp bounds, converted to pixels, cap the size Volley decodes the bitmap
                // to.
                imageLoader.get(imageURL, imageListener,UiHelper.dpToPx(480), UiHelper.dpToPx(480));
            }

            if(weatherData.warnings != null && weatherData.warnings.size() != 0) {
                warningPanel.setVisibility(View.VISIBLE);

                warningPanel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((View)v.getParent()).setSelected(true);

                        // args to pass to fragment
                        Bundle args = new Bundle();
                        // Reads the weatherData field at click time, so it reflects the latest
                        // bind rather than the one that attached this listener.
                        args.putParcelable("WeatherData", weatherData);
                        args.putString("contentType", "weatherdata");

                        // Get manager
                        FragmentManager manager = ((FragmentActivity) mContext).getSupportFragmentManager();

                        OmnitureTracker.trackClick(getOmnitureScreen(), omnitureAction, omnitureDetail);

                        // Warnings fragment
                        Fragment newFragment = new WeatherWarningsFragment();
                        newFragment.setArguments(args);

                        // Execute a transaction, showing this fragment inside the frame.
                        FragmentTransaction transaction = manager.beginTransaction();

                        transaction.replace(R.id.content_frame, newFragment);

                        // Add the transaction to the back stack so the user can navigate back
                        transaction.addToBackStack(null);
                        transaction.commit();


                    }
                });
            } else {
                // INVISIBLE rather than GONE keeps the panel's space, so the layout does not shift
                // between locations with and without warnings.
                warningPanel.setVisibility(View.INVISIBLE);
            }

            // temperature and location name
            temperatureText.setText(Math.round(weatherData.tempC) + "°");
            locationText.setText(weatherData.name);

            // Transition names are set only on Lollipop and later, where the API exists; each is a
            // fixed prefix plus the location name, for example "weatherTempSydney" for a location
            // named Sydney.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                imageFrame.setTransitionName("weatherImage" + weatherData.name);

                locationText.setTransitionName("weatherLocation" + weatherData.name);
                temperatureText.setTransitionName("weatherTemp" + weatherData.name);
            }

            // Values are printed as stored: a rainfall of 3.2 gives "Rain 3.2mm".
            rainText.setText("Rain " + weatherData.rainfallMM+"mm");
            windText.setText("Wind " + weatherData.windSpeedKPH+"km/h");
            // Forecast entry 0 supplies today's low and high, so the list must not be empty.
            minTempText.setText("L" + Integer.toString(weatherData.forecast.get(0).tempMinC) + "°");
            maxTempText.setText("H" + Integer.toString(weatherData.forecast.get(0).tempMaxC) + "°");

            // Panels 0 to 2 show forecast entries 1 to 3, so the forecast list needs at least four
            // entries, or get throws IndexOutOfBoundsException.
            for(int forecastIndex = 0; forecastIndex < 3; forecastIndex++) {
                // forecast data picks up from day 2 on this widget
                WeatherForecast forecast = ((WeatherData) data).forecast.get(forecastIndex + 1);

                forecastImages[forecastIndex].setBackgroundDrawable(new ColorDrawable(weatherData.bgcolor));
                forecastImages[forecastIndex].setImageDrawable(new ColorDrawable(weatherData.bgcolor));
                // Without a URL or a loader, the panel keeps the plain background colour set just
                // above.
                if (forecast.assetURL != null && imageLoader != null) {
                    ImageLoader.ImageListener imageListener = UiHelper.getImageListener(
                            forecastImages[forecastIndex],
                            weatherData.bgcolor,
                            weatherData.bgcolor
                    );

                    imageLoader.get(forecast.assetURL, imageListener, UiHelper.dpToPx(80), UiHelper.dpToPx(80));
                }

                // Only the first letter of the day name is shown: a day named "Monday" with a high
                // of 25 gives "M - 25°". An empty day name makes substring throw.
                String forecastText = forecast.forecastDayName.substring(0,1);
                forecastText += " - " + forecast.tempMaxC + "°";
                forecastTexts[forecastIndex].setText(forecastText);
            }
        }
    }
}

/*
 * Builds the large weather brick for one location from the v4004_weather_4x2 layout, showing a
 * condition image, current temperature, rain, wind, today's low and high and three forecast
 * panels. The constructor supplies a Volley ImageLoader to the holder. The holder finds its views
 * once, and bindData stores the WeatherData and its row id and fills the views. Tapping the brick
 * opens WeatherBricksFragment with both, replacing the content frame under the tag "DETAILS", and
 * records an analytics click after the commit.
 */
package com.symetia.products.telstraone.bricks;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import au.com.boost.products.boostgo.R;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.symetia.products.telstraone.db.data.BaseBrickViewData;
import com.symetia.products.telstraone.db.data.WeatherData;
import com.symetia.products.telstraone.db.data.WeatherForecast;
import com.symetia.products.telstraone.panels.WeatherBricksFragment;
import com.symetia.products.telstraone.util.BitmapLruCache;
import com.symetia.products.telstraone.util.ContentManager;
import com.symetia.products.telstraone.util.OmnitureTracker;
import com.symetia.products.telstraone.util.UiHelper;
import com.symetia.products.telstraone.views.BrickViewBase;
import com.symetia.products.telstraone.views.BrickViewHolder;

/**
 * create a weather view using brick data.
 */
public final class WeatherWidgetLargeView extends BrickViewBase {
    public WeatherWidgetLargeView(ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) parent.getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        view = (LinearLayout) inflater.inflate(R.layout.v4004_weather_4x2,
                parent, false);

        // get volley request
        RequestQueue requestQueue = ContentManager.getRequestQueue();
        ImageLoader imageLoader = new ImageLoader(requestQueue, BitmapLruCache.getInstance(parent
                .getContext()));

        holder = new WeatherWidgetLargeHolder(view, imageLoader);
    }

    /**
     * BrickViewHolder implementation for large weather brick
     */
    public static final class WeatherWidgetLargeHolder extends BrickViewHolder {
        /**
         * Set by bindData and read by the click handler when it runs, so a tap sends the most
         * recently bound location.
         */
        private WeatherData weatherData;

        /**
         * Row id of the bound data. The click handler passes this id to the detail fragment with
         * the data itself. It is 0 until bindData runs.
         */
        public long weatherDataId;
        public ImageView conditionImage;

        public ImageView[] forecastImages = new ImageView[3];

        public TextView locationText;

        public TextView[] forecastTexts = new TextView[3];
        public TextView temperatureText;
        public TextView warningText;
        public TextView rainText;
        public TextView windText;
        public TextView minTempText;
        public TextView maxTempText;
        public Context mContext;

        public WeatherWidgetLargeHolder(View itemView, ImageLoader imageLoader) {
            super(itemView);
            this.imageLoader = imageLoader;
            mContext = itemView.getContext();
            conditionImage =
                    (ImageView) itemView.findViewById(R.id.weatherConditionImage);

            locationText =
                    (TextView) itemView.findViewById(R.id.weatherLocation);
            temperatureText =
                    (TextView) itemView.findViewById(R.id.weatherTemperature);
            warningText =
                    (TextView) itemView.findViewById(R.id.weatherWarning);
            rainText =
                    (TextView) itemView.findViewById(R.id.weatherRain);
            windText =
                    (TextView) itemView.findViewById(R.id.weatherWind);
            minTempText =
                    (TextView) itemView.findViewById(R.id.weatherTemperatureMin);
            maxTempText =
                    (TextView) itemView.findViewById(R.id.weatherTemperatureMax);

            // The first three children of forecastPanels must be LinearLayouts, each holding a
            // forecastImage and a forecastText, one per slot of the two arrays.
            LinearLayout forecastPanels = (LinearLayout) itemView.findViewById(R.id.forecastPanels);
            for(int forecastIndex = 0; forecastIndex < 3; forecastIndex++) {
                LinearLayout forecastPanel = (LinearLayout) forecastPanels.getChildAt(forecastIndex);
                forecastImages[forecastIndex] = (ImageView) forecastPanel.findViewById(R.id.forecastImage);
                forecastTexts[forecastIndex] = (TextView) forecastPanel.findViewById(R.id.forecastText);
            }

            // Opens WeatherBricksFragment for the bound location and its row id. Unlike the small
            // brick, this uses no shared-element transitions.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Boolean isCelsius = false;
                    Bundle args = new Bundle();

                    // Casts the item view's context, so this brick works only inside a
                    // FragmentActivity.
                    FragmentManager manager = ((FragmentActivity)mContext).getSupportFragmentManager();

                    // Create the details fragment and give it the weather data to show, with its row id
                    Fragment newFragment = new WeatherBricksFragment();

                    args.putLong("weatherData_id", weatherDataId);
                    args.putParcelable("WeatherData", weatherData);
                    args.putString("contentType", "weatherdata");

                    newFragment.setArguments(args);

                    // Execute a transaction, showing this fragment inside the frame.
                    FragmentTransaction transaction = manager.beginTransaction();
                    // The "DETAILS" tag names the fragment inside the manager; the small brick
                    // uses the same tag for the same fragment class.
                    transaction.replace(R.id.content_frame, newFragment, "DETAILS");

                    // Add the transaction to the back stack so the user can navigate back
                    transaction.addToBackStack(null);

                    transaction.commit();

                    // The analytics click is recorded after commit here, whereas the text button
                    // and warnings-panel handlers record it before building their transaction.
                    OmnitureTracker.trackClick(getOmnitureScreen(), omnitureAction, omnitureDetail);
                }
            });

        }

        @Override
        public void bindData(BaseBrickViewData data, boolean last) {
            super.bindData(data, last);
            // _id comes from the base data class and identifies the bound row for the click
            // handler.
            weatherDataId = data._id;
            weatherData = (WeatherData) data;
            imageURL = weatherData.imageURL;
            // The background colour fills the image view now, replacing any image from an earlier
            // bind until the loader delivers the new one.
            conditionImage.setBackgroundDrawable(new ColorDrawable(weatherData.bgcolor));
            conditionImage.setImageDrawable(new ColorDrawable(weatherData.bgcolor));
            if (imageURL != null && imageLoader != null) {

                ImageLoader.ImageListener imageListener = UiHelper.getImageListener(
                        conditionImage,
                        weatherData.bgcolor,
                        weatherData.bgcolor
                );

                // With no size arguments, Volley's ImageLoader passes 0 for both maximums, so the
                // bitmap is decoded at full size, unlike the capped requests in the other weather
                // bricks.
                imageLoader.get(imageURL, imageListener);
            }


            // temperature and location name
            temperatureText.setText((int)Math.round(weatherData.tempC) + "°");
            locationText.setText(weatherData.name);

            // No label is added here, unlike in the detail brick: a rainfall of 3.2 shows as
            // "3.2mm".
            rainText.setText(weatherData.rainfallMM + "mm");
            windText.setText(weatherData.windSpeedKPH + "km/h");
            // Forecast entry 0 gives today's low and high, and it also fills the first forecast
            // panel below.
            minTempText.setText(Integer.toString(weatherData.forecast.get(0).tempMinC) + "°");
            maxTempText.setText(Integer.toString(weatherData.forecast.get(0).tempMaxC) + "°");

            // Panels 0 to 2 show forecast entries 0 to 2, so the list needs at least three
            // entries, or get throws IndexOutOfBoundsException.
            for(int forecastIndex = 0; forecastIndex < 3; forecastIndex++) {
                WeatherForecast forecast = ((WeatherData) data).forecast.get(forecastIndex);

                forecastImages[forecastIndex].setBackgroundDrawable(new ColorDrawable(weatherData.bgcolor));
                forecastImages[forecastIndex].setImageDrawable(new ColorDrawable(weatherData.bgcolor));

                // If the forecast has no asset URL, the panel keeps the solid background colour.
                if (forecast.assetURL != null && imageLoader != null) {
                    ImageLoader.ImageListener imageListener = UiHelper.getImageListener(
                            forecastImages[forecastIndex],
                            weatherData.bgcolor,
                            weatherData.bgcolor
                    );
                    imageLoader.get(forecast.assetURL, imageListener);
                }

                // Only the day's first letter is shown, with no temperature: "Tuesday" gives "T".
                // An empty day name makes substring throw.
                forecastTexts[forecastIndex].setText(forecast.forecastDayName.substring(0,1));
            }

        }
    }
}

/*
 * Binds brick rows for a weather list. Rows of the advanced weather detail type are bound to the
 * one WeatherData object set through setWeatherData, and every other row binds its own list item.
 */
package com.symetia.products.telstraone.views;

import android.content.Context;

import com.symetia.products.telstraone.db.data.BaseBrickViewData;
import com.symetia.products.telstraone.db.data.WeatherData;

import java.util.ArrayList;

public final class WeatherBrickAdapter extends BrickViewAdapter {

    private final String TAG = getClass().getSimpleName();
    private WeatherData weatherData;

    public WeatherBrickAdapter(Context context, ArrayList contents) {
        super(context, contents);
    }

    @Override
    public final void onBindViewHolder(BrickViewHolder holder, int position) {

        // Only this row type takes weatherData, so it shows nothing new until setWeatherData has
        // run. The list item here supplies only the wall row, column and size.
        if (holder.type == BrickDataTypes.WEATHER_DETAIL_ADVANCED) {

            final BaseBrickViewData bbvd = getItem(position);
            holder.bindData(weatherData, position == getItemCount() - 1);
            holder.row = bbvd.wallRow;
            holder.col = bbvd.wallCol;
            holder.width = bbvd.wallWidth;
            holder.height = bbvd.wallHeight;
        } else {
            holder.bindData(getItem(position), position == getItemCount() - 1);
        }
    }

    public final void setWeatherData(WeatherData weatherData) {
        this.valid = true;
        this.weatherData = weatherData;
        notifyDataSetChanged();
    }
}

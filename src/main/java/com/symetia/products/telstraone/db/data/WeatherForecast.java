/*
 * One day of forecast, stored as a child row of a WeatherData and filled from JSON through its
 * @Expose fields.
 */
package com.symetia.products.telstraone.db.data;

import android.net.Uri;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class WeatherForecast extends BaseContentContract
{
	public static final String		PATH				= "weatherforecast";

	public static final Uri			CONTENT_URI			= BASE_CONTENT_URI
																.buildUpon()
																.appendPath(PATH)
																.build();

	public static final String		CONTENT_TYPE		= "vnd.android.cursor.dir/vnd.symetia.operator.content.weather";
	public static final String		CONTENT_ITEM_TYPE	= "vnd.android.cursor.item/vnd.symetia.operator.content.weather";

	public Long						_id;

	/**
	 * Package-private and not exposed. WeatherData sets it before saving, but it is absent from
	 * JSON, so it is 0 after a parcel round trip.
	 */
	long							weatherDataId;

	/**
	 * Some JSON keys differ from the field names: "dayName" fills forecastDayName, "date" fills
	 * forecastDate and "precip" fills probabilityPrecipitation.
	 */
	@Expose
	@SerializedName( "dayName" )
	public String					forecastDayName;

	@Expose
	@SerializedName( "forecastDay" )
	public String					forecastDay;

	@Expose
	@SerializedName( "date" )
	public String					forecastDate;

	@Expose
	public int						tempMaxC;

	@Expose
	public int						tempMinC;

	@Expose
	@SerializedName( "precip" )
	public int						probabilityPrecipitation;

	@Expose
	@SerializedName( "weathertype" )
	public String					weatherType;

	@Expose
	public String					assetURL;

	public WeatherForecast()
	{
	}
}

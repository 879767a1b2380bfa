/*
 * A weather detail row under a WeatherData, linked to it by weatherDataId; its
 * doPostPopulatedProcessing does nothing.
 */
package com.symetia.products.telstraone.db.data;

import android.content.Context;
import android.net.Uri;

public class WeatherDetails extends BaseBrickViewData implements INetworkSupplied
{
	public static final String	PATH					= "weather_details";

	public static final Uri		CONTENT_URI				= BASE_CONTENT_URI
																.buildUpon()
																.appendPath(PATH)
																.build();

	public static final String	CONTENT_TYPE			= "vnd.android.cursor.dir/vnd.symetia.operator.content.weather";
	public static final String	CONTENT_ITEM_TYPE		= "vnd.android.cursor.item/vnd.symetia.operator.content.weather";

	public static final String	DEFAULT_SORT			= "itemOrder COLLATE NOCASE ASC";

	/**
	 * WeatherData.doPostReadProcessing uses this with the parent's _id as its one argument.
	 * BRICK_SORT_SELECT is the same clause with a leading AND, so it can be appended to another
	 * selection.
	 */
	public static final String	BRICK_SELECT			= "weatherDataId = ?";

	public static final String	BRICK_SORT_SELECT		= " AND weatherDataId = ?";

	/**
	 * Package-private; WeatherData.doPostSaveProcessing sets it to the parent's row id.
	 */
	long						weatherDataId;

	public WeatherDetails()
	{
	}

	public static Uri buildAnnouncementUri( String id )
	{
		return CONTENT_URI
				.buildUpon()
				.appendPath( id )
				.build();
	}

	public static Uri buildBlockUri( String id )
	{
		return CONTENT_URI
				.buildUpon()
				.appendPath( id )
				.build();
	}

	@Override
	public void doPostPopulatedProcessing( Context context )
	{

	}
}

/*
 * A weather location read from JSON and stored as a row; toString joins location and postcode with
 * " - ".
 */
package com.symetia.products.telstraone.db.data;

import android.net.Uri;

import com.google.gson.annotations.Expose;

public class WeatherLocation extends BaseContentContract
{
	public static final String PATH = "weatherlocations";

	public static final Uri CONTENT_URI = BASE_CONTENT_URI
			.buildUpon()
			.appendPath( PATH )
			.build();

	public WeatherLocation()
	{
	}

	public Long _id;

	@Expose
	public int id;

	@Expose
	public String location;

	@Expose
	public String postcode;

	@Expose
	public String state;

	/**
	 * Starts true and is not exposed, so parsing JSON never clears it.
	 */
	public boolean isShownInPanel = true;

	@Override
	public String toString()
	{
		return location + " - " + postcode;
	}

}

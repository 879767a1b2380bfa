/*
 * Holds one weather warning as read from JSON by Gson, with its content URI under the
 * weatherwarning path. Fields marked @Expose are the ones Gson reads and writes when it is set to
 * require that annotation.
 */
package com.symetia.products.telstraone.db.data;

import android.net.Uri;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Weather Warning Data Model Class
 */
public class WeatherWarning extends BaseContentContract {
	public static final String PATH = "weatherwarning";

	public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.symetia.operator.content.weather";
	public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.symetia.operator.content.weather";

	public static final Uri CONTENT_URI =
			BASE_CONTENT_URI.buildUpon().appendPath(PATH).build();

	@Expose
	public String type;

	@Expose
	public String issueDay;

	@Expose
	public String text;

	@Expose
	public String warnCode;

	@Expose
	public String issueTime;

	@Expose
	public String districts;

	@Expose
	public String warnId;

	/**
	 * Maps the JSON key action_url onto this camel-case field.
	 */
	@Expose
	@SerializedName("action_url")
	public String actionURL;

	@Expose
	public String expireTime;

	public Long _id;

	long weatherDataId;
}

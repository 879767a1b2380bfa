/*
 * Describes one weather panel row and the content-provider addresses for it. CONTENT_URI appends
 * the weatherpanel segment to the inherited base URI, and both static builders append one more row
 * segment to that.
 */
package com.symetia.products.telstraone.db.data;

import android.net.Uri;

/**
 * Weather Data Model Class
 */
public class WeatherPanel extends WeatherData {
	public static final String PATH = "weatherpanel";

	public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.symetia.operator.content.weather";
	public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.symetia.operator.content.weather";

	public static final Uri CONTENT_URI =
			BASE_CONTENT_URI.buildUpon().appendPath(PATH).build();

	public String state;
	public String postcode;
	public String location;
	public boolean isShownInPanel = true;
	public int id;
	/**
	 * Selection clause that keeps only rows whose wallOrder is not -1 and whose isShownInPanel
	 * column equals 1.
	 */
	public static final String BRICK_SELECT = "wallOrder != -1 and isShownInPanel = 1";

	public static final String DEFAULT_SORT = "itemOrder COLLATE NOCASE ASC";

	/**
	 * For row "5" this returns CONTENT_URI with a trailing "/5" segment.
	 */
	public static Uri buildAnnouncementUri(String row) {
		return CONTENT_URI.buildUpon().appendPath(row).build();
	}

	public static Uri buildBlockUri(String row) {
		return CONTENT_URI.buildUpon().appendPath(row).build();
	}
}

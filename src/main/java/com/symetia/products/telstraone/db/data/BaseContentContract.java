package com.symetia.products.telstraone.db.data;

import android.net.Uri;

/**
 * 
 * Base content provider contract shared by the local database data classes.
 * 
 */
public class BaseContentContract {

	public static final String CONTENT_AUTHORITY = "au.com.boost.products.boostgo";
	public static final String INSERT_OR_REPLACE 						= "_insert_or_replace_";
	/**
	 * Each table's CONTENT_URI appends its PATH to this base.
	 */
	public static final Uri BASE_CONTENT_URI 							= Uri.parse("content://" + CONTENT_AUTHORITY);

}

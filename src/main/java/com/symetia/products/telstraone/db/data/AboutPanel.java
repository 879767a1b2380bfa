/*
 * Content-provider contract and row type for the aboutPanel table; it reuses every column and the
 * post-population step of BaseBrickViewData and adds only an isExpanded flag. Its static select
 * and sort strings hide the parent's, so the wall filter applies only when callers name
 * AboutPanel.
 */
package com.symetia.products.telstraone.db.data;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

import com.google.gson.annotations.Expose;

public class AboutPanel extends BaseBrickViewData {

	/**
	 * Keeps only rows placed on the wall; wallOrder defaults to -1 in BaseBrickViewData, so a row
	 * whose wallOrder was never set is left out.
	 */
	public static final String BRICK_SELECT					= "wallOrder is not null and wallOrder != -1";
	public static final String BRICK_SORT					= "wallOrder COLLATE NOCASE ASC";
	
	public static final String PATH							= "aboutPanel";
	public static final Uri CONTENT_URI						= BASE_CONTENT_URI.buildUpon().appendPath(
																PATH).build();
	
	public static final String CONTENT_TYPE					= ContentResolver.CURSOR_DIR_BASE_TYPE
																+ "/vnd.symetia.operator.content.aboutPanel";
	public static final String CONTENT_ITEM_TYPE			= ContentResolver.CURSOR_ITEM_BASE_TYPE
																+ "/vnd.symetia.operator.content.aboutPanel";
	
	public static final String DEFAULT_SORT					= "itemOrder COLLATE NOCASE ASC";

	@Expose
	public boolean isExpanded						= false;
	
	/**
	 * Both builders append the id to CONTENT_URI and return the same URI for the same id.
	 */
	public static Uri buildAnnouncementUri(String id) {
		return CONTENT_URI.buildUpon().appendPath(id).build();
	}

	public static Uri buildBlockUri(String id) {
		return CONTENT_URI.buildUpon().appendPath(id).build();
	}
	
	//INetworkSupplied Interface
    @Override    
    public void doPostPopulatedProcessing(Context ctx) {
        super.doPostPopulatedProcessing(ctx);
    }
}

/*
 * Article row shown as a brick, grouped by category and section, with a read flag and separate
 * order numbers for normal and tablet layouts. On population it derives the timestamp from an
 * RSS-style pubDate when none was supplied. It then runs the parent step, so displayDate is built
 * from the derived time. The static builders make where clauses that keep rows with a non-negative
 * order for the chosen layout and need one category argument.
 */
package com.symetia.products.telstraone.db.data;

import android.content.Context;
import android.util.Log;

import com.google.gson.annotations.Expose;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 
 * Local Application Database row for a CategorisedArticle json record returned
 * from server.
 * 
 */
public class CategorisedArticles extends BaseBrickViewData {

	private static final String TAG 							= CategorisedArticles.class.getSimpleName();
	
	/**
	 * BRICK_SELECT hides the parent's empty selection; BRICK_SORT_SELECT starts with AND, so it
	 * must follow another condition, as both builders arrange.
	 */
	public static final String BRICK_SELECT 					= "category = ?";
	public static final String BRICK_SORT_SELECT 				= " AND category = ?";
	public static final String TABLETPORTRAIT_SORT 				= "itemOrder_tabletPortrait ASC";
	public static final String NORMAL_SORT 						= "itemOrder_normal ASC";
	public static final String RANDOM_IMAGE_LIMIT_ORDER 		= "RANDOM() LIMIT 1";
	
	private static final String TABLETPORTRAIT_WHERE 			= "itemOrder_tabletPortrait >= 0";
	private static final String NORMAL_WHERE 					= "itemOrder_normal >= 0";
	
	@Expose
	public String pubDate;
	
	public boolean isRead;
	public String category;
	public String section;
	public int itemOrder_tabletPortrait;
	public int itemOrder_normal;


	@Override
	public void doPostPopulatedProcessing(Context ctx) {

		// A zero timestamp is taken as unset and is derived from pubDate. With no pubDate, or on a
		// ParseException, the timestamp stays 0.
		if (this.timestamp == 0 && this.pubDate != null) {
			try {
				// RSS dates use English day and month names
				SimpleDateFormat sdf = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.ENGLISH);
                Date date = sdf.parse(this.pubDate);
                this.timestamp = date.getTime();
            } catch (ParseException e) {
               Log.w(TAG, "pubDate Does not format to a timestamp correctly");
               e.printStackTrace();
            }
			
		}
		
		super.doPostPopulatedProcessing(ctx);
	
	}	
	
	/**
	 * Example: isTablet true gives "itemOrder_tabletPortrait >= 0 AND category = ?", which takes
	 * one selection argument; a negative order hides the row in that layout.
	 */
	public static String buildWhereClause(boolean isTablet) {
        StringBuilder where = (isTablet) ? new StringBuilder(TABLETPORTRAIT_WHERE) : new StringBuilder(NORMAL_WHERE);

		where.append(BRICK_SORT_SELECT);

		return where.toString();
	}	
		
	/**
	 * Same as buildWhereClause, with "imageURL NOT NULL" inserted before the category condition.
	 */
	public static String buildWhereClauseImagesOnly(boolean isTablet) {
        StringBuilder where = (isTablet) ? new StringBuilder(TABLETPORTRAIT_WHERE) : new StringBuilder(NORMAL_WHERE);

		where.append(" AND imageURL NOT NULL");
		where.append(BRICK_SORT_SELECT);

		return where.toString();
	}
	
}

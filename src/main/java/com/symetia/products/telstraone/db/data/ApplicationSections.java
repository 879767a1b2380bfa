/*
 * Describes one section of the app as given in server configuration: its order, fragment type,
 * title, icon, content source and error handling. ConfigData receives a list of these as a nested
 * field. Each row can be stored under the applicationSections URI and selected by contentType or
 * viewOrder through the parameterised selections.
 */
package com.symetia.products.telstraone.db.data;

import nl.qbusict.cupboard.annotation.Ignore;

import android.content.ContentResolver;
import android.net.Uri;

import com.google.gson.annotations.Expose;

/**
 * 
 * Local Application Database row for an application section record json
 * returned from server.
 * 
 */
public class ApplicationSections extends BaseContentContract {

	// -------------------------------------------------------------------------------------------
	// LOCAL SQLITE DATABASE TABLE DEFINITION
	// -------------------------------------------------------------------------------------------
	public static final String PATH 						= "applicationSections";

	public static final Uri CONTENT_URI 					= BASE_CONTENT_URI.buildUpon().appendPath(
																PATH).build();

	public static final String CONTENT_TYPE 				= ContentResolver.CURSOR_DIR_BASE_TYPE
																+ "/vnd.symetia.operator.content.appuser";
	public static final String CONTENT_ITEM_TYPE 			= ContentResolver.CURSOR_ITEM_BASE_TYPE
																+ "/vnd.symetia.operator.content.appuser";

	public static final String DEFAULT_SORT					= "_id COLLATE NOCASE ASC";
	/**
	 * Each selection has one ? placeholder, so the value goes in the selection arguments rather
	 * than being joined into the string.
	 */
	public static final String CONTENT_TYPE_SELECT			= "contentType = ?";
	public static final String VIEW_ORDER_SELECT			= "viewOrder = ?";
	
	/**
	 * Boxed so that it can be null; the ORM treats a null _id as a new row when putting it.
	 */
	public Long _id;
	@Expose
	public int viewOrder;				
	@Expose
	public int fragmentType;		
	@Expose
	public String title;
	@Expose
	public String iconURL;
	@Expose
	public String contentURL;
	@Expose
	public String contentType;
	@Expose
	public String endPoint;
	@Expose
	public String errorURL;
	@Expose
	public String errorMsg;
	

    //omniture base attributes
	@Expose
	public String errorOmnitureAction;
	@Expose
	public String errorOmnitureDetail;
  	/**
  	 * Not stored by the ORM (@Ignore); it is not a plain column.
  	 */
  	@Ignore
	@Expose
	public OmnitureScreen omnitureScreen;

	
	/**
	 * Both builders return CONTENT_URI with the id appended and give identical results for the
	 * same id.
	 */
	public static Uri buildAnnouncementUri(String id) {
		return CONTENT_URI.buildUpon().appendPath(id).build();
	}

	public static Uri buildBlockUri(String id) {
		return CONTENT_URI.buildUpon().appendPath(id).build();
	}

}

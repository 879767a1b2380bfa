/*
 * Base row for items shown as bricks on a wall, serving the myplace table itself. It carries item
 * text, images, the action target, colours, per-device layout codes and the wall position.
 * Subclasses such as AboutPanel and CategorisedArticles add columns and hide the static select and
 * sort constants. After JSON population, doPostPopulatedProcessing formats a display date and
 * fills a missing omnitureDetail from actionUrl; subclasses that override it call super to keep
 * both steps.
 */
package com.symetia.products.telstraone.db.data;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * 
 * Local Application Database row for an abstract bricksview record json.
 * 
 */
public class BaseBrickViewData extends BaseContentContract implements
		IBrickViewData, INetworkSupplied {

	/**
	 * Static fields are hidden, not overridden, so which BRICK_SELECT or BRICK_SORT a caller gets
	 * depends on the class it names, not on the row's runtime type.
	 */
	public static final String BRICK_SELECT 				= "";
	public static final String BRICK_SORT 					= "wallOrder COLLATE NOCASE ASC";
	public static final String DEFAULT_SORT 				= "itemOrder COLLATE NOCASE ASC";

	// -------------------------------------------------------------------------------------------
	// LOCAL SQLITE DATABASE TABLE DEFINITION
	// -------------------------------------------------------------------------------------------
	public static final String PATH 						= "myplace";

	public static final Uri CONTENT_URI 					= BASE_CONTENT_URI.buildUpon().appendPath(
																PATH).build();

	public static final String CONTENT_TYPE 				= ContentResolver.CURSOR_DIR_BASE_TYPE
																+ "/vnd.symetia.operator.content.recommended";
	public static final String CONTENT_ITEM_TYPE 			= ContentResolver.CURSOR_ITEM_BASE_TYPE
																+ "/vnd.symetia.operator.content.recommended";

	public final static String MY_ACCOUNT_STATUS_TYPE_SYMETIA = "SYMETIA";
	public final static String MY_ACCOUNT_STATUS_TYPE_PREPAID = "PREPAID";
	public final static String MY_ACCOUNT_STATUS_TYPE_PREACTIVE = "PREACTIVE";
	public final static String MY_ACCOUNT_STATUS_TYPE_WIFI = "WIFI";
	
	public Long _id;
	@Expose
	@SerializedName("itemOrder")
	public int itemOrder;
	@Expose
	@SerializedName("id")
	public String itemId;
	@Expose
	public long timestamp;
	/**
	 * Not exposed; it is set only by doPostPopulatedProcessing, so it stays null until that runs.
	 */
	public String displayDate;
	
    @Expose
	public String type;	
    @Expose
	@SerializedName("text")
	public String text;
    @Expose
	@SerializedName("title")
	public String title;
    @Expose()
	@SerializedName("assetURL")
	public String imageURL;
    @Expose
	@SerializedName("assetInstalledURL")
	public String imageInstalledURL;
    @Expose
	@SerializedName("assetURLTouched")
	public String imageURLTouched;    
    
   	@Expose
	public String omnitureAction;
  	@Expose
	public String omnitureDetail;
    @Expose
	public String action;
    @Expose
    @SerializedName("action_class")
	public String actionClass;	    
    @Expose
    @SerializedName("action_url")
	public String actionUrl;
    @Expose
    @SerializedName("action_pkg")
   	public String actionPkg;
	@Expose
	@SerializedName("token_prefix")
	public String tokenPrefix;
	@Expose
	public String omnitureInstAction;
    /**
     * Six codes: a main and a fallback code for each of normal, tablet portrait and tablet
     * landscape, returned unchanged by the IBrickViewData getters.
     */
    @Expose
    @SerializedName("layout")
	public int layoutType_normal;
    @Expose
    @SerializedName("layout_tabletPt")
	public int layoutType_tabletPortrait;
    @Expose
    @SerializedName("layout_tabletLs")
	public int layoutType_tabletLandscape;
    @Expose
    @SerializedName("fallback_layout")
	public int layoutFallbackType_normal;    
    @Expose
    @SerializedName("fallback_layout_tabletPt")
	public int layoutFallbackType_tabletPortrait;
    @Expose
    @SerializedName("fallback_layout_tabletLs")
	public int layoutFallbackType_tabletLandscape;
    
	@Expose
	public int textcolor;
	@Expose
	public int bgcolor;
	
	@Expose
	public String source;
	
	public Integer wallOrder 				= -1;//defaulting to an invalid value
	public Integer wallRow 					= -1;//defaulting to an invalid value
	public Integer wallCol 					= -1;//defaulting to an invalid value
	@Expose
	public Integer wallHeight 				= -1;//defaulting to an invalid value
	@Expose
	public Integer wallWidth 				= -1;//defaulting to an invalid value
	/**
	 * The wallHeight the server gave, kept while BrickViewAdapter collapses or hides a notification.
	 */
	public Integer serverWallHeight;
	
	
    @Override
    public int getLayoutType_normal(){
    	return this.layoutType_normal;
    }
    @Override
    public int getLayoutType_tabletPortrait(){
    	return this.layoutType_tabletPortrait;
    }
    @Override
    public int getLayoutType_tabletLandscape(){
    	return this.layoutType_tabletLandscape;
    }
    @Override
    public int getLayoutFallbackType_normal(){
    	return this.layoutFallbackType_normal;
    }
    @Override
    public int getLayoutFallbackType_tabletPortrait(){
    	return this.layoutFallbackType_tabletPortrait;
    }
    @Override
    public int getLayoutFallbackType_tabletLandscape(){
    	return this.layoutFallbackType_tabletLandscape;
    }    
	
	
	public static Uri buildAnnouncementUri(String id) {
		return CONTENT_URI.buildUpon().appendPath(id).build();
	}

	public static Uri buildBlockUri(String id) {
		return CONTENT_URI.buildUpon().appendPath(id).build();
	}

	//INetworkSupplied Interface
    @Override
	public void doPostPopulatedProcessing(Context ctx) {

		// Build a display date
		this.displayDate = DateUtils.formatDateTime(ctx, this.timestamp, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME);
		// formatDateTime takes milliseconds, so a timestamp of 0 shows the epoch date. Example: if
		// omnitureDetail is null or empty and actionUrl holds a link, the link becomes the detail;
		// if both are empty, the detail stays empty.
		if (TextUtils.isEmpty(omnitureDetail)) {
			omnitureDetail = actionUrl;
		}

	}
}

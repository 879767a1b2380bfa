/*
 * Holds alert preferences that come as server JSON, with a content URI for the alertSettings
 * table. After the JSON fields are populated, doPostPopulatedProcessing overwrites the three
 * notification flags with values stored on the device. So whether alerts show in-app, natively or
 * expanded is never taken from the server.
 */
package com.symetia.products.telstraone.db.data;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import com.google.gson.annotations.Expose;

/**
 * 
 * Local Application Database row for an alert settings record json returned
 * from server.
 * 
 */
public class AlertSettings extends BaseContentContract implements
		INetworkSupplied {

	public static final String DEFAULT_SORT = "_id COLLATE NOCASE ASC";

	// -------------------------------------------------------------------------------------------
	// LOCAL SQLITE DATABASE TABLE DEFINITION
	// -------------------------------------------------------------------------------------------
	public static final String PATH = "alertSettings";

	public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon()
			.appendPath(PATH).build();

	public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE
			+ "/vnd.symetia.operator.content.config";
	public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE
			+ "/vnd.symetia.operator.content.config";

	/**
	 * These preference keys are read in doPostPopulatedProcessing; any code that writes them must
	 * use the same names in the same preferences file.
	 */
	public static final String NOTIFY_IN_APP_PREFERENCE = "ALERT_IN_APP";
	public static final String NOTIFY_NATIVELY_PREFERENCE = "ALERT_NATIVELY";
	public static final String NOTIFY_IN_APP_IS_EXPANDED = "ALERT_IN_APP_IS_EXPANDED";

	public static Uri buildAnnouncementUri(String id) {
		return CONTENT_URI.buildUpon().appendPath(id).build();
	}

	public static Uri buildBlockUri(String id) {
		return CONTENT_URI.buildUpon().appendPath(id).build();
	}

	/**
	 * These are the values used before population; the in-app, native and expanded flags are
	 * replaced from preferences afterwards, so their initial true values last only until
	 * doPostPopulatedProcessing runs.
	 */
	@Expose
	public boolean willSendEmail 			= false;
	@Expose
	public boolean willSendText 			= false;
	@Expose
	public boolean willNotifyInApp 			= true;
	@Expose
	public boolean willNotifyNatively 		= true;
	@Expose
	public boolean isNotificationExpanded 	= true;

	@Expose
	public String paygAlerts;
	@Expose
	public String percentDataAlerts;
	@Expose
	public String otherAlerts;
	@Expose
	public String msisdn;
	@Expose
	public String emailAddress;

	@Override
	public void doPostPopulatedProcessing(Context ctx) {

		// Each key falls back to true when absent, matching the field defaults, so a fresh install
		// notifies in-app and natively, with the notification expanded.
		SharedPreferences sharedPreferences = ctx.getSharedPreferences("Symetia", Context.MODE_PRIVATE);
		willNotifyInApp = sharedPreferences.getBoolean(NOTIFY_IN_APP_PREFERENCE, true);
		willNotifyNatively = sharedPreferences.getBoolean(NOTIFY_NATIVELY_PREFERENCE, true);
		isNotificationExpanded = sharedPreferences.getBoolean(NOTIFY_IN_APP_IS_EXPANDED, true);

	}
}

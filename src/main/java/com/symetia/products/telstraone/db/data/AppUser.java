/*
 * Local row of per-install state: run history, device and user identity, network timeouts and
 * bulk-upload throttling settings. ConfigData reads this row, copies its server-supplied settings
 * into the matching fields and writes it back through CONTENT_URI. The fields that mirror
 * ConfigData must therefore keep the same names and types. No field is marked @Expose.
 */
package com.symetia.products.telstraone.db.data;

import android.content.ContentResolver;
import android.net.Uri;

/**
 * 
 * Local Application Database row for a user.
 * 
 */
public class AppUser extends BaseContentContract {

	// -------------------------------------------------------------------------------------------
	// LOCAL SQLITE DATABASE TABLE DEFINITION
	// -------------------------------------------------------------------------------------------
	public static final String PATH = "appuser";

	public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon()
			.appendPath(PATH).build();

	public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE
			+ "/vnd.symetia.operator.content.appuser";
	public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE
			+ "/vnd.symetia.operator.content.appuser";

	public static final String DEFAULT_SORT = "_id COLLATE NOCASE ASC";

	public long _id;

	public long lastRunDatetime;
	public String lastRunAppVersion;
	public int lastRunAppVersionCode;
	public long firstRunDatetime;

	public String deviceUuid;
	public String userId;
	public String networkOperator;
	public long dataUsageMonitorPeriod;

	public int lowestVersionCodeAllowed;

	public int volleyTimeout;
	public int volleyRetries;
	public float volleyBackoff;

	/**
	 * ConfigData resets bulkUploadLastAttemptTimestamp each time it applies server settings; it
	 * does not change bulkUploadReattemptCount.
	 */
	public long bulkUploadLastAttemptTimestamp;
	public long bulkUploadThrottleMs;
	public long bulkUploadAttemptPeriod;
	public float bulkUploadBackoff;
	public int bulkUploadMaxReattempts;
	public int bulkUploadReattemptCount;

	public String surveyPhone;
	public String surveyChatURL;
	public long feedbackSurveyId;
	public String feedbackSurvey;

}

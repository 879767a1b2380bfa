/*
 * Server configuration record with nested lists of sections, news categories and sport categories.
 * Its main work is in doPostPopulatedProcessing. When feedbackSurvey is present, that method reads
 * the stored AppUser, copies version, network, survey and bulk-upload settings into it, saves it
 * and posts an AppUserUpdatedEvent. It also sets the global package filter and asks ContentManager
 * to check the survey content. Without feedbackSurvey none of this happens, so that field decides
 * whether the configuration is applied.
 */
package com.symetia.products.telstraone.db.data;

import nl.qbusict.cupboard.CupboardFactory;
import nl.qbusict.cupboard.DatabaseCompartment;
import nl.qbusict.cupboard.annotation.Ignore;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

import com.google.gson.annotations.Expose;
import com.symetia.products.telstraone.AppConfig;
import com.symetia.products.telstraone.events.AppUserUpdatedEvent;
import com.symetia.products.telstraone.util.BusProvider;
import com.symetia.products.telstraone.util.ContentManager;

import java.util.ArrayList;

/**
 * 
 * Local Application Database row for a Configuration record json returned from
 * server.
 * 
 */
public class ConfigData extends BaseContentContract implements
		IComplexDataStructure, INetworkSupplied {

	// -------------------------------------------------------------------------------------------
	// LOCAL SQLITE DATABASE TABLE DEFINITION
	// -------------------------------------------------------------------------------------------
	public static final String PATH 							= "config";

	public static final Uri CONTENT_URI 						= BASE_CONTENT_URI.buildUpon().appendPath(
																	PATH).build();

	public static final String CONTENT_TYPE 					= ContentResolver.CURSOR_DIR_BASE_TYPE
																	+ "/vnd.symetia.operator.content.config";
	public static final String CONTENT_ITEM_TYPE 				= ContentResolver.CURSOR_ITEM_BASE_TYPE
																	+ "/vnd.symetia.operator.content.config";

	public static final String DEFAULT_SORT 					= "_id COLLATE NOCASE ASC";

	public static Uri buildAnnouncementUri(String id) {
		return CONTENT_URI.buildUpon().appendPath(id).build();
	}

	public static Uri buildBlockUri(String id) {
		return CONTENT_URI.buildUpon().appendPath(id).build();
	}

	@Expose
	public int objectType;

	@Expose
	public int lowestVersionCodeAllowed;
	@Expose
	public int volleyTimeout;
	@Expose
	public int volleyRetries;
	@Expose
	public float volleyBackoff;

	@Expose
	public long bulkUploadThrottleMs;
	@Expose
	public long bulkUploadAttemptPeriod;
	@Expose
	public float bulkUploadBackoff;
	@Expose
	public int bulkUploadMaxReattempts;

	@Expose
	public String surveyPhone;
	@Expose
	public String surveyChatURL;
	@Expose
	public String feedbackSurvey;
	@Expose
	public String dataWhiteList;									
	@Expose
	public String widgetDefaultText;

	// -------------------------------------------------------------------------------------------
	// Complex Data
	// -------------------------------------------------------------------------------------------
	@Ignore
	@Expose
	public ArrayList<ApplicationSections> applicationSections;
	@Ignore
	@Expose
	public ArrayList<NewsCategories> newsCategories;
	@Ignore
	@Expose
	public ArrayList<SportCategories> sportCategories;

	/**
	 * The ORM hooks are empty; the nested lists are @Ignore fields, which the ORM does not store.
	 */
	@Override
	public void doPreDeleteProcessing(DatabaseCompartment dataSession, long oldRowId) {
		
	}


	@Override
	public void doPostSaveProcessing(DatabaseCompartment dataSession,
			long newRowId) {

	}

	@Override
	public void doPostReadProcessing(DatabaseCompartment dataSession) {


	}

	//INetworkSupplied Interface
	@Override
	public void doPostPopulatedProcessing(Context ctx) {
		
		// A null feedbackSurvey skips every step below, including the white list and the bus
		// event.
		if (this.feedbackSurvey != null) {

			// get(true) closes the cursor after reading the first AppUser row; the assignments
			// below change only the listed fields and keep the rest of the stored row.
			AppUser appUser = CupboardFactory.getInstance().withContext(ctx)
					.query(AppUser.CONTENT_URI, AppUser.class).query()
					.get(true);

			appUser.lowestVersionCodeAllowed = this.lowestVersionCodeAllowed;

			appUser.volleyTimeout = this.volleyTimeout;
			appUser.volleyRetries = this.volleyRetries;
			appUser.volleyBackoff = this.volleyBackoff;

			appUser.feedbackSurvey = this.feedbackSurvey;
			appUser.surveyChatURL = this.surveyChatURL;
			appUser.surveyPhone = this.surveyPhone;

			appUser.bulkUploadThrottleMs = this.bulkUploadThrottleMs;
			appUser.bulkUploadBackoff = this.bulkUploadBackoff;
			appUser.bulkUploadMaxReattempts = this.bulkUploadMaxReattempts;
			appUser.bulkUploadAttemptPeriod = this.bulkUploadAttemptPeriod;
			// The last-attempt timestamp is set to 1 rather than the current time; the reattempt
			// count is left as stored.
			appUser.bulkUploadLastAttemptTimestamp = 1;

			// The row is written before the event is posted, so listeners that read the database
			// see the new values.
			CupboardFactory.getInstance().withContext(ctx).put(AppUser.CONTENT_URI, appUser);

			AppUserUpdatedEvent aue = new AppUserUpdatedEvent();
			aue.appUser = appUser;
			BusProvider.getBus().post(aue);

			// packageFilter is a static field, so the white list is shared by the whole process.
			AppConfig.packageFilter = this.dataWhiteList;

			ContentManager.getInstance().checkForUpdate("surveys", "http://content.example" + this.feedbackSurvey,
					ctx, false);

		}

	}
}

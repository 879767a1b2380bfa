/*
 * Stores a prepaid usage response as an error text and five lists of Bundle entries: bundles,
 * boltons, addons, calls-text-data and rewards. All five lists share the same entry shape, and
 * each list may be null when absent.
 */
package com.symetia.products.telstraone.db.data;

import android.content.Context;
import android.net.Uri;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;

public class PrePaidUsage extends BaseContentContract implements INetworkSupplied {


	public static final String TIMESTAMP = "timestamp";
	public static final String DEFAULT_SORT = TIMESTAMP + " DESC";
	public static final String REVERSE_SORT = TIMESTAMP + " ASC";

	public static final String PATH = "prepaidusage";
	public static final Uri CONTENT_URI
			= BASE_CONTENT_URI.buildUpon().appendPath(PATH).build();

	@Expose
	public String errorDescription;
	@Expose
	public ArrayList<Bundle> bundles;
	@Expose
	public ArrayList<Bundle> boltons;
	@Expose
	public ArrayList<Bundle> addons;
	@Expose
	public ArrayList<Bundle> callstextdata;
	@Expose
	public ArrayList<Bundle> rewards;

	public static Uri buildBlockUri(String id) {
		return CONTENT_URI
				.buildUpon()
				.appendPath(id)
				.build();
	}

	@Override
	public void doPostPopulatedProcessing(Context context) {

	}


	/**
	 * Inner entry type, distinct from android.os.Bundle; quantity and expiry date are held as
	 * strings, not as numbers or dates.
	 */
	public class Bundle {

		@Expose
		public String bundleQuantity;
		@Expose
		public String bundleName;
		@Expose
		public String bundleExpiryDate;
	}
}

/*
 * Stores prepaid plan details (balance expiry, commercial offer code and name, and an error
 * description), addressed through CONTENT_URI and buildBlockUri; unlike the account details it
 * defines no sort strings.
 */
package com.symetia.products.telstraone.db.data;

import android.content.Context;
import android.net.Uri;

import com.google.gson.annotations.Expose;

public class PrePaidPlanInfo extends BaseContentContract implements INetworkSupplied {

	public static final String PATH = "prepaidplaninfo";
	public static final Uri CONTENT_URI
			= BASE_CONTENT_URI.buildUpon().appendPath(PATH).build();

	@Expose
	public String balanceExpiryDate;
	@Expose
	public String commercialOfferCode;
	@Expose
	public String commercialOfferName;
	@Expose
	public String errorDescription;

	public static Uri buildBlockUri(String id) {
		return CONTENT_URI
				.buildUpon()
				.appendPath(id)
				.build();
	}

	@Override
	public void doPostPopulatedProcessing(Context context) {

	}
}

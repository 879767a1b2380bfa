/*
 * Stores a prepaid account's main balance, balance expiry date, response code, error text and
 * commercial offer code and name, addressed through CONTENT_URI and buildBlockUri.
 */
package com.symetia.products.telstraone.db.data;

import android.content.Context;
import android.net.Uri;

import com.google.gson.annotations.Expose;

public class PrePaidAccountDetails extends BaseContentContract implements INetworkSupplied {

	/**
	 * Column name shared by both sort strings, giving "timestamp DESC" and "timestamp ASC".
	 */
	public static final String TIMESTAMP = "timestamp";
	public static final String DEFAULT_SORT = TIMESTAMP + " DESC";
	public static final String REVERSE_SORT = TIMESTAMP + " ASC";

	/**
	 * Private here, so other classes cannot read this path directly and use CONTENT_URI or
	 * buildBlockUri.
	 */
	private static final String PATH = "prepaidaccountdetails";
	public static final Uri CONTENT_URI
			= BASE_CONTENT_URI.buildUpon().appendPath(PATH).build();

	@Expose
	public float mainBalance;
	@Expose
	public String balanceExpiryDate;
	@Expose
	public int responseCode;
	@Expose
	public String errorDescription;
	@Expose
	public String commercialOfferCode;
	@Expose
	public String commercialOfferName;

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

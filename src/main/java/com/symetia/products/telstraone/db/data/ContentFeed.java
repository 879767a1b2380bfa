/*
 * Feed descriptor from server JSON; storeDate and content are not @Expose and are set locally, and
 * content holds any INetworkSupplied items.
 */
package com.symetia.products.telstraone.db.data;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.Date;

/**
 * 
 * Content feed record json returned from server.
 * 
 */
public class ContentFeed {

	@Expose
	public String contentType;
	@Expose
	public String contentURL;
	@Expose
	public String validPeriod;
	@Expose
	public String autoFreshPeriod;

	public Date storeDate;
	public ArrayList<INetworkSupplied> content;

}

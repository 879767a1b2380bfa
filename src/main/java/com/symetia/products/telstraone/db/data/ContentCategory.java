/*
 * Content category from server JSON, holding a title, category names, an order and a feed
 * location. Population fills a default content URL when none came, and getFullUrl joins that URL
 * with the encoded feed URL. toString returns the title, so any list that shows the object shows
 * its title.
 */
package com.symetia.products.telstraone.db.data;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.google.gson.annotations.Expose;

/**
 * 
 * Content category record json returned from server.
 * 
 */
public class ContentCategory implements INetworkSupplied {

	@Expose
	public String itemId;
	@Expose
	public String itemTitle;
	@Expose
	public String legacyCategory;
	@Expose
	public String itemCategory;
	@Expose
	public int itemOrder;
	@Expose
	public boolean isTopLevel;
	@Expose
	private String contentURL;
	@Expose
	private String feedURL;

	//INetworkSupplied Interface
	@Override
	public void doPostPopulatedProcessing(Context ctx) {
		
		// Default the content URL if none was supplied.
		if (TextUtils.isEmpty(this.contentURL)) {
			 this.contentURL = "http://content.example/packagegrab/ztransform?transformId=news&ctype=application%2Foctet%2Dstream&c=none&os=java&t=xor&transform.xmlrss.source=";
		}
	}

	public String getFullUrl() {
	
		// If either part is null the result is an empty string; otherwise Uri.encode escapes the
		// feed URL's slashes and query characters so they do not split the outer URL.
		return ((this.contentURL != null && this.feedURL != null) ? this.contentURL + Uri.encode(this.feedURL) : "");
		
	}
	
	@Override
	public String toString() {
		return this.itemTitle;
	}

}

/*
 * Asks for an update check on content identified by its type and URL.
 */
package com.symetia.products.telstraone.events;

public class RequestNetworkCheckForUpdateEvent {

	public String contentType;
	public String contentUrl;
	public Boolean isAutomatic = false;

	public RequestNetworkCheckForUpdateEvent(String contentType, String contentUrl) {
		super();
		this.contentType = contentType;
		this.contentUrl = contentUrl;
	}

	/**
	 * Unlike the two-argument form, this constructor sets isAutomatic, and a null Boolean is
	 * stored as given.
	 */
	public RequestNetworkCheckForUpdateEvent(String contentType, String contentUrl, Boolean isAutomatic) {
		super();
		this.contentType = contentType;
		this.contentUrl = contentUrl;
		this.isAutomatic = isAutomatic;
	}
}

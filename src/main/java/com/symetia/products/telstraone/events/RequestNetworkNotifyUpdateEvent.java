/*
 * Carries a content type and URL plus the forceExpire and forceUpdate flags, all set by the one
 * constructor. The fields stay public and writable.
 */
package com.symetia.products.telstraone.events;

public class RequestNetworkNotifyUpdateEvent {

	public String contentType;
	public String contentURL;
	public boolean forceExpire;
	public boolean forceUpdate;

	public RequestNetworkNotifyUpdateEvent(String contentType, String contentURL, boolean forceExpire, boolean
			forceUpdate) {
		super();
		this.contentType = contentType;
		this.contentURL = contentURL;
		this.forceExpire = forceExpire;
		this.forceUpdate = forceUpdate;
	}
}

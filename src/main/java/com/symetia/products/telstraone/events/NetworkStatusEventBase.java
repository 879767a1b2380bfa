/*
 * Base for network status events. It holds a NetworkResponseStatus that stays default-constructed
 * until setStatus replaces it. It also holds a content type (empty by default), an isAutomatic
 * flag (false by default) and a storeDate (0 by default).
 */
package com.symetia.products.telstraone.events;

import com.symetia.products.telstraone.db.data.NetworkResponseStatus;

public class NetworkStatusEventBase {
	private NetworkResponseStatus networkResponseStatus = new NetworkResponseStatus();
	public String contentType = "";
	public Boolean isAutomatic = false;
	public long storeDate;

	public NetworkStatusEventBase() {
		super();
	}

	public void setStatus(NetworkResponseStatus networkResponseStatus) {
		this.networkResponseStatus = networkResponseStatus;
	}

	public NetworkResponseStatus getStatus() {
		return networkResponseStatus;
	}

}

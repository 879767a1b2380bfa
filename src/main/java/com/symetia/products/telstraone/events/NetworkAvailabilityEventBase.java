/*
 * Base for availability events that holds one NetworkAvailability. It starts as a
 * default-constructed object until setAvailability replaces it, and a null argument is stored as
 * given.
 */
package com.symetia.products.telstraone.events;

import com.symetia.products.telstraone.db.data.NetworkAvailability;

public class NetworkAvailabilityEventBase {
	private NetworkAvailability networkAvailability = new NetworkAvailability();

	public void setAvailability(NetworkAvailability networkAvailability) {
		this.networkAvailability = networkAvailability;
	}

	public NetworkAvailability getAvailability() {
		return networkAvailability;
	}

}

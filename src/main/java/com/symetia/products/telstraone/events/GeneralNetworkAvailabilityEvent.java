/*
 * Adds no state to NetworkAvailabilityEventBase; only its type identifies the event.
 */
package com.symetia.products.telstraone.events;

public class GeneralNetworkAvailabilityEvent extends NetworkAvailabilityEventBase {

	public GeneralNetworkAvailabilityEvent() {
		super();
	}
}

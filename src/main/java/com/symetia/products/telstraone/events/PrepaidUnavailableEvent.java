package com.symetia.products.telstraone.events;

/**
 * An event indicating the pre-paid usage is not available
 */
public class PrepaidUnavailableEvent {
	/**
	 * Carries no data; the event type alone marks prepaid usage unavailable.
	 */
	public PrepaidUnavailableEvent() {
		super();
	}
}

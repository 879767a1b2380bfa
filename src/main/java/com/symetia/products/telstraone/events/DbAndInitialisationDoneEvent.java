package com.symetia.products.telstraone.events;

/**
 * Event raised to tell that in app initialisation is done
 */
public class DbAndInitialisationDoneEvent {

	/**
	 * Carries no data; the event type alone marks initialisation done.
	 */
	public DbAndInitialisationDoneEvent () {
		super();
	}
}

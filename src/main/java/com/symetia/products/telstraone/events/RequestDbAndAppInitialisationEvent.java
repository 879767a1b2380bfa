package com.symetia.products.telstraone.events;

/**
 * Event raised to request the db and in app initialisation
 */
public class RequestDbAndAppInitialisationEvent {

	/**
	 * Carries no data; the event type alone asks for initialisation.
	 */
	public RequestDbAndAppInitialisationEvent () {
		super();
	}
}

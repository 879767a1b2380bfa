package com.symetia.products.telstraone.events;

/**
 * An event raised when a brick view item is clicked
 */
public class BrickViewItemClickEvent {
	
	/**
	 * Carries no data; subscribers react to the event type alone.
	 */
	public BrickViewItemClickEvent() {
		super();
	}
}

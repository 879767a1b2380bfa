/*
 * Adds no state to NetworkStatusEventBase; only its type identifies the event.
 */
package com.symetia.products.telstraone.events;

public class NewsCategoriesNetworkStatusEvent extends NetworkStatusEventBase {

	public NewsCategoriesNetworkStatusEvent() {
		super();
	}
}

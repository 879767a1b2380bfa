/*
 * Adds no state to NetworkStatusEventBase; only its type identifies the event.
 */
package com.symetia.products.telstraone.events;

public class MyAccountNetworkStatusEvent extends NetworkStatusEventBase  {

	public MyAccountNetworkStatusEvent() {
		super();
	}
}

/*
 * Adds no state to NetworkStatusEventBase; only its type identifies the event.
 */
package com.symetia.products.telstraone.events;

public class AboutPanelNetworkStatusEvent extends NetworkStatusEventBase  {

	public AboutPanelNetworkStatusEvent() {
		super();
	}
}

package com.symetia.products.telstraone.events;

/**
 * An event for Network response for GetSettings
 */
public final class SettingsNetworkStatusEvent extends NetworkStatusEventBase {

	/**
	 * Status of the GetSettings request; state lives in the base class.
	 */
	public SettingsNetworkStatusEvent() {
		super();
	}
}

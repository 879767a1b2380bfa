package com.symetia.products.telstraone.events;

import com.symetia.products.telstraone.db.data.AlertSettings;

/**
 * An event for Network response for PutSettings
 */
public final class SettingsUpdateNetworkStatusEvent extends NetworkStatusEventBase {

	/**
	 * Settings for the PutSettings response; null until the sender assigns them.
	 */
	public AlertSettings settings;
	public SettingsUpdateNetworkStatusEvent() {
		super();
	}
}

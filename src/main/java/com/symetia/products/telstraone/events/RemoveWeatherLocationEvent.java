/*
 * Carries the id of the weather location to remove.
 */
package com.symetia.products.telstraone.events;

public class RemoveWeatherLocationEvent {
	public int locationId;

	public RemoveWeatherLocationEvent(int locationId) {
		this.locationId = locationId;
	}
}

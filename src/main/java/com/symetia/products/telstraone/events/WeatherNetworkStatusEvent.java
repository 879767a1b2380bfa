package com.symetia.products.telstraone.events;

/**
 * An event for Network response for weather
 */
public class WeatherNetworkStatusEvent extends NetworkStatusEventBase {

	/**
	 * Status of the weather request; state lives in NetworkStatusEventBase.
	 */
	public WeatherNetworkStatusEvent() {
		super();
	}
}

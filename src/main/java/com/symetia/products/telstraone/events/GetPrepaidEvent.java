package com.symetia.products.telstraone.events;

/**
 * An event that requesting an fetch api call to pre-paid usage.
 */
public class GetPrepaidEvent {

	/**
	 * Both flags start false; as boxed Booleans they can also hold null.
	 */
	public Boolean isFromWidget = false;
	public Boolean forceRefresh = false;
}

/*
 * A request event with no payload; only its type carries meaning.
 */
package com.symetia.products.telstraone.events;

public class RequestConfigNetworkEvent {

	public RequestConfigNetworkEvent() {
		super();
	}
}

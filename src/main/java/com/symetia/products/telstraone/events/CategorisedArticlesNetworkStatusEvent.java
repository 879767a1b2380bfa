/*
 * A network status event that also records the category and section concerned.
 */
package com.symetia.products.telstraone.events;

public class CategorisedArticlesNetworkStatusEvent extends NetworkStatusEventBase  {

	public String category;
	public String section;

	public CategorisedArticlesNetworkStatusEvent() {
		super();
	}
}

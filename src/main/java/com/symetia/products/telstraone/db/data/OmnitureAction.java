/*
 * Wraps a single action name string, set by the constructor.
 */
package com.symetia.products.telstraone.db.data;

public class OmnitureAction {

	public String name;

	public OmnitureAction(String name) {
		this.name = name;
	}
}

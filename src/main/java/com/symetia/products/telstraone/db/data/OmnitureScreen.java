/*
 * Holds the section, app section, hierarchy and state strings of one analytics screen, filled
 * through the constructors or parsed from JSON.
 */
package com.symetia.products.telstraone.db.data;

import com.google.gson.annotations.Expose;

public class OmnitureScreen {

	@Expose
	public String section;
	@Expose
	public String appSection;
	@Expose
	public String hierarchy;
	@Expose
	public String state;

	public OmnitureScreen() {

	}

	/**
	 * Leaves appSection null; the four-argument form sets it.
	 */
	public OmnitureScreen(String section, String hierarchy, String state) {
		this.section = section;
		this.hierarchy = hierarchy;
		this.state = state;
	}
	public OmnitureScreen(String section, String appSection, String hierarchy, String state) {

		this.section 	= section;
		this.appSection = appSection;
		this.hierarchy 	= hierarchy;
		this.state 		= state;
	}

}

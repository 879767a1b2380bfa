package com.symetia.products.telstraone.events;

import java.util.ArrayList;

/**
 * An event for Surveys controls settings
 */
public class SurveyControlsSettingsEvent {
	public int totalMainFlowPages;
	public int totalPreludePages;
	/**
	 * Null until the sender assigns a list; both page counts default to 0.
	 */
	public ArrayList<Boolean> mainFlowPagesIsAnswered;
}

package com.symetia.products.telstraone.events;

/**
 * An event for Survey Page Blurring
 */
public class SurveyPageBlurredEvent {
	/**
	 * Names the page by its hash code, not by reference or id.
	 */
	public int surveyPageHashCode;
}

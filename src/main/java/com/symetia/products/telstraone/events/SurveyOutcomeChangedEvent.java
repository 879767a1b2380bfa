package com.symetia.products.telstraone.events;

/**
 * An event indicating a change in the survey outcome
 */
public class SurveyOutcomeChangedEvent {
	/**
	 * Defaults to false; title and blurb are null until set.
	 */
	public boolean isOutcomeGood;
	public String outcomeTitle;
	public String outcomeBlurb;
}

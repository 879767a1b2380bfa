package com.symetia.products.telstraone.events;

import com.symetia.products.telstraone.db.data.SurveyQuestionAnswers;

/**
 * An event for answered survey questions
 */
public class SurveyQuestionAnsweredEvent {
	/**
	 * The answer to the question; null until the sender assigns it.
	 */
	public SurveyQuestionAnswers answer;
}

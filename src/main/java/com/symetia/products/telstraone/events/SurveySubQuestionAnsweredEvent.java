package com.symetia.products.telstraone.events;

import com.symetia.products.telstraone.db.data.SurveyQuestionAnswers;

/**
 * An event for answered survey sub questions
 */
public class SurveySubQuestionAnsweredEvent {
    /**
     * The answer to a sub question; null until the sender assigns it.
     */
    public SurveyQuestionAnswers answer;
}

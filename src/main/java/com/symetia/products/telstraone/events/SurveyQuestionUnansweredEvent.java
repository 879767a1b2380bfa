package com.symetia.products.telstraone.events;

import com.symetia.products.telstraone.db.data.SurveyQuestionAnswers;

/**
 * An event for removing unanswered survey questions
 */
public class SurveyQuestionUnansweredEvent {
    /**
     * The answer to remove; null until the sender assigns it.
     */
    public SurveyQuestionAnswers answer;
}

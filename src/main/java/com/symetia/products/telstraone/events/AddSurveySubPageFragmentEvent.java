/*
 * Carries the survey page id and the parent question needed to add a sub-page.
 */
package com.symetia.products.telstraone.events;

import com.symetia.products.telstraone.db.data.SurveyQuestions;

/**
 * An event to add SurveySubPageFragment
 */
public class AddSurveySubPageFragmentEvent {
    public long surveyPageId;
    public SurveyQuestions parentSurveyQuestion;
}

package com.symetia.products.telstraone.panels;

/**
 * A question panel placed on a survey page. SurveyPageFragment hands each panel its question
 * through the SurveyQuestionCallback methods.
 */
public interface SurveyQuestionPanel extends SurveyQuestionCallback
{
}

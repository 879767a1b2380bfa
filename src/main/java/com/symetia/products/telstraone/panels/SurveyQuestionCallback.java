package com.symetia.products.telstraone.panels;

import com.symetia.products.telstraone.db.data.SurveyQuestions;

/**
 * Callback for answering or changing a question, or passing the hash code of its page.
 */
public interface SurveyQuestionCallback
{
    public void onQuestionAnswered(SurveyQuestions question);

    public void onQuestionChanged(SurveyQuestions question, SurveyQuestions parentQuestion);

    public void onOptionSelected(int surveyPageHashCode);

}

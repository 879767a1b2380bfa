package com.symetia.products.telstraone.panels;

import com.symetia.products.telstraone.db.data.SurveyQuestions;

/**
 * Callback for answering or changing a question, or picking an option by position.
 */
public interface SurveyQuestionCallback
{
    public void onQuestionAnswered(SurveyQuestions question);

    public void onQuestionChanged(SurveyQuestions oldQuestion, SurveyQuestions newQuestion);

    public void onOptionSelected(int position);

}

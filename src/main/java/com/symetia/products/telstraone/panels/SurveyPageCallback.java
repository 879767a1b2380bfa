/*
 * Receives survey selections: either a whole page, or one question together with its page.
 */
package com.symetia.products.telstraone.panels;

import com.symetia.products.telstraone.db.data.SurveyPages;
import com.symetia.products.telstraone.db.data.SurveyQuestions;

public interface SurveyPageCallback
{
    public void onPageSelected(SurveyPages page);

    public void onQuestionSelected(SurveyPages page, SurveyQuestions question);
}

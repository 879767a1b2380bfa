/*
 * newInstance hands back a new SurveyPageFragment typed only as Fragment, so a sub-page has no
 * fragment class of its own and each call builds a fresh one.
 */
package com.symetia.products.telstraone.panels;

import android.support.v4.app.Fragment;

/**
 * The sub-page shown for an option that opens one. It is a SurveyPageFragment, which shows a page
 * and, once onQuestionSelected is called, sets its questions up as sub-questions.
 */
public final class SurveySubPageFragment {

    /**
     * Static factory.
     *
     * @return a new SurveyPageFragment
     */
    public static Fragment newInstance() {
        return SurveyPageFragment.newInstance();
    }
}

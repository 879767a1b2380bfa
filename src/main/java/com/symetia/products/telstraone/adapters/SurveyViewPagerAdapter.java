/*
 * Supplies a ViewPager with one fragment per survey page that is not hidden from the main flow,
 * plus a final outcome page, and keeps a running score that decides whether the outcome is good
 * (score above zero) or bad. The constructor counts the pages, links stored answers to their
 * questions and rebuilds the score from them. Otto events for answered and unanswered questions
 * then adjust that shared score, post an outcome event when it crosses between 0 and 1, and post
 * the answered flags of each main-flow page for the survey controls. A page-change listener posts
 * a blur event naming the fragment that just left view.
 */
package com.symetia.products.telstraone.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.ViewGroup;

import com.squareup.otto.Bus;
import com.squareup.otto.Produce;
import com.squareup.otto.Subscribe;
import com.symetia.products.telstraone.db.data.SurveyCompletions;
import com.symetia.products.telstraone.db.data.SurveyPages;
import com.symetia.products.telstraone.db.data.SurveyQuestionAnswers;
import com.symetia.products.telstraone.db.data.SurveyQuestions;
import com.symetia.products.telstraone.db.data.Surveys;
import com.symetia.products.telstraone.events.SurveyControlsSettingsEvent;
import com.symetia.products.telstraone.events.SurveyOutcomeChangedEvent;
import com.symetia.products.telstraone.events.SurveyPageBlurredEvent;
import com.symetia.products.telstraone.events.SurveyQuestionAnsweredEvent;
import com.symetia.products.telstraone.events.SurveyQuestionUnansweredEvent;
import com.symetia.products.telstraone.events.SurveyRetrievedEvent;
import com.symetia.products.telstraone.panels.SurveyOutcomeFragment;
import com.symetia.products.telstraone.panels.SurveyPageCallback;
import com.symetia.products.telstraone.panels.SurveyPageFragment;
import com.symetia.products.telstraone.util.BusProvider;
import com.symetia.products.telstraone.views.SurveyViewPager;

import java.util.ArrayList;

public final class SurveyViewPagerAdapter extends FragmentPagerAdapter {

    /**
     * Kept alongside the one passed to the superclass; the adapter itself only reads fragments
     * through instantiateItem.
     */
    private final FragmentManager   fragmentManager;
    /**
     * Taken from BusProvider at the end of the constructor; every post in this class goes through
     * it, so it must be set before postControlsSettings first runs.
     */
    public        Bus               bus;
    private       SurveyViewPager   viewPager;
    private       ArrayList<Fragment> fragments;
    /**
     * Counts the outcome page; the constructor resets it to the main-flow page count plus one.
     */
    private       int               pageCount = 0 + 1;
    private       int               pageOffset = 0;
    private       int               deterministicQuestionCount = 0;
    private       Surveys           mSurvey;
    private       SurveyCompletions mSurveyCompletions;
    /**
     * Net score of deterministic answers: each good answer adds 1 and each bad one subtracts 1, so
     * two good and one bad give 1 (good), while one good and one bad give 0 (bad).
     */
    private       int               mRunningDeterminedOutcome = 0;
    /**
     * Null until getItem builds the outcome page or an outcome is computed from the score.
     */
    private       Boolean           mIsOutcomeGood;
    private       int               totalMainFlowPages     = 0;
    private       int               totalPages             = 0;
    /**
     * Main-flow pages in survey order; index i here is pager position i, which getItem relies on.
     */
    private ArrayList<SurveyPages> mainFlowPages      = new ArrayList<>();
    /**
     * Main-flow pages without questions that come before the first main-flow page with questions;
     * hidden pages neither count nor end the run.
     */
    private       int     totalPreludePages;
    private       int     lastSelectedPage    = 0;


    public  SurveyViewPagerAdapter(
            SurveyViewPager viewPager,
            FragmentManager fm,
            Surveys survey,
            SurveyCompletions completions) {
        super(fm);

        this.viewPager = viewPager;
        this.fragmentManager = fm;
        mSurvey = survey;
        // Works on a copy, so the caller's completions are not changed by later answer events.
        mSurveyCompletions = SurveyCompletions.clone(completions);
        totalPages = mSurvey.surveyPages.size();


        // For pages [intro without questions, hidden page, page with questions, summary without
        // questions], the loop gives totalMainFlowPages 3, totalPreludePages 1 (the summary comes
        // after a question page) and pageCount 4.
        boolean isPreludePage = true;
        for (SurveyPages page : mSurvey.surveyPages) {
            if (!page.isHiddenFromMainFlow) {
                totalMainFlowPages++;
                mainFlowPages.add(page);

                if (page.questions != null && page.questions.size() > 0) {
                    isPreludePage = false;
                    for (SurveyQuestions question : page.questions) {
                        if (question.isDeterministic)
                            deterministicQuestionCount++;
                    }
                } else {
                    if (isPreludePage) {
                        totalPreludePages++;
                    }
                }
            }
        }
        // one extra page at the end for the outcome
        pageCount = totalMainFlowPages + 1;

        fragments = new ArrayList<Fragment>(pageCount);

        // Sets each question's answer and copies the question's isDeterministic onto its stored
        // answer, before the score below reads it; it does nothing without a stored outcome.
        linkAnswersToQuestions(mSurvey, mSurveyCompletions);

        // Rebuilds the score only when a stored outcome exists; otherwise it stays 0, which reads
        // as a bad outcome.
        if (mSurveyCompletions != null && mSurveyCompletions.isGoodOutcome != null) {

            for (int i = 0; i < mSurveyCompletions.surveyQuestionAnswersMap.size(); ++i) {
                SurveyQuestionAnswers surveyQuestionAnswer =
                        mSurveyCompletions.surveyQuestionAnswersMap.valueAt(i);

                // isQuestionDeterministic was just copied from the question by
                // linkAnswersToQuestions; null placeholders in the map are skipped.
                if (surveyQuestionAnswer != null && surveyQuestionAnswer.isQuestionDeterministic) {
                    if (surveyQuestionAnswer.isAnswerGood) {
                        mRunningDeterminedOutcome++;
                    } else {
                        mRunningDeterminedOutcome--;
                    }
                }
            }
            // Compares the rebuilt score's sign with the stored outcome; a mismatch is only
            // logged, and the score computed here is what later decides the outcome.
            if (mRunningDeterminedOutcome > 0 && !mSurveyCompletions.isGoodOutcome
                || mRunningDeterminedOutcome <= 0 && mSurveyCompletions.isGoodOutcome) {

                Log.w("SurveyViewPagerAdapter", "...runningDeterminedOutcome DOES NOT reflect " +
                        "the stored (incomplete) SurveyCompletion outcome!");
            }
        }

        bus = BusProvider.getBus();

        // The listener posts blur events through bus, so it is added after bus is assigned.
        viewPager.addOnPageChangeListener(new PageChangeListener());

        // Communicate survey controls' settings:
        postControlsSettings();
    }

    @Override
    public Fragment getItem(int position) {
        Fragment fragment;

        // A negative position yields a page fragment that is given no survey page.
        if (position < 0) {
            fragment = SurveyPageFragment.newInstance();
        } else if (position >= totalMainFlowPages) {

            // Any position at or past the main-flow count is the outcome page, and its good or bad
            // text is chosen from the score at the time the fragment is built.
            fragment = SurveyOutcomeFragment.newInstance();
            mIsOutcomeGood = mRunningDeterminedOutcome > 0;

            String title;
            String text;
            if (mIsOutcomeGood) {
                title = mSurvey.goodOutcomeTitle;
                text = mSurvey.goodOutcomeText;
            } else {
                title = mSurvey.badOutcomeTitle;
                text = mSurvey.badOutcomeText;
            }
            ((SurveyOutcomeFragment) fragment).setOutcome(mIsOutcomeGood, title, text);
        } else {

            Log.v("SurveyViewPagerAdapter", "...Survey position (in pages): " + position);
            // For pages [A, hidden H, B], mainFlowPages is [A, B], so position 1 maps to B, which
            // sits at index 2 in surveyPages.
            SurveyPages aSurveyPage = findNextVisiblePage(position);
            fragment = SurveyPageFragment.newInstance();
            ((SurveyPageCallback) fragment).onPageSelected(aSurveyPage);
            Log.v("SurveyViewPagerAdapter", "...fragment.hashCode: " + fragment.hashCode());
        }
        return fragment;
    }


    @Override
    public int getCount() {
        // Main-flow pages plus the one outcome page; hidden pages are never counted.
        return pageCount;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        super.destroyItem(container, position, object);
    }

    /**
     * finds the next VISIBLE (from the main survey flow point of view) SurveyPage
     *
     * @param position - current VISIBLE page
     * @return next VISIBLE page
     */
    private SurveyPages findNextVisiblePage(int position) {
        SurveyPages aSurveyPage = null;
        // Scans surveyPages from the index of the position-th main-flow page onward and returns the
        // first page not hidden from the main flow, or null if there is none.
        int i, currentVisiblePosition = mSurvey.surveyPages.indexOf(mainFlowPages.get(position));

        // The scan runs from the start index to the end of surveyPages; in the [A, H, B] example,
        // position 0 starts at A and returns it on the first pass.
        for (i = 0; i < mSurvey.surveyPages.size() - currentVisiblePosition; i++) {
            aSurveyPage = mSurvey.surveyPages.get(currentVisiblePosition + i);

            Log.v("SurveyViewPagerAdapter", "...aSurveyPage.itemId: " + aSurveyPage.itemId);
            Log.v("SurveyViewPagerAdapter", "...aSurveyPage.title: " + aSurveyPage.title);
            Log.v("SurveyViewPagerAdapter", "...aSurveyPage.questions amount: " +
                    (aSurveyPage.questions != null ? aSurveyPage.questions.size() : 0));

            if (!aSurveyPage.isHiddenFromMainFlow) {
                return aSurveyPage;
            }
        }
        Log.w("SurveyViewPagerAdapter", "...could NOT find a next SurveyPage " +
                "that's NOT hidden from main flow!");
        return null;
    }
    
    /**
     * Matches stored answers to questions by question id, walking pages and their questions in
     * survey order.
     */
    private static void linkAnswersToQuestions(Surveys survey, SurveyCompletions completions) {

        // amountCompleted counts every map entry, including null placeholders, and each stored
        // answer can be counted again for each question with the same id.
        int i, j, amountCompleted = completions.surveyQuestionAnswersMap.size();

        if (completions.isGoodOutcome != null) {
            // stops once as many answers have been linked as are stored:
            for (i = 0, j = 0; i < survey.surveyPages.size(); ++i) {

                SurveyPages surveyPage = survey.surveyPages.get(i);

                if (surveyPage.questions != null) {

                    for (SurveyQuestions question : surveyPage.questions) {
                        // Each question is compared with every map entry, so the cost grows with
                        // questions times stored answers.
                        for (int k = 0; k < completions.surveyQuestionAnswersMap.size(); k++) {
                            SurveyQuestionAnswers surveyQuestionAnswers = completions.surveyQuestionAnswersMap.valueAt(k);

                            if (surveyQuestionAnswers != null) {
                                if (surveyQuestionAnswers.surveyQuestionsId == question._id) {
                                    surveyQuestionAnswers.isQuestionDeterministic = question.isDeterministic;
                                    question.answer = surveyQuestionAnswers;

                                    // j counts the answers linked so far; with 3 stored answers
                                    // the scan ends once the third is linked.
                                    j++;
                                    if (j >= amountCompleted) {
                                        return;
                                    }
                                }
                            }
                        }

                    }
                }
            }
        }
    }

    // ==================    otto event responders    ================================ //


    @Produce
    public 
    SurveyOutcomeChangedEvent produceSurveyOutcomeChangedEvent() {
        // Otto calls this producer when a subscriber for SurveyOutcomeChangedEvent registers,
        // handing it the current outcome at once; onSurveyQuestionUnansweredEvent also calls it
        // directly to build the event it posts. Calling it also refreshes mIsOutcomeGood.
        mIsOutcomeGood = mRunningDeterminedOutcome > 0;

        String title;
        String text;
        if (mIsOutcomeGood) {
            title = mSurvey.goodOutcomeTitle;
            text = mSurvey.goodOutcomeText;
        } else {
            title = mSurvey.badOutcomeTitle;
            text = mSurvey.badOutcomeText;
        }
        SurveyOutcomeChangedEvent e = new SurveyOutcomeChangedEvent();
        e.isOutcomeGood = mRunningDeterminedOutcome > 0;
        e.outcomeTitle = title;
        e.outcomeBlurb = text;
        return e;
    }

    @Subscribe
    public
    void onSurveyRetrievedEvent(SurveyRetrievedEvent event) {

    }

    @Subscribe
    public
    void onSurveyQuestionAnsweredEvent(SurveyQuestionAnsweredEvent event) {

        boolean outcomeChanged = false;
        // Captured before any earlier answer is taken back, so a change of answer is judged
        // against the score as it stood before this event.
        int previousDeterminedOutcome = mRunningDeterminedOutcome;


        // When the question already has an entry, that answer's weight is removed before the new
        // one is added; a null placeholder removes nothing.
        if (mSurveyCompletions.surveyQuestionAnswersMap.containsKey(event.answer.surveyQuestionsId)) {

            // check if needs to adjust corresponding question's previous answer weight:
            SurveyQuestionAnswers previousAnswer;
            previousAnswer = mSurveyCompletions.surveyQuestionAnswersMap.get(event.answer.surveyQuestionsId);

            if (previousAnswer != null) {
                if (previousAnswer.isQuestionDeterministic) {
                    if (previousAnswer.isAnswerGood) {
                        mRunningDeterminedOutcome--;
                    } else {
                        mRunningDeterminedOutcome++;
                    }
                }
            }
        }
        // Replaces any earlier entry for the same question, so each question keeps at most one
        // answer.
        mSurveyCompletions.surveyQuestionAnswersMap.put(event.answer.surveyQuestionsId, event.answer);

        // Only a deterministic new answer can set outcomeChanged. Example: score 1 with this
        // question earlier answered good, now answered bad: taking back gives 0, the new answer
        // gives -1, and since 1 > 0 but -1 is not, an outcome event is posted.
        if (event.answer.isQuestionDeterministic) {
            if (event.answer.isAnswerGood) {
                mRunningDeterminedOutcome++;

                // The outcome flips when the score crosses the boundary between 0 and 1, counting
                // from the score before any earlier answer to this question was taken back.
                if ((previousDeterminedOutcome > 0) != (mRunningDeterminedOutcome > 0)) {
                    outcomeChanged = true;
                }

            } else {
                mRunningDeterminedOutcome--;

                if ((previousDeterminedOutcome > 0) != (mRunningDeterminedOutcome > 0)) {
                    outcomeChanged = true;
                }
            }
        }
        
        if (outcomeChanged) {
            mIsOutcomeGood = mRunningDeterminedOutcome > 0;

            String       title;
            String       text;

            if (mIsOutcomeGood) {
                title = mSurvey.goodOutcomeTitle;
                text = mSurvey.goodOutcomeText;
            } else {
                title = mSurvey.badOutcomeTitle;
                text = mSurvey.badOutcomeText;
            }
            SurveyOutcomeChangedEvent e = new SurveyOutcomeChangedEvent();
            e.isOutcomeGood = mRunningDeterminedOutcome > 0;
            e.outcomeTitle = title;
            e.outcomeBlurb = text;

            bus.post(e);
        }
        // Posted after every answer, whether or not the outcome changed, so the controls always
        // see the updated answered flags.
        postControlsSettings();
    }


    @Subscribe
    public
    void onSurveyQuestionUnansweredEvent(SurveyQuestionUnansweredEvent event) {

        for (int i = 0; i < mSurveyCompletions.surveyQuestionAnswersMap.size(); i++) {
            SurveyQuestionAnswers aSurveyQuestionAnswer =
                    mSurveyCompletions.surveyQuestionAnswersMap.valueAt(i);

            // entries of earlier unanswered questions are kept as null placeholders
            if (aSurveyQuestionAnswer == null) {
                continue;
            }

            // The answer in the event is matched only by question id; its own good or bad flag is
            // not used.
            if (aSurveyQuestionAnswer.surveyQuestionsId == event.answer.surveyQuestionsId) {

                // The answer's weight is taken back, and a flip of the outcome is posted.
                if (aSurveyQuestionAnswer.isQuestionDeterministic) {
                    // Example: score 1 and the removed answer was good: the score drops to 0, the
                    // outcome turns bad and an outcome event is posted.
                    boolean wasOutcomeGood = mRunningDeterminedOutcome > 0;
                    mRunningDeterminedOutcome += aSurveyQuestionAnswer.isAnswerGood ? -1 : 1;
                    if (wasOutcomeGood != (mRunningDeterminedOutcome > 0)) {
                        bus.post(produceSurveyOutcomeChangedEvent());
                    }
                }

                // Entries before the last index become null placeholders so later entries keep
                // their indexes, which postControlsSettings uses as page positions; only the last
                // entry is removed outright. With three entries, unanswering the middle one gives
                // flags [true, false, true].
                if (i + 1 < mSurveyCompletions.surveyQuestionAnswersMap.size()) {
                    mSurveyCompletions.surveyQuestionAnswersMap.put(event.answer.surveyQuestionsId, null);
                } else {
                    mSurveyCompletions.surveyQuestionAnswersMap.removeAt(i);
                }
            }
        }
        postControlsSettings();
    }


    //------------------------------------------------------------------------------------------//
    // Private Methods                                                                          //
    //------------------------------------------------------------------------------------------//

    private void postControlsSettings() {

        SurveyControlsSettingsEvent surveyControlsSettingsEvent = new SurveyControlsSettingsEvent();

        surveyControlsSettingsEvent.totalPreludePages = totalPreludePages;
        surveyControlsSettingsEvent.totalMainFlowPages = totalMainFlowPages;
        surveyControlsSettingsEvent.mainFlowPagesIsAnswered = new ArrayList<>(totalMainFlowPages);

        for (int i = 0; i < mSurveyCompletions.surveyQuestionAnswersMap.size(); ++i) {
            if (mSurveyCompletions.surveyQuestionAnswersMap.valueAt(i) != null) {
                surveyControlsSettingsEvent.mainFlowPagesIsAnswered.add(true);
            } else {
                surveyControlsSettingsEvent.mainFlowPagesIsAnswered.add(false);
            }
        }

        // Pads with false for pages past the last entry: two entries [answer, null] and four
        // main-flow pages give [true, false, false, false].
        for (int i = mSurveyCompletions.surveyQuestionAnswersMap.size(); i < totalMainFlowPages; ++i) {

            surveyControlsSettingsEvent.mainFlowPagesIsAnswered.add(false);
        }
        bus.post(surveyControlsSettingsEvent);
    }

    // ==================    Some Helper Objects, etc.    ===============================//


    private final class PageChangeListener implements ViewPager.OnPageChangeListener {

        /**
         * Hash code of the fragment shown after the last selection; it is 0 until a page has been
         * selected.
         */
        private int lastPageHashCode;


        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {

            // The blur event names the page being left, so it is posted before lastPageHashCode is
            // moved to the new page.
            SurveyPageBlurredEvent e = new SurveyPageBlurredEvent();
            e.surveyPageHashCode = lastPageHashCode;

            bus.post(e);

            // The shown page's fragment, recorded for the blur event of the next page change.
            lastPageHashCode = SurveyViewPagerAdapter.this.instantiateItem(viewPager, position).hashCode();
        }

        @Override
        public void onPageScrollStateChanged(int state) {}
    }
}

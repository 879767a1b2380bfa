/*
 * Renders one survey page: its title, its text and one child fragment per question, chosen by
 * question type and tagged with the page's itemId, "~question" and the question's index. The page
 * arrives through the SurveyPageCallback methods onPageSelected or onQuestionSelected. These store
 * it and populate at once if the view exists; otherwise onViewCreated populates it. When the page
 * is reached from a parent question, each new child receives both questions and a
 * SurveyOnFirstPageEvent is posted marking the page as neither first nor in the pager; otherwise
 * each child receives only its own question.
 */
package com.symetia.products.telstraone.panels;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import au.com.boost.products.boostgo.R;

import com.squareup.otto.Bus;
import com.symetia.products.telstraone.db.data.SurveyPages;
import com.symetia.products.telstraone.db.data.SurveyQuestions;
import com.symetia.products.telstraone.events.SurveyOnFirstPageEvent;
import com.symetia.products.telstraone.util.BusProvider;

/**
 * Show a SurveyPage and its questions.
 *
 */
public final class SurveyPageFragment extends Fragment implements SurveyPageCallback {

    private final String TAG = this.getClass().getSimpleName();
    private ScrollView scrollView;
    private LinearLayout contentLayout; // container for our ScrollView
    private TextView titleView;
    private TextView blurbView;
    private LinearLayout questionsLayout;
    private SurveyPages surveyPages;
    private SurveyQuestions parentQuestion;
    private boolean viewCreated = false;
    /**
     * Used only to post events; this fragment never registers on the bus.
     */
    private Bus bus;

    /**
     * Static factory.
     *
     * @return an instance of this
     */
    public static Fragment newInstance() {
        return new SurveyPageFragment();
    }

    //region: Fragment lifecycle

    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The instance is retained, so surveyPages and parentQuestion survive a configuration
        // change and onViewCreated can render them again.
        setRetainInstance(true);
        bus = BusProvider.getBus();
    }

    @Override
    public final View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        scrollView = (ScrollView) inflater.inflate(R.layout.fragment_survey_page, container, false);
        return scrollView;
    }

    @Override
    public final void onViewCreated(final View view, final Bundle savedInstanceState) {
        contentLayout = (LinearLayout) scrollView.findViewById(R.id.contentLinearLayout);
        titleView = (TextView) contentLayout.findViewById(R.id.titleTextView);
        blurbView = (TextView) contentLayout.findViewById(R.id.blurbTextView);
        questionsLayout = (LinearLayout) contentLayout.findViewById(R.id.questionsLinearLayout);

        // A page set before the view existed is rendered here; a page set afterwards is rendered
        // by the callbacks.
        if (surveyPages != null) {
            populateSurveyPage();
        }

        viewCreated = true;
    }

    @Override
    public final void onResume() {
        super.onResume();
    }

    @Override
    public final void onPause() {
        super.onPause();
    }

    @Override
    public final void onDetach() {
        super.onDetach();
    }
    //endregion

    //region: SurveyPageCallback
    @Override
    public final void onPageSelected(final SurveyPages surveyPage) {
        // Replaces the page but leaves any earlier parentQuestion unchanged.
        surveyPages = surveyPage;

        if (viewCreated) {
            populateSurveyPage();
        }
    }

    @Override
    public final void onQuestionSelected(final SurveyPages surveyPage, final SurveyQuestions surveyQuestion) {
        surveyPages = surveyPage;
        // A non-null parentQuestion switches every question fragment created afterwards to
        // onQuestionChanged and causes the first-page event to be posted.
        parentQuestion = surveyQuestion;
        if (viewCreated) {
            populateSurveyPage();
        }
    }

    private void populateSurveyPage() {
        Log.d(TAG, ".populateSurveyPage()...hashCode: " + hashCode());
        // populate header and blurb
        if (!TextUtils.isEmpty(surveyPages.title)) {
            titleView.setText(surveyPages.title);
        } else {
            titleView.setVisibility(View.GONE);
        }
        if (!TextUtils.isEmpty(surveyPages.text)) {
            blurbView.setText(surveyPages.text);
        } else {
            blurbView.setVisibility(View.GONE);
        }

        // add Question fragments as child fragments
        if (surveyPages.questions != null && surveyPages.questions.size() > 0) {
            Log.d(TAG, "...mSurveyPage questions amount: " + surveyPages.questions.size());

            // Index into the page's questions, used to give each child fragment a distinct tag.
            int aQuestionNr = 0;
            Fragment aFragment;
            FragmentManager childFragMgr = getChildFragmentManager();
            // A single transaction collects all new child fragments and is committed once after
            // the loop.
            FragmentTransaction childFragTrans = childFragMgr.beginTransaction();

            for (SurveyQuestions aSurveyQuestion : surveyPages.questions) {
                Log.d(TAG, "...aSurveyQuestion #" + aQuestionNr + ", questionTypeId: " + aSurveyQuestion.questionTypeId + ", questionType: " + aSurveyQuestion.questionType);
                // For example, itemId 7 with its second question gives the tag "7~question1". A
                // fragment already holding that tag is left alone, so populating the same page
                // again adds no duplicates.
                aFragment = childFragMgr.findFragmentByTag(surveyPages.itemId + "~question" + aQuestionNr);
                if (aFragment == null) {
                    // Type ids map as follows: 10 to yes/no, 20 to rating, 50 to text entry, and
                    // 30 or 40 to SurveyQuestionFragment. Text entry also receives this fragment's
                    // hashCode, which the pager's blur event for this page carries.
                    switch (aSurveyQuestion.questionTypeId) {
                        case SurveyQuestions.QUESTION_TYPE_YESNO: aFragment = new SurveyYesNoFragment(); break;
                        case SurveyQuestions.QUESTION_TYPE_RATING: aFragment = new RatingQuestionFragment(); break;
                        case SurveyQuestions.QUESTION_TYPE_TEXTENTRY: aFragment = new TextEntryQuestionFragment();
                            ((SurveyQuestionCallback) aFragment).onOptionSelected(hashCode());
                            break;
                        case SurveyQuestions.QUESTION_TYPE_OPTIONS1XN:
                        case SurveyQuestions.QUESTION_TYPE_OPTIONS2XN: aFragment = new SurveyQuestionFragment(); break;
                    }

                    if (parentQuestion != null) {
                        ((SurveyQuestionCallback) aFragment).onQuestionChanged(aSurveyQuestion, parentQuestion);
                        final SurveyOnFirstPageEvent event = new SurveyOnFirstPageEvent();
                        // One event is posted for each newly created question fragment, each
                        // saying the page is neither inside the pager nor its first page.
                        event.isInViewPager = false;
                        event.isOnFirstPage = false;
                        bus.post(event);
                    } else {
                        ((SurveyQuestionCallback) aFragment).onQuestionAnswered(aSurveyQuestion);
                    }

                    // Each child goes into questionsLayout in question order, under the tag that
                    // was looked up above.
                    childFragTrans.add(questionsLayout.getId(), aFragment, surveyPages.itemId + "~question" + aQuestionNr);
                }

                aQuestionNr++; // increment the counter used for uniquely tagging the question fragments
            }

            // commit schedules the transaction, so the child fragments appear asynchronously
            // rather than before this method returns.
            childFragTrans.commit();
        }
    }
    //endregion
}

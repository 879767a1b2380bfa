package com.symetia.products.telstraone.panels;

import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import au.com.boost.products.boostgo.R;

import com.squareup.otto.Bus;
import com.symetia.products.telstraone.db.data.SurveyQuestionAnswers;
import com.symetia.products.telstraone.db.data.SurveyQuestions;
import com.symetia.products.telstraone.events.SurveyQuestionAnsweredEvent;
import com.symetia.products.telstraone.util.BusProvider;

/**
 * Yes/no panel. The question can arrive before or after the views exist, and whichever comes last
 * does the bind. A click stores a new answer on the question and posts it on the shared bus.
 */
public final class SurveyYesNoFragment
        extends android.support.v4.app.Fragment
        implements SurveyQuestionCallback {
    private final String TAG = getClass().getSimpleName();
    private LinearLayout rootView;
    /** Bus for any communication with the View Pager Fragment. */
    private Bus bus;
    /** The question model to be used with this panel fragment. */
    private SurveyQuestions question;
    private SurveyQuestions parentQuestion;
    /** Views used in this panel fragment. */
    private TextView titleTextView;
    private TextView questionTextView;
    private Button noButton;
    private Button yesButton;
    /** Handler used to update the buttons' selection state */
    private Handler mHandler = new Handler();
    /** Flag to indicate the view's creation / destruction */
    private boolean viewCreated = false;

    /**
     * Gets the panels' bus.
     *
     * @param savedInstanceState The saved instance state bundle holding various parameters
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Get panels' bus
        bus = BusProvider.getBus();
    }

    /**
     * Inflates the fragment's view.
     *
     * @param inflater           The layout inflater to be used with the fragment
     * @param container          The container that will hold the fragment
     * @param savedInstanceState The saved instance state bundle holding various parameters
     * @return The fragment's view
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = (LinearLayout) inflater.inflate(R.layout.fragment_survey_question_yesno, container, false);
        return rootView;
    }

    /**
     * Gets the views from the inflated fragment view and binds the question if one is set.
     *
     * @param view               The inflated fragment view
     * @param savedInstanceState The saved instance state bundle holding various parameters
     */
    public void onViewCreated(View view, Bundle savedInstanceState) {
        titleTextView = (TextView) rootView.findViewById(R.id.titleTextView);
        questionTextView = (TextView) rootView.findViewById(R.id.questionTextView);
        noButton = (Button) rootView.findViewById(R.id.questionNoButton);
        yesButton = (Button) rootView.findViewById(R.id.questionYesButton);

        if (question != null) {
            bindQuestion();
        }
        // Set only after the lookups above. From here on, question updates bind at once instead of
        // waiting for this method.
        viewCreated = true;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /***********************************************************************************************
     * Question methods
     **********************************************************************************************/
    @Override
    public void onOptionSelected(int surveyPageHashCode) {
        // Not used in this class.
    }

    @Override
    public void onQuestionAnswered(SurveyQuestions q) {
        question = q;
        // Before onViewCreated the view fields are null, so the question is only stored here and
        // gets bound in onViewCreated.
        if (viewCreated) {
            bindQuestion();
        }
    }

    @Override
    public void onQuestionChanged(SurveyQuestions question, SurveyQuestions parentQuestion) {
        this.question = question;
        this.parentQuestion = parentQuestion;
        if (viewCreated) {
            bindQuestion();
        }
    }

    /**
     * Binds the question details into this page's views.
     */
    private void bindQuestion() {
        if (!TextUtils.isEmpty(question.questionTitle)) {
            titleTextView.setText(question.questionTitle);
            titleTextView.setVisibility(View.VISIBLE);
        } else {
            // An empty or null title hides its view instead of leaving a blank gap. The same
            // applies to the question text below.
            titleTextView.setVisibility(View.GONE);
        }
        if (!TextUtils.isEmpty(question.questionText)) {
            questionTextView.setText(question.questionText);
            questionTextView.setVisibility(View.VISIBLE);
        } else {
            questionTextView.setVisibility(View.GONE);
        }

        // The listeners are rebuilt on every bind. "no" maps to isAnswerGood false and "yes" to
        // true.
        noButton.setOnClickListener(new AnswerClickListener(false, "no"));
        yesButton.setOnClickListener(new AnswerClickListener(true, "yes"));

        // Set selection state
        if (question.answer != null) {
            noButton.setSelected(!question.answer.isAnswerGood);
            yesButton.setSelected(question.answer.isAnswerGood);
        } else {
            // With no saved answer, neither button is selected.
            noButton.setSelected(false);
            yesButton.setSelected(false);
        }
    }

    /***********************************************************************************************
     * Custom click listeners and runnables.
     **********************************************************************************************/
    /**
     * Handles events when an answer is clicked.
     */
    private final class AnswerClickListener implements View.OnClickListener {
        private boolean good;
        private String answerText;

        public AnswerClickListener(boolean good, String answerText) {
            this.good = good;
            this.answerText = answerText;
        }

        @Override
        public void onClick(View v) {
            // Unselected answers only; want to prevent users from selecting 2 answers
            if (v.isSelected() == false) {
                // The highlight is applied later through mHandler, on a following pass of the
                // message loop, so it shows after this click handler returns. The answer below is
                // stored right away.
                mHandler.post(new SelectionRunnable(good));
                // Save the answer to the current question
                question.answer = new SurveyQuestionAnswers();
                // The answer copies these fields from the question, so the saved row carries its
                // own ids, title and text. The pager keys answers by surveyQuestionsId, so a
                // changed answer replaces the earlier one.
                question.answer.surveyQuestionItemId = question.itemId;
                question.answer.surveyQuestionTitle = question.questionTitle;
                question.answer.surveyQuestionText = question.questionText;
                question.answer.isQuestionDeterministic = question.isDeterministic;
                question.answer.isAnswerGood = good;
                question.answer.surveyQuestionsId = question._id;
                question.answer.questionType = question.questionType;
                question.answer.answerText = answerText;
                // Post answer to the view pager
                SurveyQuestionAnsweredEvent event = new SurveyQuestionAnsweredEvent();
                event.answer = question.answer;
                // This is reached only when the clicked button was unselected. Clicking the
                // current answer again posts nothing, so one event goes out per change of answer.
                bus.post(event);
            }
        }
    }

    /**
     * Updates the yes / no buttons' selection state.
     */
    private final class SelectionRunnable implements Runnable {
        private boolean good;

        public SelectionRunnable(boolean good) {
            this.good = good;
        }

        @Override
        public void run() {
            // Exactly one of the two buttons ends up selected.
            noButton.setSelected(!good);
            yesButton.setSelected(good);
        }
    }
}

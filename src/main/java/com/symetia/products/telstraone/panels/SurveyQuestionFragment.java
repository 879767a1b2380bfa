/*
 * Shows a question as a set of option buttons, lets the user choose several, and posts the
 * combined choice on the bus. bindQuestion rebuilds the buttons from question.questionOptions and
 * restores their selection from the stored answerText, which holds each chosen title after a ";!;"
 * separator. A plain option toggles and submits at once. An option with its own survey page is
 * turned on by asking the host to open that page, and its answer goes out only when the page
 * reports back through onSubQuestionAnsweredEvent. submitAnswer joins selectedAnswers and the
 * sub-page answer into the question's answer and posts an answered event, or an unanswered event
 * when both are empty.
 */
package com.symetia.products.telstraone.panels;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import au.com.boost.products.boostgo.R;

import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;
import com.symetia.products.telstraone.db.data.SurveyQuestionAnswers;
import com.symetia.products.telstraone.db.data.SurveyQuestionOptions;
import com.symetia.products.telstraone.db.data.SurveyQuestions;
import com.symetia.products.telstraone.events.AddSurveySubPageFragmentEvent;
import com.symetia.products.telstraone.events.SurveyQuestionAnsweredEvent;
import com.symetia.products.telstraone.events.SurveyQuestionUnansweredEvent;
import com.symetia.products.telstraone.events.SurveySubQuestionAnsweredEvent;
import com.symetia.products.telstraone.util.BusProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class SurveyQuestionFragment extends Fragment implements SurveyQuestionPanel {
	private final String TAG = getClass().getSimpleName();

	private Bus bus;

	private LinearLayout rootLayout;

	private TextView titleTextView;
	private TextView questionTextView;
	private LinearLayout inputsLayout;

	private SurveyQuestions question;
	private SurveyQuestions parentQuestion;

	private boolean viewCreated = false;

	/**
	 * Text returned by an opened sub-page; together with selectedAnswers it decides whether
	 * submitAnswer reports the question as answered or unanswered.
	 */
	private String subQuestionAnswer;
	/**
	 * Title of the sub-page option that was clicked last, kept until submitAnswer clears it, so
	 * that an empty reply from the page can turn that option back off.
	 */
	private String selectedOptionTitle;

	/**
	 * Titles in the order they were chosen; submitAnswer writes them into answerText in this
	 * order.
	 */
	private ArrayList<String> selectedAnswers = new ArrayList<String>();

	/**
	 * The button of selectedOptionTitle, deselected together with it in
	 * onSubQuestionAnsweredEvent.
	 */
	private Button selectedButton;

	/**
	 * Filled by bindQuestion and cleared at the start of each rebind.
	 */
	private ArrayList<Button> optionButtons = new ArrayList<Button>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		bus = BusProvider.getBus();
		// Registered from onCreate until onDetach, so replies from a sub-page reach this panel
		// while that page is shown.
		bus.register(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootLayout = (LinearLayout) inflater.inflate(R.layout.fragment_survey_question_options, container, false);

		return rootLayout;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		titleTextView = (TextView) rootLayout.findViewById(R.id.titleTextView);
		questionTextView = (TextView) rootLayout.findViewById(R.id.questionTextView);
		inputsLayout = (LinearLayout) rootLayout.findViewById(R.id.inputsLinearLayout);

		if (question != null) {
			bindQuestion();
		}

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
		bus.unregister(this);
		super.onDetach();
	}

	@Override
	public void onQuestionAnswered(SurveyQuestions question) {
		this.question = question;
		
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

	@Override
	public void onOptionSelected(int surveyPageHashCode) {
		//  do nothing
	}

	@SuppressWarnings("deprecation")
	private void bindQuestion() {
		if (!TextUtils.isEmpty(question.questionTitle)) {
			titleTextView.setText(question.questionTitle);
			titleTextView.setVisibility(View.VISIBLE);
		} else {
			titleTextView.setVisibility(View.GONE);
		}

		if (!TextUtils.isEmpty(question.questionText)) {
			questionTextView.setText(question.questionText);
			questionTextView.setVisibility(View.VISIBLE);
		} else {
			questionTextView.setVisibility(View.GONE);
		}

		List<String> answerList = null;
		// A rebind replaces the buttons of the earlier bind, and the selections start again from
		// the question's own answer, restored below, and its sub-page answer.
		inputsLayout.removeAllViews();
		optionButtons.clear();
		selectedAnswers.clear();
		// Keeps an earlier sub-page answer, so that after a rebind submitAnswer still counts it as
		// data.
		subQuestionAnswer = question.answer != null ? question.answer.sensitiveAnswerText : null;
		// check to see if the question has previously been answered,
		// if so, retrieve the set of data which was answered, and
		// select each option which is present in the set
		if (question.answer != null 
			&& question.answer.answerText != null) {
			// the answer string may begin with the token string so remove it...
			String answerText = question.answer.answerText;
			if (answerText.startsWith(";!;")) {
				// submitAnswer puts the token before every option, so ";!;A;!;B" becomes "A;!;B"
				// and splits to ["A","B"] with no leading empty entry. The stored answerText is
				// left as it is.
				answerText = answerText.substring(3);
			}

			// For example, "A;!;B" splits to ["A","B"]; an option is restored only if its title
			// equals one of these entries exactly.
			final String[] options = answerText.split(";!;");
			answerList = Arrays.asList(options);
		}

		if (question.questionOptions != null
			&& question.questionOptions.size() > 0) {
			LayoutInflater inflater = getLayoutInflater(null);
			LayoutParams layoutParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			// "question_options2xn" lays the buttons out two per row, each taking half the width
			// through weight 0.5; any other type stacks them one per row at full width.
			if ("question_options2xn".equals(question.questionType)) {
				LinearLayout buttonLayout = new LinearLayout(getActivity());
				buttonLayout.setOrientation(LinearLayout.HORIZONTAL);
				buttonLayout.setLayoutParams(layoutParams);

				LayoutParams buttonLayoutParams = new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 0.5f);
				int buttonCounter = 0;
				for (SurveyQuestionOptions option : question.questionOptions) {
					Button button = (Button) inflater.inflate(R.layout.proforma_survey_button, buttonLayout, false);
					optionButtons.add(button);
					button.setText(option.title);

					if (answerList != null
						&& answerList.contains(option.title)) {
						button.setSelected(true);
						// restored choices stay part of the answer the next click submits
						selectedAnswers.add(option.title);
					}
					
					button.setLayoutParams(buttonLayoutParams);
					bindOptionClick(button, option);

					// every even button starts a new row of two
					if (buttonCounter % 2 == 0) {
						// With five options, buttons 0, 2 and 4 each open a new row, and buttons 1
						// and 3 join the row before them, so the last row holds a single
						// half-width button.
						buttonLayout = new LinearLayout(getActivity());
						buttonLayout.setOrientation(LinearLayout.HORIZONTAL);
						buttonLayout.setLayoutParams(layoutParams);

						buttonLayout.addView(button);
						inputsLayout.addView(buttonLayout);
					} else {
						buttonLayout.addView(button);
					}

					buttonCounter++;
				}
			} else { 
				for (SurveyQuestionOptions option : question.questionOptions) {
					Button button = (Button) inflater.inflate(R.layout.proforma_survey_button, inputsLayout, false);
					optionButtons.add(button);
					button.setText(option.title);

					if (answerList != null
						&& answerList.contains(option.title)) {
						button.setSelected(true);
						// restored choices stay part of the answer the next click submits
						selectedAnswers.add(option.title);
					}
					
					button.setLayoutParams(layoutParams);
					bindOptionClick(button, option);
					inputsLayout.addView(button);
				}
			}
		}
	}
	
	private void bindOptionClick(Button button, SurveyQuestionOptions option) {
		// Options that carry a survey page id open that page when turned on; the others answer
		// directly.
		if (option.surveyPagesId != null) {
			button.setOnClickListener(new SubPageOptionClickListener(option.surveyPagesId, option.title));
		} else {
			button.setOnClickListener(new OptionClickListener(option.title));
		}
	}
	
	private final class SubPageOptionClickListener implements View.OnClickListener {
		private long surveyPageId;
		private String optionTitle;
		
		public SubPageOptionClickListener(long surveyPageId, String optionTitle) {
			this.surveyPageId = surveyPageId;
			this.optionTitle = optionTitle;
		}
		
		@Override
		public void onClick(View view) {
			// start building posted event
			if (question.answer == null) {
				// An existing answer is kept and updated, so its earlier answerText and
				// sensitiveAnswerText stay until submitAnswer overwrites them.
				question.answer = new SurveyQuestionAnswers();
				question.answer.surveyQuestionItemId = question.itemId;
				question.answer.surveyQuestionTitle = question.questionTitle;
				question.answer.surveyQuestionText = question.questionText;
			}

			question.answer.isQuestionDeterministic = question.isDeterministic;
			// A sub-page option always counts as a good answer.
			question.answer.isAnswerGood = true;
			question.answer.surveyQuestionsId = question._id;
			question.answer.questionType = question.questionType;

			// Recorded on both turning on and turning off, so a later reply from the opened page
			// refers to this option.
			selectedOptionTitle = optionTitle;
			selectedButton = (Button) view;
			
			// check if option selected
			if (view.isSelected()) {
				view.setSelected(false);
				// Turning the option off drops its sub-page answer, so submitAnswer decides on the
				// remaining choices alone.
				subQuestionAnswer = "";

				// remove from answer list
				selectedAnswers.remove(optionTitle);

				submitAnswer();
			} else {
				// add answer to list of answers
				selectedAnswers.add(optionTitle);
				// mark option as selected
				view.setSelected(true);

				// Turning the option on posts no answer yet: the host opens the page, and the
				// answer is submitted once onSubQuestionAnsweredEvent arrives.
				AddSurveySubPageFragmentEvent subPageEvent = new AddSurveySubPageFragmentEvent();
				subPageEvent.surveyPageId = surveyPageId;
				subPageEvent.parentSurveyQuestion = question;
				bus.post(subPageEvent);
			}
		}
	}
	
	private final class OptionClickListener implements View.OnClickListener {
		private String optionTitle;
		/**
		 * Never changed, so a plain option always counts as a good answer.
		 */
		private boolean isAnswerGood = true;

		public OptionClickListener(String optionTitle) {
			this.optionTitle = optionTitle;
		}

		@Override
		public void onClick(View view) {
			// Clearing this stops a later sub-page reply from deselecting a plain option.
			selectedOptionTitle = null;
			if (question.answer == null) {
				question.answer = new SurveyQuestionAnswers();
				question.answer.surveyQuestionItemId = question.itemId;
				question.answer.surveyQuestionTitle = question.questionTitle;
				question.answer.surveyQuestionText = question.questionText;
			}

			question.answer.isQuestionDeterministic = question.isDeterministic;
			question.answer.isAnswerGood = isAnswerGood;
			question.answer.surveyQuestionsId = question._id;
			question.answer.questionType = question.questionType;

			// check if option selected
			if (view.isSelected()) {
				view.setSelected(false);

				// remove from answer list
				selectedAnswers.remove(optionTitle);

				submitAnswer();
			} else {
				// add answer to list of answers
				selectedAnswers.add(optionTitle);
				// mark option as selected
				view.setSelected(true);
				
				// raise the answer event
				submitAnswer();
			}
		}
	}

	/**
	 * Every caller creates question.answer first, so it is never null here. For example,
	 * selectedAnswers ["A","B"] gives answerText ";!;A;!;B", the form that bindQuestion strips and
	 * splits.
	 */
	private void submitAnswer() {
		// check to see if the original question has data
		// check to see if question has 'sub question' data
		if (selectedAnswers.size() > 0
			|| !TextUtils.isEmpty(subQuestionAnswer)) {
			SurveyQuestionAnsweredEvent event = new SurveyQuestionAnsweredEvent();
			String token = "";
			for (String option : selectedAnswers) {
				token += ";!;" + option;
			}
			question.answer.answerText = token;
			question.answer.sensitiveAnswerText = subQuestionAnswer;
			event.answer = question.answer;

			bus.post(event);
		} else {
			// Here answerText keeps whatever it held before; only the event type tells subscribers
			// that nothing is chosen.
			SurveyQuestionUnansweredEvent event = new SurveyQuestionUnansweredEvent();
			event.answer = question.answer;

			bus.post(event);
		}
		
		// After any submit, an empty sub-page reply no longer deselects an option.
		selectedOptionTitle = null;
	}
	
	/**
	 * Replies come from TextEntryQuestionFragment, which files them under the parent question's id
	 * and may mark them "SENSITIVE".
	 */
	@Subscribe
	public void onSubQuestionAnsweredEvent(SurveySubQuestionAnsweredEvent event) {
		// The sub-page files its answer under the question that opened it; the other panels
		// still registered leave it.
		if (question == null || event.answer.surveyQuestionsId != question._id) {
			return;
		}
		// A reply marked "SENSITIVE" carries its text in sensitiveAnswerText, so that field is
		// kept; any other reply uses answerText.
		subQuestionAnswer = "SENSITIVE".equals(event.answer.answerText) 
			? event.answer.sensitiveAnswerText 
			: event.answer.answerText;

		// An empty reply while a sub-page option is still pending takes that option back off, so
		// the submit below does not include it.
		if (!TextUtils.isEmpty(selectedOptionTitle)
			&& TextUtils.isEmpty(subQuestionAnswer)) {
			// must de-select option also
			selectedAnswers.remove(selectedOptionTitle);
			selectedButton.setSelected(false);
		}
		
		// The answer is created here if the reply arrives before any click has created it, because
		// submitAnswer writes into it.
		if (question.answer == null) {
			question.answer = new SurveyQuestionAnswers();
			question.answer.surveyQuestionItemId = question.itemId;
			question.answer.surveyQuestionTitle = question.questionTitle;
			question.answer.surveyQuestionText = question.questionText;
		}

		question.answer.isQuestionDeterministic = question.isDeterministic;
		question.answer.isAnswerGood = true;
		question.answer.surveyQuestionsId = question._id;
		question.answer.questionType = question.questionType;
		submitAnswer();
	}
}

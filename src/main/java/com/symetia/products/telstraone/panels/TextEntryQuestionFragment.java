/*
 * Shows a question with a text field and posts what was typed as an answer. That answer's text is
 * marked "SENSITIVE", and its sensitiveAnswerText is the output of StringCipher.encrypt keyed from
 * the device UUID. The text is saved in onPause, and also when a SurveyPageBlurredEvent names the
 * page hash that onOptionSelected handed to this panel. As a sub-page (when given a
 * parentQuestion), it files the answer under the parent's id and posts a
 * SurveySubQuestionAnsweredEvent, which SurveyQuestionFragment picks up. Otherwise it posts a
 * SurveyQuestionAnsweredEvent only when the text is not empty. The Done button appears only on
 * sub-pages and asks the host to remove the page.
 */
package com.symetia.products.telstraone.panels;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import au.com.boost.products.boostgo.R;

import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;
import com.symetia.products.telstraone.SymetiaApp;
import com.symetia.products.telstraone.db.data.SurveyQuestionAnswers;
import com.symetia.products.telstraone.db.data.SurveyQuestions;
import com.symetia.products.telstraone.events.RemoveSurveySubPageFragmentEvent;
import com.symetia.products.telstraone.events.SurveyPageBlurredEvent;
import com.symetia.products.telstraone.events.SurveyQuestionAnsweredEvent;
import com.symetia.products.telstraone.events.SurveySubQuestionAnsweredEvent;
import com.symetia.products.telstraone.util.BusProvider;
import com.symetia.products.telstraone.util.KeyboardUtils;
import com.symetia.products.telstraone.util.StringCipher;

public final class TextEntryQuestionFragment extends Fragment implements SurveyQuestionPanel {
	private final String TAG = getClass().getSimpleName();

	private Bus bus;

	private LinearLayout rootLayout;
	private TextView titleTextView;
	private TextView questionTextView;
	private EditText answerEditText;
	private Button doneButton;

	/**
	 * Hash of the page this panel sits on, compared with blurred events; it stays 0 until
	 * onOptionSelected sets it.
	 */
	private int surveyPageHashCode;

	private SurveyQuestions question;
	private SurveyQuestions parentQuestion;

	private boolean viewCreated = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		bus = BusProvider.getBus();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootLayout = (LinearLayout) inflater.inflate(R.layout.fragment_survey_question_textentry, container, false);

		return rootLayout;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		titleTextView = (TextView) rootLayout.findViewById(R.id.titleTextView);
		questionTextView = (TextView) rootLayout.findViewById(R.id.questionTextView);
		answerEditText = (EditText) rootLayout.findViewById(R.id.questionEditText);
		doneButton = (Button) rootLayout.findViewById(R.id.doneButton);

		if (question != null) {
			bindQuestion();
		}

		viewCreated = true;
	}

	@Override
	public void onStart() {
		super.onStart();

		// Registered only between onStart and onStop, so blurred events reach this panel only
		// while it is started.
		bus.register(this);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		// Saving before super.onPause posts the typed text each time the panel leaves the
		// foreground.
		saveTextAnswer();

		super.onPause();
	}

	@Override
	public void onStop() {
		bus.unregister(this);

		KeyboardUtils.hideKeyboard(getActivity());

		super.onStop();
	}

	@Override
	public void onDetach() {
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
		this.surveyPageHashCode = surveyPageHashCode;
	}

	/**
	 * The label goes into the field as its hint rather than into a separate view.
	 */
	private void bindQuestion() {
		if (!TextUtils.isEmpty(question.questionTitle)) {
			titleTextView.setText(question.questionTitle);
		} else {
			titleTextView.setVisibility(View.GONE);
		}

		if (!TextUtils.isEmpty(question.questionText)) {
			questionTextView.setText(question.questionText);
		} else {
			questionTextView.setVisibility(View.GONE);
		}

		answerEditText.setHint(question.questionLabel);

		// Done is shown only on a sub-page; otherwise it keeps the visibility set in the layout.
		if (parentQuestion != null) {
			doneButton.setVisibility(View.VISIBLE);
			doneButton.setOnClickListener(new DoneClickListener());
		}
	}

	private final class DoneClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			// Done only asks for the page to be removed; the answer itself is saved by onPause or
			// a blurred event.
			RemoveSurveySubPageFragmentEvent removeSubPageEvent = new RemoveSurveySubPageFragmentEvent();
			bus.post(removeSubPageEvent);
		}
	}

	private void saveTextAnswer() {
		String answer = answerEditText.getEditableText().toString();
		// a sub question always reports back to its parent, even when empty
		if (parentQuestion != null) {
			question.answer = new SurveyQuestionAnswers();
			question.answer.surveyQuestionItemId = question.itemId;
			question.answer.surveyQuestionTitle = question.questionTitle;
			question.answer.surveyQuestionText = question.questionText;

			// The id, type and deterministic flag come from the parent, so the id check in
			// SurveyQuestionFragment matches this reply to the question that opened the page.
			question.answer.isQuestionDeterministic = parentQuestion.isDeterministic;
			question.answer.isAnswerGood = true;
			question.answer.surveyQuestionsId = parentQuestion._id;
			question.answer.questionType = parentQuestion.questionType;
			question.answer.answerText = "SENSITIVE";
			// The key is derived from the device UUID through reorderTokenString, and the typed
			// text goes into sensitiveAnswerText as encrypt returns it.
			question.answer.sensitiveAnswerText = StringCipher.encrypt(StringCipher.reorderTokenString(((SymetiaApp) getActivity().getApplication()).getDeviceUuid()), answer);

			SurveySubQuestionAnsweredEvent event = new SurveySubQuestionAnsweredEvent();
			event.answer = question.answer;
			bus.post(event);
		} else if (!TextUtils.isEmpty(answer)) {
			question.answer = new SurveyQuestionAnswers();
			question.answer.surveyQuestionItemId = question.itemId;
			question.answer.surveyQuestionTitle = question.questionTitle;
			question.answer.surveyQuestionText = question.questionText;

			question.answer.isQuestionDeterministic = question.isDeterministic;
			question.answer.isAnswerGood = true;
			question.answer.surveyQuestionsId = question._id;
			question.answer.questionType = question.questionType;
			question.answer.answerText = "SENSITIVE";
			question.answer.sensitiveAnswerText = StringCipher.encrypt(StringCipher.reorderTokenString(((SymetiaApp) getActivity().getApplication()).getDeviceUuid()), answer);

			SurveyQuestionAnsweredEvent event = new SurveyQuestionAnsweredEvent();
			event.answer = question.answer;
			bus.post(event);
		}
	}

	@Subscribe
	public void onSurveyPageBlurredEvent(SurveyPageBlurredEvent event) {
		// Several panels may be registered at once; only the one whose page hash matches saves its
		// text.
		if (event.surveyPageHashCode == surveyPageHashCode) {
			saveTextAnswer();
		}
	}
}

/*
 * Shows a question with eleven rating buttons, 0 to 10, and turns a tap into an answer posted on
 * the bus. The host hands in the question through onQuestionAnswered or onQuestionChanged.
 * bindQuestion runs then if the views exist, or later from onViewCreated, so the views are filled
 * whichever of the two comes last. A tap builds a fresh SurveyQuestionAnswers on the shared
 * question and posts a SurveyQuestionAnsweredEvent. It also queues a SelectRatingRunnable on the
 * handler, which moves the highlight to the tapped button. Ratings 6 to 10 are marked as good
 * answers and 0 to 5 are not.
 */
package com.symetia.products.telstraone.panels;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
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

public final class RatingQuestionFragment extends Fragment implements SurveyQuestionPanel {
	private final String TAG = getClass().getSimpleName();

	private Bus bus;

	private LinearLayout rootLayout;
	private TextView titleTextView;
	private TextView questionTextView;

	private Button ratingButton00;
	private Button ratingButton01;
	private Button ratingButton02;
	private Button ratingButton03;
	private Button ratingButton04;
	private Button ratingButton05;
	private Button ratingButton06;
	private Button ratingButton07;
	private Button ratingButton08;
	private Button ratingButton09;
	private Button ratingButton10;	

	private TextView questionLabelTextView;

	private SurveyQuestions question;
	private SurveyQuestions parentQuestion;
	
	/**
	 * Set only after the views are looked up, so the question callbacks know whether bindQuestion
	 * can touch them; before that they only keep the question for onViewCreated to bind.
	 */
	private boolean viewCreated = false;

	/**
	 * Built with the no-argument constructor on the thread that creates the fragment, so posted
	 * runnables run on that thread's looper after the current click has been handled.
	 */
	private Handler mHandler = new Handler();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The fragment only posts to the bus and never registers, so it receives no events.
		bus = BusProvider.getBus();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootLayout = (LinearLayout) inflater.inflate(R.layout.fragment_survey_question_rating, container, false);

		return rootLayout;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		titleTextView = (TextView) rootLayout.findViewById(R.id.titleTextView);
		questionTextView = (TextView) rootLayout.findViewById(R.id.questionTextView);

		ratingButton00 = (Button) rootLayout.findViewById(R.id.question00Button);
		ratingButton01 = (Button) rootLayout.findViewById(R.id.question01Button);
		ratingButton02 = (Button) rootLayout.findViewById(R.id.question02Button);
		ratingButton03 = (Button) rootLayout.findViewById(R.id.question03Button);
		ratingButton04 = (Button) rootLayout.findViewById(R.id.question04Button);
		ratingButton05 = (Button) rootLayout.findViewById(R.id.question05Button);
		ratingButton06 = (Button) rootLayout.findViewById(R.id.question06Button);
		ratingButton07 = (Button) rootLayout.findViewById(R.id.question07Button);
		ratingButton08 = (Button) rootLayout.findViewById(R.id.question08Button);
		ratingButton09 = (Button) rootLayout.findViewById(R.id.question09Button);
		ratingButton10 = (Button) rootLayout.findViewById(R.id.question10Button);		

		questionLabelTextView = (TextView) rootLayout.findViewById(R.id.questionLabelTextView);

		// The question may arrive before the views exist; binding here covers that order of calls.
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

		if (!TextUtils.isEmpty(question.questionLabel)) {
			questionLabelTextView.setText(question.questionLabel);
			questionLabelTextView.setVisibility(View.VISIBLE);
		} else {
			questionLabelTextView.setVisibility(View.GONE);
		}

		// Listeners are set again on each bind and replace the earlier ones. The boolean splits
		// the scale at 6: ratings 0 to 5 give isAnswerGood false and 6 to 10 give true. The text
		// is the rating as a decimal string.
		ratingButton00.setOnClickListener(new RatingClickListener(0, false, "0"));
		ratingButton01.setOnClickListener(new RatingClickListener(1, false, "1"));
		ratingButton02.setOnClickListener(new RatingClickListener(2, false, "2"));
		ratingButton03.setOnClickListener(new RatingClickListener(3, false, "3"));
		ratingButton04.setOnClickListener(new RatingClickListener(4, false, "4"));
		ratingButton05.setOnClickListener(new RatingClickListener(5, false, "5"));
		ratingButton06.setOnClickListener(new RatingClickListener(6, true, "6"));
		ratingButton07.setOnClickListener(new RatingClickListener(7, true, "7"));
		ratingButton08.setOnClickListener(new RatingClickListener(8, true, "8"));
		ratingButton09.setOnClickListener(new RatingClickListener(9, true, "9"));
		ratingButton10.setOnClickListener(new RatingClickListener(10, true, "10"));		

		// A stored answerText holds the rating as written by RatingClickListener, e.g. "7", and
		// the matching button is shown selected; with no answer, no button is.
		clearRatingSelection();
		if (question.answer != null) {
			selectRating(Integer.parseInt(question.answer.answerText));
		}
	}

	/**
	 * The buttons are independent views, so without this a rebind or a new tap would leave the old
	 * rating highlighted next to the new one.
	 */
	private void clearRatingSelection() {
		ratingButton00.setSelected(false);
		ratingButton01.setSelected(false);
		ratingButton02.setSelected(false);
		ratingButton03.setSelected(false);
		ratingButton04.setSelected(false);
		ratingButton05.setSelected(false);
		ratingButton06.setSelected(false);
		ratingButton07.setSelected(false);
		ratingButton08.setSelected(false);
		ratingButton09.setSelected(false);
		ratingButton10.setSelected(false);
	}

	/**
	 * Maps a rating onto its button and marks it selected; for example, 7 picks ratingButton07.
	 */
	private void selectRating(int rating) {
		Button button = null;
		switch (rating) {
			case 0 : button = ratingButton00; break;
			case 1 : button = ratingButton01; break;
			case 2 : button = ratingButton02; break;
			case 3 : button = ratingButton03; break;
			case 4 : button = ratingButton04; break;
			case 5 : button = ratingButton05; break;
			case 6 : button = ratingButton06; break;
			case 7 : button = ratingButton07; break;
			case 8 : button = ratingButton08; break;
			case 9 : button = ratingButton09; break;
			case 10 : button = ratingButton10; break;
			default : break;
		}
		button.setSelected(true);
	}
	
	/**
	 * Each button gets its own listener, which carries that button's fixed rating, good flag and
	 * answer text.
	 */
	private final class RatingClickListener implements View.OnClickListener {
		private int ratingValue;
		private boolean isAnswerGood;
		private String answerText;
		
		public RatingClickListener(int ratingValue, boolean isAnswerGood, String answerText) {
			this.ratingValue = ratingValue;
			this.isAnswerGood = isAnswerGood;
			this.answerText = answerText;
		}
		
		@Override
		public void onClick(View view) {
			// only perform action if option has not been selected
			if (!view.isSelected()) {
				// The highlight change is posted rather than done here, so it runs after this
				// handler returns; the answer below is built and posted first.
				mHandler.post(new SelectRatingRunnable(ratingValue));

				// A new answer object replaces any earlier one, so nothing from the previous
				// rating carries over. For example, tapping 8 gives answerText "8" and
				// isAnswerGood true, with the other fields copied from the question.
				question.answer = new SurveyQuestionAnswers();
				question.answer.surveyQuestionItemId = question.itemId;
				question.answer.surveyQuestionTitle = question.questionTitle;
				question.answer.surveyQuestionText = question.questionText;
				question.answer.isQuestionDeterministic = question.isDeterministic;
				question.answer.isAnswerGood = isAnswerGood;
				question.answer.surveyQuestionsId = question._id;
				question.answer.questionType = question.questionType;
				question.answer.answerText = answerText;

				SurveyQuestionAnsweredEvent event = new SurveyQuestionAnsweredEvent();
				event.answer = question.answer;

				// Subscribers receive the same answer object that the question now holds.
				bus.post(event);
			}
		}
	}

	/**
	 * Clears every button before selecting, so only the tapped rating stays highlighted after the
	 * post runs.
	 */
	private final class SelectRatingRunnable implements Runnable {
		private int rating;

		public SelectRatingRunnable(int rating) {
			this.rating = rating;
		}

		@Override
		public void run() {
			clearRatingSelection();
			selectRating(rating);
		}
	}
}

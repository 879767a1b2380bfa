package com.symetia.products.telstraone.db.data;

import nl.qbusict.cupboard.DatabaseCompartment;

import android.net.Uri;

/**
 * The answers are saved and deleted by their parent SurveyCompletions, so the
 * hooks here are empty.
 */
public class SurveyQuestionAnswers extends BaseContentContract implements IComplexDataStructure
{
	public static final String	PATH					= "surveyquestionanswers";

	public static final Uri		CONTENT_URI				= BASE_CONTENT_URI
																.buildUpon()
																.appendPath(PATH)
																.build();

	/**
	 * These are the same type strings that SurveyCompletions uses.
	 */
	public static final String	CONTENT_TYPE			= "vnd.android.cursor.dir/vnd.symetia.operator.content.surveycompletions";
	public static final String	CONTENT_ITEM_TYPE		= "vnd.android.cursor.item/vnd.symetia.operator.content.surveycompletions";

	public Long					_id;

	/**
	 * Set to the completion's hostId by SurveyCompletions.doPostSaveProcessing before this row is
	 * passed to session.put.
	 */
	public long					surveyCompletionsId;

	public long					surveyPagesId;

	/**
	 * Used as this answer's key in SurveyCompletions.surveyQuestionAnswersMap after a read.
	 */
	public long					surveyQuestionsId;

	public String				surveyQuestionItemId;

	public String				questionType;

	public boolean				isQuestionDeterministic;

	public String				surveyQuestionTitle;

	public String				surveyQuestionText;

	public String				answerText;

	public String				sensitiveAnswerText;

	public boolean				isAnswerGood;

	@Override
	public void doPostSaveProcessing(final DatabaseCompartment session, long hostId)
	{

	}

	@Override
	public void doPreDeleteProcessing(final DatabaseCompartment session, long hostId)
	{

	}

	@Override
	public void doPostReadProcessing(final DatabaseCompartment session)
	{

	}

}

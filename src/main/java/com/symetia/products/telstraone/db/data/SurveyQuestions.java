/*
 * A survey question with its options, saved, read and deleted through Cupboard hooks in the same
 * way as its parent page. Saving stamps each option's surveyQuestionsId with this row id and
 * stores the option, and reading queries options by that id. doPostPopulatedProcessing turns the
 * questionType text from JSON into a numeric questionTypeId.
 */
package com.symetia.products.telstraone.db.data;

import nl.qbusict.cupboard.annotation.Ignore;
import nl.qbusict.cupboard.DatabaseCompartment;
import nl.qbusict.cupboard.QueryResultIterable;

import android.content.Context;
import android.net.Uri;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;

public class SurveyQuestions extends BaseContentContract implements IComplexDataStructure,
		INetworkSupplied
{
	public static final String	PATH					= "surveyquestions";

	public static final Uri		CONTENT_URI				= BASE_CONTENT_URI
																.buildUpon()
																.appendPath(PATH)
																.build();

	public static final String	CONTENT_TYPE			= "vnd.android.cursor.dir/vnd.symetia.operator.content.surveys";
	public static final String	CONTENT_ITEM_TYPE		= "vnd.android.cursor.item/vnd.symetia.operator.content.surveys";

	/**
	 * Numeric codes for the questionType strings; note that OPTIONS1XN is 30 and OPTIONS2XN is 40,
	 * which is not the order they are declared in.
	 */
	public static final int QUESTION_TYPE_YESNO			= 10;
	public static final int QUESTION_TYPE_RATING		= 20;
	public static final int QUESTION_TYPE_OPTIONS2XN	= 40;
	public static final int QUESTION_TYPE_OPTIONS1XN	= 30;
	public static final int QUESTION_TYPE_TEXTENTRY		= 50;

	public Long					_id;

	public long					surveyPagesId;

	@Expose
	public String				itemId;

	@Expose
	public int					itemOrder;

	@Expose
	public String				questionTitle;

	@Expose
	public String				questionText;

	@Expose
	public String				questionLabel;

	@Expose
	public String				questionType;

	/**
	 * Not exposed, so JSON never sets it; it stays 0 until doPostPopulatedProcessing matches a
	 * known questionType.
	 */
	public int questionTypeId;

	@Expose
	public boolean		isDeterministic;

	public transient SurveyQuestionAnswers	answer;

	@Ignore
	@Expose
	public ArrayList<SurveyQuestionOptions>	questionOptions;

	@Override
	public void doPostSaveProcessing(final DatabaseCompartment session, long hostId)
	{
		_id = Long.valueOf(hostId);
		if (null == questionOptions)
		{
			return;
		}
		for (SurveyQuestionOptions questionOption : questionOptions)
		{
			questionOption.surveyQuestionsId = _id.longValue();

			// The id returned by put becomes the option's hostId; the option hook it is passed to
			// is empty.
			long childSaveOptionID = session.put(questionOption);

			questionOption.doPostSaveProcessing(session, childSaveOptionID);
		}
	}

	@Override
	public void doPreDeleteProcessing(final DatabaseCompartment session, long hostId)
	{
		// Walks the in-memory option list, so the options must have been loaded or parsed first;
		// hostId passes through unused.
		for (SurveyQuestionOptions questionOption : questionOptions)
		{
			session.delete(questionOption);
			questionOption.doPreDeleteProcessing(session, hostId);
		}
	}

	@Override
	public void doPostReadProcessing(final DatabaseCompartment session)
	{
		final DatabaseCompartment.QueryBuilder<SurveyQuestionOptions> select = session.query(SurveyQuestionOptions.class);
		final QueryResultIterable<SurveyQuestionOptions> resultSet = select.withSelection("surveyQuestionsId=?",
				_id.toString())
				.query();

		questionOptions = new ArrayList<SurveyQuestionOptions>(resultSet.getCursor().getCount());

		for (SurveyQuestionOptions questionOption : resultSet)
		{
			questionOptions.add(questionOption);

			questionOption.doPostReadProcessing(session);
		}
	}

	@Override
	public void doPostPopulatedProcessing(Context context)
	{
		// A null type leaves questionTypeId at its current value, which is 0 unless it was set
		// before.
		if (null == questionType)
		{
			return;
		}

		// The match is exact and case-sensitive. For example, "question_rating" gives 20, while
		// any other string, such as "Question_Rating", leaves questionTypeId unchanged.
		if ("question_yesno".equals(questionType))
		{
			questionTypeId = SurveyQuestions.QUESTION_TYPE_YESNO;
		}
		else if ("question_rating".equals(questionType))
		{
			questionTypeId = SurveyQuestions.QUESTION_TYPE_RATING;
		}
		else if ("question_options2xn".equals(questionType))
		{
			questionTypeId = SurveyQuestions.QUESTION_TYPE_OPTIONS2XN;
		}
		else if ("question_options1xn".equals(questionType))
		{
			questionTypeId = SurveyQuestions.QUESTION_TYPE_OPTIONS1XN;
		}
		else if ("question_textentry".equals(questionType))
		{
			questionTypeId = SurveyQuestions.QUESTION_TYPE_TEXTENTRY;
		}
	}
}

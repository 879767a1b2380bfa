/*
 * Stores one user's pass through a survey as a row plus a set of answer rows, using Cupboard
 * hooks. doPostSaveProcessing takes the row id the completion was saved under and writes each
 * answer with that id as its surveyCompletionsId. doPostReadProcessing rebuilds the answer map by
 * querying on that id, and doPreDeleteProcessing deletes whatever answers the map holds. The map
 * is @Ignore, so it is never a column and exists only through these hooks.
 */
package com.symetia.products.telstraone.db.data;

import nl.qbusict.cupboard.annotation.Ignore;
import nl.qbusict.cupboard.DatabaseCompartment;
import nl.qbusict.cupboard.QueryResultIterable;

import android.net.Uri;
import android.support.v4.util.ArrayMap;

public class SurveyCompletions extends BaseContentContract implements IComplexDataStructure
{
	public static final String			PATH						= "surveycompletions";

	public static final Uri				CONTENT_URI					= BASE_CONTENT_URI
																		.buildUpon()
																		.appendPath(PATH)
																		.build();

	/**
	 * Appends s to CONTENT_URI as one more path segment, so "42" gives CONTENT_URI/42;
	 * buildBlockUri builds the same URI.
	 */
	public static Uri					buildItemUri(final String s)
	{
		return CONTENT_URI
				.buildUpon()
				.appendPath(s)
				.build();
	}

	public static Uri					buildBlockUri(final String s)
	{
		return CONTENT_URI
				.buildUpon()
				.appendPath(s)
				.build();
	}

	public static final String			CONTENT_TYPE				= "vnd.android.cursor.dir/vnd.symetia.operator.content.surveycompletions";
	public static final String			CONTENT_ITEM_TYPE			= "vnd.android.cursor.item/vnd.symetia.operator.content.surveycompletions";

	public static final String			DEFAULT_SORT				= "_id COLLATE NOCASE ASC";

	/**
	 * The order is ascending, so the earliest startedTimestamp comes first.
	 */
	public static final String			MOST_RECENTLY_STARTED_SORT	= "startedTimestamp ASC";

	public Long							_id;

	public boolean						isUploadInProgress;

	public long							surveyId;

	public String						surveyItemId;

	public String						surveyItemTitle;

	public long							startedTimestamp;

	public Long							completedTimestamp;

	public Boolean						isGoodOutcome;

	/**
	 * Once read back, the map is keyed by each answer's surveyQuestionsId. A key holds one answer,
	 * so a second answer for the same question replaces the first.
	 */
	@Ignore
	public ArrayMap<Long, SurveyQuestionAnswers>	surveyQuestionAnswersMap;

	@Override
	public void doPostSaveProcessing(final DatabaseCompartment session, long hostId)
	{
		new StringBuilder().append(".doPostSaveProcessing()...").append("surveyQuestionAnswersMap size: ")
				.append(surveyQuestionAnswersMap.size());

		// hostId becomes this row's _id and also the surveyCompletionsId of every answer before it
		// is passed to session.put. Null map entries are skipped.
		Long completionID = ( this._id = Long.valueOf(hostId) );

		SurveyQuestionAnswers surveyQuestionAnswers;

		for (int i = 0; i < surveyQuestionAnswersMap.size(); i++)
		{
			surveyQuestionAnswers = surveyQuestionAnswersMap.valueAt(i);
			if (surveyQuestionAnswers != null)
			{
				surveyQuestionAnswers.surveyCompletionsId = completionID.longValue();

				session.put(surveyQuestionAnswers);
			}
		}
	}

	@Override
	public void doPreDeleteProcessing(final DatabaseCompartment session, long hostId)
	{
		// Only the answers held in the map are deleted, so the map must have been filled, for
		// example by doPostReadProcessing, before this runs.
		for (int i = 0; i < surveyQuestionAnswersMap.size(); i++)
			session.delete(surveyQuestionAnswersMap.valueAt(i));
	}

	@Override
	public void doPostReadProcessing(final DatabaseCompartment session)
	{
		final DatabaseCompartment.QueryBuilder<SurveyQuestionAnswers> select = session.query(SurveyQuestionAnswers.class);
		// _id must be set here, so this runs only on a completion that already has a row; the
		// cursor count is used to size the map up front.
		final QueryResultIterable<SurveyQuestionAnswers> resultSet = select.withSelection("surveyCompletionsId=?", _id.toString())
				.query();

		surveyQuestionAnswersMap = new ArrayMap<>(resultSet.getCursor().getCount());

		for (SurveyQuestionAnswers questionAnswer : resultSet)
			surveyQuestionAnswersMap.put(questionAnswer.surveyQuestionsId, questionAnswer);
	}

	/**
	 * Copies the listed fields into a new object. The new ArrayMap holds the same answer objects
	 * as the input, so changing an answer through one copy shows in the other.
	 */
	public static SurveyCompletions clone(SurveyCompletions in)
	{
		SurveyCompletions out = new SurveyCompletions();
		out._id = in._id;
		out.surveyId = in.surveyId;
		out.surveyItemId = in.surveyItemId;
		out.surveyItemTitle = in.surveyItemTitle;
		out.startedTimestamp = in.startedTimestamp;
		out.completedTimestamp = in.completedTimestamp;
		out.isGoodOutcome = in.isGoodOutcome;
		out.surveyQuestionAnswersMap = new ArrayMap<>(in.surveyQuestionAnswersMap);
		return out;
	}
}

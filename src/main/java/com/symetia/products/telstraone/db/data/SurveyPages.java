/*
 * One page of a survey, linking its question list to the database and to JSON. Saving sets each
 * question's surveyPagesId to this page's row id, stores the question, then lets it store its
 * options. Reading queries questions by surveyPagesId and has each one read its options, while
 * deleting walks the in-memory list. doPostPopulatedProcessing passes down to each question so it
 * can set its type id.
 */
package com.symetia.products.telstraone.db.data;

import nl.qbusict.cupboard.annotation.Ignore;
import nl.qbusict.cupboard.DatabaseCompartment;
import nl.qbusict.cupboard.QueryResultIterable;

import android.content.Context;
import android.net.Uri;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;

public class SurveyPages extends BaseContentContract implements IComplexDataStructure,
		INetworkSupplied
{
	public static final String	PATH					= "SurveyPages";

	public static final Uri		CONTENT_URI				= BASE_CONTENT_URI
																.buildUpon()
																.appendPath(PATH)
																.build();

	public static final String	CONTENT_TYPE			= "vnd.android.cursor.dir/vnd.symetia.operator.content.surveys";
	public static final String	CONTENT_ITEM_TYPE		= "vnd.android.cursor.item/vnd.symetia.operator.content.surveys";

	public Long			_id;

	/**
	 * Filled with the parent survey's row id by Surveys.doPostSaveProcessing and queried on by
	 * Surveys.doPostReadProcessing; it is not exposed to JSON.
	 */
	public long			surveyId;

	@Expose
	public String		itemId;

	@Expose
	public int			itemOrder;

	@Expose
	public String		title;

	@Expose
	public String		text;

	@Expose
	public String		omnitureAction;

	@Expose
	public String		omnitureDetail;

	@Expose
	public boolean		isHiddenFromMainFlow;

	@Ignore
	@Expose
	public ArrayList<SurveyQuestions>	questions;

	@Override
	public void doPostSaveProcessing(final DatabaseCompartment session, long hostId)
	{
		_id = Long.valueOf(hostId);
		if (null == questions)
		{
			return;
		}
		for (SurveyQuestions question : questions)
		{
			question.surveyPagesId = _id.longValue();
			long childSaveQuestionID = session.put(question);

			// The value returned by session.put for the question is passed on as its hostId, so its
			// options are linked to that row.
			question.doPostSaveProcessing(session, childSaveQuestionID);
		}
	}

	@Override
	public void doPreDeleteProcessing(final DatabaseCompartment session, long hostId)
	{
		// Walks the in-memory questions, so they must already be loaded. The survey's hostId is
		// passed on unchanged, and the question hook shown does not use it.
		for (SurveyQuestions question : questions)
		{
			session.delete(question);
			question.doPreDeleteProcessing(session, hostId);
		}
	}

	@Override
	public void doPostReadProcessing(final DatabaseCompartment session)
	{
		final DatabaseCompartment.QueryBuilder<SurveyQuestions> select = session.query(SurveyQuestions.class);
		final QueryResultIterable<SurveyQuestions> resultSet = select.withSelection("surveyPagesId=?", _id.toString())
				.query();

		// Sized from the cursor count; each question is added before its own options are read.
		questions = new ArrayList<SurveyQuestions>(resultSet.getCursor().getCount());

		for (SurveyQuestions question : resultSet)
		{
			questions.add(question);

			question.doPostReadProcessing(session);
		}
	}

	@Override
	public void doPostPopulatedProcessing(Context context)
	{
		if (null == questions)
			return;

		for (SurveyQuestions question : questions)
		{
			question.doPostPopulatedProcessing(context);
		}
	}
}

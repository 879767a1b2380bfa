/*
 * Root of the survey tree: a survey holds pages, pages hold questions, and questions hold options,
 * with each level's hooks calling the next. Saving stores every page under this row id. A second
 * pass over the whole options table then links each option that names a page by surveyPagesItemId
 * to that page's row id. Reading and populating recurse down the same tree.
 */
package com.symetia.products.telstraone.db.data;

import nl.qbusict.cupboard.annotation.Ignore;
import nl.qbusict.cupboard.DatabaseCompartment;
import nl.qbusict.cupboard.QueryResultIterable;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;

public class Surveys extends BaseContentContract implements IComplexDataStructure, INetworkSupplied
{
	public static final String	PATH					= "surveys";

	public static final Uri		CONTENT_URI				= BASE_CONTENT_URI
																.buildUpon()
																.appendPath(PATH)
																.build();

	public static final String	CONTENT_TYPE			= "vnd.android.cursor.dir/vnd.symetia.operator.content.surveys";
	public static final String	CONTENT_ITEM_TYPE		= "vnd.android.cursor.item/vnd.symetia.operator.content.surveys";

	public static final String	DEFAULT_SORT			= "_id COLLATE NOCASE ASC";

	public static final String	SURVEY_URI_PATH_FEEDBACK = "feedback";

	/**
	 * Both builders append id to CONTENT_URI as one more segment and produce the same URI.
	 */
	public static Uri buildAnnouncementUri( String id )
	{
		return CONTENT_URI
				.buildUpon()
				.appendPath( id )
				.build();
	}

	public static Uri buildBlockUri( String id )
	{
		return CONTENT_URI
				.buildUpon()
				.appendPath( id )
				.build();
	}

	public Long					_id;

	@Expose
	public String				itemId;

	@Expose
	public String				itemTitle;

	@Expose
	public String				goodOutcomeText;

	@Expose
	public String				goodOutcomeTitle;

	@Expose
	public String				badOutcomeText;

	@Expose
	public String				badOutcomeTitle;
	
	@Ignore
	@Expose
	public ArrayList<SurveyPages>	surveyPages;

	public Surveys()
	{

	}

	@Override
	public void doPostSaveProcessing(final DatabaseCompartment session, long hostId)
	{
		_id = Long.valueOf(hostId);

		// surveyPages must be non-null here. Each page is stored before its questions, so the
		// page's row id exists when the children are stamped with it.
		for (SurveyPages surveyPage : surveyPages)
		{
			surveyPage.surveyId = _id.longValue();

			long childSavePageID = session.put(surveyPage);

			surveyPage.doPostSaveProcessing(session, childSavePageID);
		}

		// update all option.surveyPagesId which link to parent surveyPages
		final DatabaseCompartment.QueryBuilder<SurveyQuestionOptions> select = session.query(SurveyQuestionOptions.class);
		// This pass runs after all pages are saved, because the lookup below needs their rows. It
		// reads every option row in the table, not only this survey's.
		final QueryResultIterable<SurveyQuestionOptions> options = select.query();
		for (SurveyQuestionOptions option : options)
		{
			// Options with a null or empty surveyPagesItemId keep their surveyPagesId unchanged.
			if (!TextUtils.isEmpty(option.surveyPagesItemId))
			{
				final DatabaseCompartment.QueryBuilder<SurveyPages> selectSurveyPage = session.query(SurveyPages.class);
				// only the _id column is read
				selectSurveyPage.withProjection(new String[] { "_id" });
				// Matches on itemId alone, across all surveys. The row returned by get(true)
				// supplies _id.
				final QueryResultIterable<SurveyPages> surveyPageResultSet = selectSurveyPage.withSelection("itemId = ?", option.surveyPagesItemId)
						.query();
				// get(true) takes the first matching row and closes the cursor.
				SurveyPages surveyPage = surveyPageResultSet.get(true);

				option.surveyPagesId = surveyPage._id;

				// The option is passed to session.put again, now carrying its surveyPagesId.
				session.put(option);
			}
		}
	}

	@Override
	public void doPreDeleteProcessing(final DatabaseCompartment session, long hostId)
	{
		// Deletes pages from the in-memory list, then their questions and options; hostId goes
		// down unchanged.
		for (SurveyPages surveyPage : surveyPages)
		{
			session.delete(surveyPage);
			surveyPage.doPreDeleteProcessing(session, hostId);
		}
	}

	@Override
	public void doPostReadProcessing(final DatabaseCompartment session)
	{
		final DatabaseCompartment.QueryBuilder<SurveyPages> select = session.query(SurveyPages.class);
		final QueryResultIterable<SurveyPages> resultSet = select.withSelection("surveyId=?", _id.toString())
				.query();

		// _id must be set; the list is sized from the cursor count.
		surveyPages = new ArrayList<SurveyPages>(resultSet.getCursor().getCount());

		for (SurveyPages surveyPage : resultSet)
		{
			surveyPages.add(surveyPage);

			surveyPage.doPostReadProcessing(session);
		}
	}

	@Override
	public void doPostPopulatedProcessing(Context context)
	{
		// surveyPages must be non-null here; each page passes the call on to its questions.
		for (SurveyPages surveyPage : surveyPages)
		{
			surveyPage.doPostPopulatedProcessing(context);
		}
	}
}

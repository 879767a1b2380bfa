/*
 * A single answer choice under a question, stored as its own row. Its hooks are empty, so it is
 * the leaf of the survey tree.
 */
package com.symetia.products.telstraone.db.data;

import nl.qbusict.cupboard.DatabaseCompartment;

import android.content.Context;
import android.net.Uri;

import com.google.gson.annotations.Expose;

public class SurveyQuestionOptions extends BaseContentContract implements IComplexDataStructure,
		INetworkSupplied
{
	public static final String	PATH					= "surveyquestionoptions";

	public static final Uri		CONTENT_URI				= BASE_CONTENT_URI
																.buildUpon()
																.appendPath(PATH)
																.build();

	public static final String	CONTENT_TYPE			= "vnd.android.cursor.dir/vnd.symetia.operator.content.surveys";
	public static final String	CONTENT_ITEM_TYPE		= "vnd.android.cursor.item/vnd.symetia.operator.content.surveys";

	public Long					_id;

	/**
	 * Set by SurveyQuestions.doPostSaveProcessing to the owning question's row id; the read hook
	 * there queries on it.
	 */
	public long					surveyQuestionsId;

	/**
	 * Nullable. It stays null unless Surveys.doPostSaveProcessing finds a page whose itemId equals
	 * surveyPagesItemId and copies that page's _id here.
	 */
	public Long					surveyPagesId;

	@Expose
	public String				itemId;

	@Expose
	public int					itemOrder;

	@Expose
	public String				title;

	@Expose
	public String				surveyPagesItemId;

	public SurveyQuestionOptions()
	{

	}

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

	@Override
	public void doPostPopulatedProcessing(Context context)
	{

	}

}

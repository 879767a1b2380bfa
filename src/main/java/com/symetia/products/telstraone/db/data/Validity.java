/*
 * Records when a content path was stored and derives, from stored periods, when it turns stale and
 * when it expires. calculate must run first: it adds each period to the given time.
 * getContentValidity then compares the current time against those dates.
 */
package com.symetia.products.telstraone.db.data;

import android.net.Uri;

import java.util.Date;

public class Validity extends BaseContentContract
{
	private static final String	TAG					= Validity.class.getSimpleName();
	public static final String	PATH				= "validity";

	public static final Uri		CONTENT_URI			= BASE_CONTENT_URI
																.buildUpon()
																.appendPath(PATH)
																.build();

	public Long					_id;

	public String				contentPath;

	public long					storeDate;

	/**
	 * best done by - date
	 */
	public long					bestByDate;

	/**
	 * expiry - date
	 */
	public long					expiryDate;

	public long					automaticDate;

	/**
	 * period of freshness until its needs refreshed
	 */
	public long					freshPeriod;

	/**
	 * period of freshness until its automatic data routines are started
	 */
	public long					automaticPeriod;

	/**
	 * period of validity before it is fully expired
	 */
	public long					validPeriod;

	public static enum VALIDITY
	{
		FRESH, STALE, EXPIRED
	}

	/**
	 * isAutomated must be non-null because it is unboxed. Example: calculate at 1,000,000 ms with
	 * freshPeriod 60,000 and validPeriod 3,600,000 gives bestByDate 1,060,000 and expiryDate
	 * 4,600,000, so a manual check at 1,100,000 returns STALE. While all dates are still 0, any
	 * check returns EXPIRED.
	 */
	public VALIDITY getContentValidity( Boolean isAutomated )
	{
		VALIDITY isContentValidNow = VALIDITY.FRESH;
		long nowUnixTime = System.currentTimeMillis();

		if( isAutomated )
		{
			if( nowUnixTime < automaticDate )
			{
				isContentValidNow = VALIDITY.FRESH;
			}
			else if( nowUnixTime < expiryDate )
			{
				isContentValidNow = VALIDITY.STALE;
			}
			else
			{
				isContentValidNow = VALIDITY.EXPIRED;
			}
		}
		else
		{
			if( nowUnixTime < bestByDate )
			{
				isContentValidNow = VALIDITY.FRESH;
			}
			else if( nowUnixTime < expiryDate )
			{
				isContentValidNow = VALIDITY.STALE;
			}
			else
			{
				isContentValidNow = VALIDITY.EXPIRED;
			}
		}
		return isContentValidNow;
	}

	public void calculate( Date date )
	{
		storeDate = date.getTime();
		bestByDate = (date.getTime() + freshPeriod);
		automaticDate = (date.getTime() + automaticPeriod);
		expiryDate = (date.getTime() + validPeriod);
	}
}

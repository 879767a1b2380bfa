/*
 * Carries a data-usage result for subscribers: a DataUsage value, its MdumData companion and an
 * availability code. The no-argument and two-argument constructors leave the code at
 * DATA_USAGE_UPDATED (0). The int constructor sets only the code and leaves both data fields null.
 * Setters let a handler fill in or change any part after construction.
 */
package com.symetia.products.telstraone.events;

import com.symetia.products.telstraone.db.data.DataUsage;
import com.symetia.products.telstraone.db.data.MdumData;

/**
 * An event updating the data usage
 */
public final class DataUsageEvent {

	public static final int DATA_USAGE_UPDATED = 0;
	private DataUsage mCurrentDataValue;
	private MdumData mMdumData;
	private int mDataUsageAvailability = DATA_USAGE_UPDATED;

	public DataUsageEvent(){}
	
	public DataUsageEvent(DataUsage dataUsage,  MdumData mdumData) {
		mCurrentDataValue = dataUsage;
		mMdumData = mdumData;
	}

	public final DataUsage getCurrentDataValue() {
		return  mCurrentDataValue;
	}

	public final void setCurrentDataValue(DataUsage data) {
		mCurrentDataValue = data;
	}

	public final MdumData getmMdumData() {
		return mMdumData;
	}

	public final void setmMdumData(MdumData data) {
		mMdumData = data;
	}
	
	public DataUsageEvent(int dataUsageAvailability) {
		mDataUsageAvailability = dataUsageAvailability;
	}
	
	public final void setAvailability(int dataUsageAvailability) {
		mDataUsageAvailability = dataUsageAvailability;
	}
	
	public final int getAvailability() {
		return mDataUsageAvailability;
	}
	
}

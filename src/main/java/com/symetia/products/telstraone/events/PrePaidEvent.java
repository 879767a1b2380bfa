/*
 * Holds one DataUsage value for subscribers that show pre-paid usage. The value is given at
 * construction and can be replaced through setCurrentDataValue.
 */
package com.symetia.products.telstraone.events;

import com.symetia.products.telstraone.db.data.DataUsage;

/**
 * An event updating the ui for pre-paid data
 */
public final class PrePaidEvent {

	public static final int DATA_USAGE_UPDATED = 0;
	private DataUsage mCurrentDataValue;

	public PrePaidEvent(DataUsage dataUsage) {
		mCurrentDataValue = dataUsage;
	}

	public final DataUsage getCurrentDataValue() {
		return  mCurrentDataValue;
	}

	public final void setCurrentDataValue(DataUsage data) {
		mCurrentDataValue = data;
	}

}

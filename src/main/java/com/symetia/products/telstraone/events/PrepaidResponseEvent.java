/*
 * Reports the outcome of a pre-paid fetch in one of two shapes. The success constructor stores the
 * usage and the plan info and leaves isInError false. The message constructor sets isInError true
 * and leaves both data objects null, so readers should check isInError before using them.
 */
package com.symetia.products.telstraone.events;

import com.symetia.products.telstraone.db.data.PrePaidPlanInfo;
import com.symetia.products.telstraone.db.data.PrePaidUsage;

public class PrepaidResponseEvent {
	
	private PrePaidUsage mPrePaidUsage = null; 
	private PrePaidPlanInfo mPrePaidPlanInfo = null;
	private boolean mIsError = false;
	private String mErrorMessage;
	
	public PrepaidResponseEvent(PrePaidUsage prePaidUsage, PrePaidPlanInfo prePaidPlanInfo) {
		mPrePaidUsage = prePaidUsage;
		mPrePaidPlanInfo = prePaidPlanInfo;
		mErrorMessage = null;
	}
	
	public PrepaidResponseEvent(String errorMessage) {
		mErrorMessage = errorMessage;
		mIsError = true;
	}

	public PrePaidUsage getPrePaidUsage(){
		return mPrePaidUsage;
	}
	
	public PrePaidPlanInfo getPrePaidPlanInfo(){
		return mPrePaidPlanInfo;
	}
	
	public boolean isInError() {
		return mIsError;
	}
	
	public String getErrorMessage() {
		return mErrorMessage;
	}
}

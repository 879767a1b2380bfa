package com.symetia.products.telstraone.events;

import android.net.Uri;

/**
 * An event for Network response for Get Surveys
 */
public class SurveysNetworkStatusEvent extends NetworkStatusEventBase {

	/**
	 * Both fields are null until set; status and content type come from the base.
	 */
	public Uri savedValueUri;
	public String surveyType;

	public SurveysNetworkStatusEvent() {
		super();
	}
}

package com.symetia.products.telstraone.events;

/**
 * An event to start the bulk upload of survey completions
 */
public class StartSurveyCompletionsBulkUploadEvent {

	/**
	 * Carries no data; the event type alone starts the bulk upload.
	 */
	public StartSurveyCompletionsBulkUploadEvent() {
		super();
	}
}

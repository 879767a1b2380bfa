package com.symetia.products.telstraone.events;

import com.symetia.products.telstraone.db.data.Surveys;

/**
 * An event containing Survey data
 */
public class SurveyRetrievedEvent {
    /**
     * The survey that was fetched; null until the sender assigns it.
     */
    public Surveys survey;
}

package com.symetia.products.telstraone.events;

/**
 * An event indicating if we are on the first page of a survey
 */
public class SurveyOnFirstPageEvent {
    /**
     * Both flags default to false until the sender sets them.
     */
    public boolean isOnFirstPage;
    public boolean isInViewPager;
}

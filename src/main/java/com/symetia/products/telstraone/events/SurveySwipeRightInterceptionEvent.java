package com.symetia.products.telstraone.events;

/**
 * An event intercepting Swipe Right in the survey
 */
public class SurveySwipeRightInterceptionEvent {
    /**
     * Defaults to false when the sender does not set it.
     */
    public boolean isSwipeRightAllowed;
}

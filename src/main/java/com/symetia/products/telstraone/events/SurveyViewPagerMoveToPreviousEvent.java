package com.symetia.products.telstraone.events;

/**
 * An event notifying that the questions view pager moved to the previous page
 */
public class SurveyViewPagerMoveToPreviousEvent {
}

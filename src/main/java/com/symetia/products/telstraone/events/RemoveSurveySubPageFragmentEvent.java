package com.symetia.products.telstraone.events;

/**
 * An event to remove SurveySubPageFragment
 */
public class RemoveSurveySubPageFragmentEvent {
}

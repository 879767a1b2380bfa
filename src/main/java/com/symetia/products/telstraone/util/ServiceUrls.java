/*
 * Supplies fixed endpoint strings suitable for the contentURL argument of ContentManager's refresh
 * calls. Each method returns a constant literal, with no state or computation, so every call
 * yields the same value.
 */
package com.symetia.products.telstraone.util;

/**
 * Utility class for Content URLs.
 */
public class ServiceUrls {

	private static final String TAG = ServiceUrls.class.getSimpleName();

	/**
	 * @return an Empty String
	 */
	public static String getEmptyUrl() {
		// Returns an empty URL for feeds that carry no endpoint of their own.
		return "";
	}

	/**
	 * @return a URL for the Boost "config" service.
	 */
	public static String getConfigUrl() {
		return "http://content.example/foundation/boost/v3/android/config";
	}

	/**
	 * @return a URL for the Boost "about" service.
	 */
	public static String getAboutUrl() {

		return "http://content.example/foundation/boost/v3/android/about";
	}

	/**
	 * @return a URL for the Boost "myaccount" service.
	 */
	public static String getMyAccountUrl() {
		return "http://content.example/foundation/boost/v3/android/mdum/myaccount";
	}

}

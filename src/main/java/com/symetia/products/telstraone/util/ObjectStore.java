/*
 * Wraps a synchronized HashMap in static methods, so each put, get, exist or delete is atomic on
 * its own. An exist followed by a get is still two separate steps.
 */
package com.symetia.products.telstraone.util;

import android.content.Context;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The process-wide store of the last ContentFeed received for each content type, keyed by
 * contentType. It lives in memory only and is cleared at every start. Receivers, widget factories
 * and the UI read it from different threads.
 */
public final class ObjectStore {

	private static final Map<String, Object> store = Collections.synchronizedMap(new HashMap<String, Object>());
	private static Context appContext;

	public static void init(Context context) {
		// Holds the application context rather than the one passed in, so this static field keeps
		// no activity alive.
		appContext = context.getApplicationContext();
	}

	public static void clear() {
		store.clear();
	}

	public static void put(String key, Object value) {
		store.put(key, value);
	}

	/**
	 * @return the stored instance itself, or null when none is stored
	 */
	public static Object get(String key) {
		return store.get(key);
	}

	/**
	 * Unlike a null from get, true here also covers a key stored with a null value.
	 */
	public static boolean exist(String key) {
		return store.containsKey(key);
	}

	public static void delete(String key) {
		store.remove(key);
	}
}

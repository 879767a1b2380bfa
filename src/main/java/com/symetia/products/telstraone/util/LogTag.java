/*
 * Measures elapsed wall-clock milliseconds. end can be called several times, and each call logs
 * the time since the same start unless timestamp is reassigned; logging is at debug level only.
 */
package com.symetia.products.telstraone.util;

import android.util.Log;

/**
 * A named stopwatch: started when built (or when timestamp is set again), end() logs the time
 * since the start under the name.
 */
public class LogTag {

	private static final String TAG = LogTag.class.getSimpleName();

	public String name;
	public long timestamp;

	public LogTag(String name) {
		this.name = name;
		this.timestamp = System.currentTimeMillis();
	}

	public void end() {
		Log.d(TAG, name + ": " + (System.currentTimeMillis() - timestamp) + " ms");
	}
}

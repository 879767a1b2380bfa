/*
 * Hands out one Bus instance, created when the class loads and shared by the whole process.
 */
package com.symetia.products.telstraone.util;

import com.squareup.otto.Bus;

public final class BusProvider {
	private static final Bus bus = new MainThreadBus();

	public static Bus getBus() {
		return bus;
	}
}

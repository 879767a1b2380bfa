package com.symetia.products.telstraone.events;

import com.symetia.products.telstraone.util.traffic.DataUsageMonitor;

/**
 * This event is used to trigger data usage API to query for data.
 */

public class UpdateDataUsageEvent {

	/**
	 * Null until setTrigger is called, as there is no constructor argument.
	 */
	private DataUsageMonitor.UsageTrigger trigger;

	public DataUsageMonitor.UsageTrigger getTrigger() {
		return trigger;
	}

	public void setTrigger(DataUsageMonitor.UsageTrigger trigger) {
		this.trigger = trigger;
	}
}

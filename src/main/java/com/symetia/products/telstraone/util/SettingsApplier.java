/*
 * Writes two AppConfig statics with fixed values. Calling it again resets them to these values,
 * even after the server has set its own.
 */
package com.symetia.products.telstraone.util;

import com.symetia.products.telstraone.AppConfig;

/**
 * Establishes the static settings that are read before the server sets them: the data usage
 * period (later taken from MdumData) and the package filter (later taken from the config's
 * dataWhiteList). Safe to run more than once.
 */
public class SettingsApplier {

	public static void apply() {
		// Once every minute, until MdumData gives its own period.
		AppConfig.dataUsageMonitorPeriod = (1000 * 60);
		// Empty: AppConfig.getPackageNames gives the default packages.
		AppConfig.packageFilter = "";
	}
}

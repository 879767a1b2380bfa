package com.symetia.products.telstraone;

import android.text.TextUtils;

/**
 * Compile-time configuration defaults for the product.
 */
public final class AppConfig {
    /**
     * A fresh default array is built on each call, so callers may change the returned array.
     */
    public static String[] getPackageNames() {
        // home / reference package name should always be included
        String PACKAGENAMES_DEFAULT[] =
                {"com.symetia.products.telstraone.ref", // home / reference
                        "com.symetia.products.sendacard", // Send a card
                        "com.symetia.android.afl", // AFL
                        "com.symetia.nrl", // NRL
                        "com.mog.android", // MOG (some kind of music app)
                        "com.symetia.products.foxtel", // Foxtel
                        "com.symetia.racing.network", // Racing
                        "com.garmin.android.obn.client", // Garmin
                        "au.com.sensis.mobile.android.yellow", // Sensis
                        "au.com.sensis.mobile.android.white", // Sensis
                        "au.com.boost.products.boostgo",
                        "com.symetia.products.telstraone", //self
                };

        // A non-empty filter replaces the defaults entirely, so it must list the home package
        // itself. The split is on bare commas with no trimming: "a, b" gives "a" and " b".
        if (TextUtils.isEmpty(packageFilter) == false) {
            return packageFilter.split(",");
        } else {
            return PACKAGENAMES_DEFAULT;
        }
    }

    // Spare configuration value, empty by default.
    public static String configValue = "";

    /**
     * Period for the data usage monitor to run: once every minute.
     */
    public static int dataUsageMonitorPeriod = (1000 * 60);

    /**
     * Period to check for excess data. Currently 3 minutes, expressed in MS.
     *
     */
    public static int mdumCheckPeriod = (1000 * 60 * 3);

    /**
     * Data total to check to calculate the cumulative bucket value to send across in eof for the app
     */
    public static int mdumCheckData = (1024 * 1024 * 100);

    /**
     * Override for the package names using comma separation.
     */
    public static String packageFilter = "";
}

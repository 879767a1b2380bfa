/*
 * Snapshot of device traffic counters stored in the datausage table. The two-argument constructor
 * records the current time, the total and mobile byte counts from TrafficStats, the application
 * name and the trigger name. The empty constructor lets the ORM build rows when it reads them.
 * Rows sort newest first by default, with REVERSE_SORT giving the oldest first.
 */
package com.symetia.products.telstraone.db.data;

import android.content.Context;
import android.net.TrafficStats;
import android.net.Uri;

import com.symetia.products.telstraone.util.traffic.DataUsageMonitor;

import java.util.Date;

/**
 * 
 * Local Application Database row for a data usage snapshot.
 * 
 */
public class DataUsage extends BaseContentContract implements INetworkSupplied {

    // -------------------------------------------------------------------------------------------
    // LOCAL SQLITE DATABASE TABLE DEFINITION
    // -------------------------------------------------------------------------------------------
    public static final String PATH             = "datausage";

    public static final Uri CONTENT_URI         = BASE_CONTENT_URI.buildUpon().appendPath(PATH).build();

    public static final String DEFAULT_SORT     = "timestamp DESC";
    public static final String REVERSE_SORT     = "timestamp ASC";
    public static final String TIMESTAMP        = "timestamp";
    
    public Long _id;
    public long timestamp;
    public long totalUsageRx;
    public long totalUsageTx;
    public long mobileUsageRx;
    public long mobileUsageTx;
    public long dataUsageOffset;
    public String application;
    public boolean isMobile;
    public String trigger;

    public DataUsage() {}
    
    /**
     * TrafficStats counts are totals since boot, or UNSUPPORTED (-1) where the device lacks them.
     * Usage over a span is the difference between two snapshots, and the trigger is stored by its
     * enum name.
     */
    public DataUsage(String application, DataUsageMonitor.UsageTrigger trigger) {

        this.timestamp = new Date().getTime();
        this.totalUsageRx = TrafficStats.getTotalRxBytes();
        this.totalUsageTx = TrafficStats.getTotalTxBytes();
        this.mobileUsageRx = TrafficStats.getMobileRxBytes();
        this.mobileUsageTx = TrafficStats.getMobileTxBytes();
        this.application = application;
        this.trigger = trigger.name();

    }
    
    /**
     * Example: mobileUsageRx 3000 and mobileUsageTx 1000 give 4000 bytes.
     */
    public long getMobileUsage() {
        return this.mobileUsageTx + this.mobileUsageRx;
    }
    
    public static Uri buildBlockUri(String id) {

        return CONTENT_URI.buildUpon().appendPath(id).build();
    }

    // INetworkSupplied Interface
    @Override
    public void doPostPopulatedProcessing(Context ctx) {

    }

}

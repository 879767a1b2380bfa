/*
 * Handles the repeating usage alarm, a data request broadcast and device shutdown by posting an
 * UpdateDataUsageEvent on the shared bus. Each call first makes sure the alarm is still scheduled,
 * without resetting it. It then chooses the trigger from the intent action: ALARM by default and
 * SHUTDOWN on shutdown. The actual recording is done by whatever handles that event.
 */
package com.symetia.products.telstraone.util.traffic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.symetia.products.telstraone.FeatureFlags;
import com.symetia.products.telstraone.events.UpdateDataUsageEvent;
import com.symetia.products.telstraone.util.BusProvider;

/**
 * Receives an alarm or other trigger to log data usage
 */
public class TrafficMonitorBroadcastReceiver extends BroadcastReceiver {
    private static final String TAG = TrafficMonitorBroadcastReceiver.class.getSimpleName();

    @Override
    public void onReceive(final Context context, final Intent intent) {
        Log.d(TAG , "Received alarm to check and store device data" + intent);
        // With local monitoring disabled, nothing is scheduled or posted.
        if (!FeatureFlags.monitorDataLocally){
            Log.d(TAG , "This build does not monitor data locally" + intent);

            return;
        }
        // Passing false keeps an existing alarm and only reschedules one if it has gone missing.
        DataUsageMonitor.scheduleUsageAlarm(context,false);
        DataUsageMonitor.UsageTrigger trigger = DataUsageMonitor.UsageTrigger.ALARM;
        // For the GET_DATA action the result-extras bundle is obtained, created if absent, and the
        // trigger stays ALARM.
        if (intent.getAction() != null && intent.getAction().equals("com.symetia.products.datameter.GET_DATA")) {
            getResultExtras(true);
        } else if (intent.getAction() != null && intent.getAction().equals("android.intent.action.ACTION_SHUTDOWN")) {
            trigger = DataUsageMonitor.UsageTrigger.SHUTDOWN;
        }

        // A new event is posted on every receive, carrying the chosen trigger.
        UpdateDataUsageEvent updateDataUsage = new UpdateDataUsageEvent();

        updateDataUsage.setTrigger(trigger);
        BusProvider.getBus().post(updateDataUsage);

    }

}

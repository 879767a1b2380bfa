/*
 * Turns each broadcast it receives into a StartSurveyCompletionsBulkUploadEvent posted on the
 * shared bus; the intent's action and extras are never read.
 */
package com.symetia.products.telstraone.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.symetia.products.telstraone.events.StartSurveyCompletionsBulkUploadEvent;

public class BulkUploadAlarmReceiver extends BroadcastReceiver
{
    private final static String TAG = BulkUploadAlarmReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent)
    {
        BusProvider.getBus().post(new StartSurveyCompletionsBulkUploadEvent());
    }
}

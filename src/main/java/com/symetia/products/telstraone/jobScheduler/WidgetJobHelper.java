/*
 * Static helpers for the periodic widget-refresh job. The refresh interval is kept in the default
 * shared preferences. scheduleWidgetJob reads it to build a periodic JobScheduler job that runs
 * WidgetUpdateScheduler, and cancelWidgetJob removes that job by the same id. The other methods
 * are separate checks on the platform version, running services and widget ids, plus a Play Store
 * launcher for Google Play services.
 */
package com.symetia.products.telstraone.jobScheduler;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;

import com.symetia.products.telstraone.service.FoundationService;

public final class WidgetJobHelper {

    /**
     * Fallback interval when no period was saved: 4 × 60 × 60 × 1000 = 14,400,000 ms.
     */
    private static final Long defaultPeriod = 4 * 60 * 60 * 1000l; //4 hours

    /**
     * Check whether build version is larger than or equal to Android Oreo
     */
    public static boolean isOreoOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    /**
     * API Level 24
     *
     * @return true if Android is working on Nougat or later.
     */
    public static boolean isNougatOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }


    /**
     * @param context the context for configuring shared preferences.
     * @param period  interval of the background widget job in milliseconds. default will be 4 hours
     */
    public static void savePeriod(Context context, long period) {
        // Writes under the key that scheduleWidgetJob reads, so the new value only takes effect
        // the next time the job is scheduled.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("widget_job_service", period);
        editor.apply();
    }

    public static boolean hasServiceData(Context context) {
        int[] widgetIds = FoundationService.getMyAccountWidgetIds(context);
        // False both when no id array comes back and when the array is empty.
        return widgetIds != null && widgetIds.length > 0;
    }

    public static void scheduleWidgetJob(Context context) {
        // Job id 8911 identifies this job, and cancelWidgetJob cancels by the same id, so the two
        // must change together.
        @SuppressWarnings("SpellCheckingInspection")
        JobInfo.Builder builder = new JobInfo.Builder(8911, new ComponentName(context, WidgetUpdateScheduler.class));
        builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Period in milliseconds from savePeriod, or 14,400,000 ms when nothing was saved.
        Long period = prefs.getLong("widget_job_service", defaultPeriod);
        builder.setPeriodic(period);
        // Removes any earlier job with this id before the new one is added.
        cancelWidgetJob(context);

        @SuppressWarnings("SpellCheckingInspection")
        JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (jobScheduler != null) {
            jobScheduler.schedule(builder.build());
        }
    }

    public static void cancelWidgetJob(Context context) {
        JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        //ensure that already scheduled one removed
        if (jobScheduler != null) {
            jobScheduler.cancel(8911);
        }
    }

    public static boolean isServiceRunning(Context context, Class<?> serviceClass) {
        @SuppressWarnings("SpellCheckingInspection")
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager != null) {
            // Matches on the fully qualified class name, and Integer.MAX_VALUE puts no practical
            // cap on how many running services are listed.
            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                if (serviceClass.getName().equals(service.service.getClassName())) {
                    return true;
                }
            }
        } else
            return false;
        return false;
    }

    public static boolean isJellyBeanToKitKat() {
        // True only for API levels 16 through 19 inclusive.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT;
    }

    public static void openPlayStoreForGms(final Activity activity) {
        try {
            // Tries the Play Store app's market: scheme first; if no activity handles it, opens
            // the same details page over https instead.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://play.google.com/store/apps/details?id=com.google.android.gms&hl=en")));
        } catch (ActivityNotFoundException anfe) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.gms&hl=en")));
        }
    }
}

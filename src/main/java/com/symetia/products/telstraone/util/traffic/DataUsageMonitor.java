/*
 * Records device and per-application mobile traffic as DataUsage rows through a Cupboard content
 * provider and derives the billable mobile usage from them. A repeating alarm fires
 * TrafficMonitorBroadcastReceiver, which posts an update event; updateDataUsage then stores a
 * TOTAL row whose offset carries usage across counter resets, plus one row per configured package.
 * It also decides whether fresh MDUM data is needed. getBillableDataUsed subtracts the packages'
 * usage from the TOTAL figure, and resetUsageDate rebases every figure to a new start date. Static
 * state holds the latest MDUM data, the last TOTAL row and a pending-check flag shared by these
 * methods.
 */
package com.symetia.products.telstraone.util.traffic;

import nl.qbusict.cupboard.CupboardFactory;
import nl.qbusict.cupboard.ProviderCompartment;
import nl.qbusict.cupboard.QueryResultIterable;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.util.Log;

import com.squareup.otto.Bus;
import com.symetia.products.telstraone.AppConfig;
import com.symetia.products.telstraone.FeatureFlags;
import com.symetia.products.telstraone.MyAccount;
import com.symetia.products.telstraone.db.data.AlertSettings;
import com.symetia.products.telstraone.db.data.ContentFeed;
import com.symetia.products.telstraone.db.data.DataUsage;
import com.symetia.products.telstraone.db.data.MdumData;
import com.symetia.products.telstraone.events.DataUsageEvent;
import com.symetia.products.telstraone.events.RequestNetworkCheckForUpdateEvent;
import com.symetia.products.telstraone.events.UpdateDataUsageEvent;
import com.symetia.products.telstraone.util.BusProvider;
import com.symetia.products.telstraone.util.ObjectStore;
import com.symetia.products.telstraone.util.ServiceUrls;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Arrays;
import java.util.Date;

/**
 * Provides methods and objects for interrogating, monitoring and recording device data usage
 */
public class DataUsageMonitor {
    private static final String TAG = DataUsageMonitor.class.getSimpleName();


    /**
     * Last TOTAL row built by updateDataUsage; returned with mMdumData by getCurrentDataUsage and
     * stays null until the first successful update.
     */
    private static DataUsage latestDataUsage;
    /**
     * Set only through updateMdumData; while null, updateDataUsage always asks the server for MDUM
     * data.
     */
    private static MdumData mMdumData;

    private static Bus eventBus = BusProvider.getBus();

    /**
     * Set to true when an MDUM check is due but the active network is not mobile; within this
     * class it is never set back to false.
     */
    private static boolean mdumCheckPending = false;

    public static boolean isMdumCheckPending() {
        return mdumCheckPending;
    }

    /**
     * Stores an updated copy of MDUM data and reschedules the usage alarm if its period changed.
     *
     * @param context
     * @param mdumData
     */

    public static void updateMdumData(Context context, MdumData mdumData) {
        // The object is kept by reference, so later changes made to it by the caller are seen
        // here.
        DataUsageMonitor.mMdumData = mdumData;
        // An existing repeating alarm keeps its old interval, so on a change the alarm is
        // cancelled and recreated with the new period.
        if (AppConfig.dataUsageMonitorPeriod != mdumData.dataUsageMonitorPeriod) {
            //We need to reset the alarm to poll for data usage at a different rate
            AppConfig.dataUsageMonitorPeriod = mdumData.dataUsageMonitorPeriod;
            scheduleUsageAlarm(context, true);
        }
    }

    /**
     * Starts a {@link TrafficMonitorBroadcastReceiver} that will be executed periodically to record the
     * current device bandwidth that has been used
     *
     * @param context Context to use to obtain {@link AlarmManager}
     */
    public static void scheduleUsageAlarm(Context context, boolean recreate) {
        //Create an alarm and persist it
        //check if an alarm already exists
        Intent alarmIntent = new Intent(context, TrafficMonitorBroadcastReceiver.class);

        // FLAG_NO_CREATE returns the matching PendingIntent or null, so it tests for a live alarm
        // without making one; extras are not part of PendingIntent matching.
        PendingIntent existing = PendingIntent.getBroadcast(context, 0, alarmIntent, PendingIntent.FLAG_NO_CREATE);
        // With local monitoring disabled, any existing alarm is cancelled and none is scheduled.
        if (!FeatureFlags.monitorDataLocally) {
            if (existing != null) {
                //disable this
                AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                alarmManager.cancel(existing);
                existing = null;
            }
            return;
        }
        // recreate forces a cancel so the block below schedules again using the current
        // AppConfig.dataUsageMonitorPeriod.
        if (existing != null && recreate) {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(existing);
            existing = null;
        }
        if (existing == null) {
            alarmIntent = new Intent(context, TrafficMonitorBroadcastReceiver.class);
            alarmIntent.putExtra("activate", true);
            // Request code 0 and the same receiver component make this the PendingIntent that the
            // FLAG_NO_CREATE lookup finds on the next call.
            PendingIntent in = PendingIntent.getBroadcast(context, 0, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // RTC starts the first firing immediately and does not wake the device; inexact
            // repeating lets the system batch firings around the period.
            alarmManager.setInexactRepeating(AlarmManager.RTC,
                    System.currentTimeMillis(),
                    AppConfig.dataUsageMonitorPeriod,
                    in);
            // A newly scheduled alarm is followed at once by a MANUAL update request, so a reading
            // is taken without waiting for the first firing.
            final UpdateDataUsageEvent data = new UpdateDataUsageEvent();
            data.setTrigger(UsageTrigger.MANUAL);
            eventBus.post(data);

        }
    }

    /**
     * Would trigger a update to the current device data usage and postes eventBus message on the same
     *
     * @param context           Context to use to obtain {@link ConnectivityManager}
     * @param usageTriggerEvent Specify who triggered this event
     */
    public static void updateDataUsage(final Context context, final UsageTrigger usageTriggerEvent) {
        //retrieve the current connection
        //find if last record for this connection even exists
        Log.d(TAG, "updating Data due to " + usageTriggerEvent.name());
        // A null context or disabled monitoring returns before any database read.
        if (context == null || !FeatureFlags.monitorDataLocally) {
            //We don't have a context and can't do anything so just get out of here
            Log.d(TAG, "Context is not available, or we are not storing data : " + FeatureFlags.monitorDataLocally);
            return;
        }

        boolean fromMobile;
        final ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network nothing is recorded, no events are posted and no MDUM check is
        // made.
        final NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();

        // get database of existing normalised value for mobile and total bytes;
        DataUsage dataUsagePrevious = getLatestUsage(context, "TOTAL");

        if (activeNetworkInfo != null) { //can be null
            final DataUsage dataUsageLatest = new DataUsage("TOTAL", usageTriggerEvent);
            //compare current NetworkInfo to get properly normalized value
            if (activeNetworkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                dataUsageLatest.isMobile = true;
                fromMobile = true;
            } else {
                dataUsageLatest.isMobile = false;
                fromMobile = false;
            }

            // The offset turns raw counters into usage since the first record. The first record
            // gets minus its own usage, so billable usage starts at 0. On a reboot the counter
            // drops, e.g. previous 500 with offset -100 and latest 200: the offset becomes -100 +
            // 500 = 400 and usage reads 200 + 400 = 600. Otherwise the offset is carried over.
            if (dataUsagePrevious == null) {
                dataUsageLatest.dataUsageOffset = -dataUsageLatest.getMobileUsage();
            } else {
                if (dataUsagePrevious.getMobileUsage() > dataUsageLatest.getMobileUsage()) {
                    //we have rebooted
                    dataUsageLatest.dataUsageOffset = dataUsagePrevious.dataUsageOffset + dataUsagePrevious.getMobileUsage();
                } else {
                    dataUsageLatest.dataUsageOffset = dataUsagePrevious.dataUsageOffset;
                }
            }
            //once calculated store for the moment
            CupboardFactory.cupboard()
                    .withContext(context)
                    .put(DataUsage.CONTENT_URI, dataUsageLatest);

            // Per-package rows are stored after the TOTAL row and reuse the same trigger and
            // connection type.
            storeApplicationUsage(context, usageTriggerEvent, fromMobile);

            final Date now = new Date();
            final long timeLimit;
            if (mMdumData != null) {
                // The MDUM timestamp is scaled by 1000 to match Date.getTime milliseconds, giving
                // the elapsed time since that data.
                timeLimit = now.getTime() - (mMdumData.timestamp * 1000L);
            } else {
                //time since last mdum is unknown
                timeLimit = -1;
            }
            //check whether a widget is active
            final int[] widgetIds = AppWidgetManager.getInstance(context).getAppWidgetIds(
                    new ComponentName(context, MyAccount.class));
            // An MDUM check is wanted only when a MyAccount widget is placed or native alerts are
            // enabled.
            boolean checkForMdum = widgetIds.length > 0; //have an active widget

            boolean checkServerForMdum = false;
            // Because && binds tighter than ||, a check is due when there is no MDUM data, or when
            // both the check period has passed and mobile usage exceeds mdumCheckData, or when the
            // maximum period has passed regardless of usage.
            if (mMdumData == null || timeLimit == -1
                    || timeLimit > mMdumData.mdumCheckPeriod && dataUsageLatest.getMobileUsage() > mMdumData.mdumCheckData
                    || timeLimit > mMdumData.mdumCheckPeriodMax) {
                checkServerForMdum = true;
            }
            AlertSettings settings = CupboardFactory.cupboard()
                    .withContext(context)
                    .query(AlertSettings.CONTENT_URI, AlertSettings.class)
                    .query()
                    .get(true);
            boolean notifyNativelyWithoutWidget;
            // Without stored alert settings a default AlertSettings object is used; it is
            // populated before willNotifyNatively is read.
            if (settings == null) {
                settings = new AlertSettings();
            }
            settings.doPostPopulatedProcessing(context);
            notifyNativelyWithoutWidget = settings.willNotifyNatively;
            final ContentFeed contentFeed = (ContentFeed) ObjectStore.get("myaccount");
            // Both the MDUM request and the config refresh need the cached myaccount feed, so
            // without it neither is posted.
            if (contentFeed != null) {
                if ((checkForMdum || notifyNativelyWithoutWidget) && checkServerForMdum) {
                    Log.d(TAG, "We may need to check for mdum data from the server " + timeLimit + "-" + formatBytes(dataUsageLatest.getMobileUsage()));
                    // On mobile the myaccount feed refresh is requested now; on other networks
                    // only the pending flag is set.
                    if (activeNetworkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                        //on mobile, request an update now
                        final RequestNetworkCheckForUpdateEvent updateRequest = new RequestNetworkCheckForUpdateEvent(contentFeed.contentType, contentFeed.contentURL, true);
                        eventBus.post(updateRequest);

                    } else {
                        mdumCheckPending = true;
                    }
                }
                // A config refresh is requested on every update while the myaccount feed is
                // cached, whether or not an MDUM check was due.
                final RequestNetworkCheckForUpdateEvent configUpdateRequest = new RequestNetworkCheckForUpdateEvent("config", ServiceUrls.getConfigUrl(), true);
                eventBus.post(configUpdateRequest);
            }

            // The static copy is updated before the event is posted, so getCurrentDataUsage
            // reflects the same values as the event.
            latestDataUsage = dataUsageLatest;
            final DataUsageEvent dataUsageEvent = new DataUsageEvent(latestDataUsage, mMdumData);
            eventBus.post(dataUsageEvent);
        }
    }
    /**
     * Builds a fresh event from the static state; either part may be null before the first update
     * or MDUM delivery.
     */
    public static DataUsageEvent getCurrentDataUsage(){
        return  new DataUsageEvent(latestDataUsage, mMdumData);
    }
    /**
     * For each configured package that is installed, reads its cumulative rx/tx bytes, from
     * uid_stat files when present or else from TrafficStats. It adds any growth to the stored
     * mobile figures when the connection is mobile, then stores a row. Uninstalled packages are
     * skipped without a row.
     */
    private static void storeApplicationUsage(Context context, UsageTrigger usageTriggerEvent, boolean fromMobile) {
        DataUsage proposed = new DataUsage();
        for (String applicationName : AppConfig.getPackageNames()) {
            final DataUsage previous = getLatestUsage(context, applicationName);
            ApplicationInfo targetAppInfo = null;

            try {
                targetAppInfo = context.getPackageManager().getApplicationInfo(applicationName, 0);
            } catch (PackageManager.NameNotFoundException e) {
                //application is not installed
            }
            if (targetAppInfo == null) {
                continue;
            }
            // hasUidStats fills the totals when it returns true; otherwise TrafficStats supplies
            // the uid's rx and tx counts.
            if (!hasUidStats(targetAppInfo.uid, proposed)){
                //there was no UIDSTAT, use TrafficStats instead
                proposed.totalUsageRx = TrafficStats.getUidRxBytes(targetAppInfo.uid);
                proposed.totalUsageTx = TrafficStats.getUidTxBytes(targetAppInfo.uid);
            }

            // A package's first row starts mobile usage at 0. Later, growth is added only if the
            // trigger is not MOBILE, the connection is mobile and both rx and tx grew. For
            // example, previous totals 1000/200 with mobile 50/10 and new totals 1300/260 give
            // mobile 350/70. In every other case the previous mobile figures are kept.
            if (previous == null) {
                proposed.mobileUsageRx = 0l;
                proposed.mobileUsageTx = 0l;
            } else if (usageTriggerEvent != UsageTrigger.MOBILE && fromMobile
                    && proposed.totalUsageRx > previous.totalUsageRx
                    && proposed.totalUsageTx > previous.totalUsageTx
                    ) {
                //on a mobile connection and usage has grown, add the difference to mobile usage
                proposed.mobileUsageRx =
                        previous.mobileUsageRx + proposed.totalUsageRx - previous.totalUsageRx;
                proposed.mobileUsageTx =
                        previous.mobileUsageTx + proposed.totalUsageTx - previous.totalUsageTx;

            } else {
                proposed.mobileUsageRx = previous.mobileUsageRx;
                proposed.mobileUsageTx = previous.mobileUsageTx;
            }
            Log.d(TAG, String.format("Checking data for application %s that has data of %s", targetAppInfo.packageName, formatBytes(proposed.totalUsageRx + proposed.totalUsageTx)));
            // Rows with no traffic at all are not written.
            if (proposed.totalUsageRx > 0 || proposed.totalUsageTx > 0) {

                proposed.application = targetAppInfo.packageName;
                proposed.timestamp = System.currentTimeMillis();
                proposed.trigger = usageTriggerEvent.name();
                Log.d(TAG, String.format("Inserting application record for %s with data recieve of %d", targetAppInfo.packageName, proposed.mobileUsageRx));
                CupboardFactory.cupboard()
                        .withContext(context)
                        .put(DataUsage.CONTENT_URI, proposed);

                }
        }

    }
    /**
     * Reads tcp_rcv and tcp_snd for the uid under /proc/uid_stat into the datapoint's totals and
     * returns true. It returns false when that directory cannot be listed, the uid has no entry or
     * a file cannot be read. In the first two cases the totals are set to 0.
     */
    private static boolean hasUidStats(int uid, DataUsage datapoint){
        boolean hasUidStats;
        final String[] files = new File("/proc/uid_stat/").list();

        if (files == null) {
            hasUidStats = false;
            datapoint.totalUsageRx = 0;
            datapoint.totalUsageTx = 0;
        } else {
            if (!Arrays.asList(files).contains(String.valueOf(uid))){
                //does not existing in list
                datapoint.totalUsageRx = 0;
                datapoint.totalUsageTx = 0;
                return false;
            }

            String summaryPath = "/proc/uid_stat/" + String.valueOf(uid);

            File summaryFile = new File(summaryPath);
            File rcvfile = new File(summaryFile, "tcp_rcv");
            File sndfile = new File(summaryFile, "tcp_snd");
            String rcvfileval = "0";
            String sndfileval = "0";

            // Only the first line of each file is read; an empty file leaves the value at "0".
            try (BufferedReader br = new BufferedReader(new FileReader(rcvfile));
                 BufferedReader sndbr = new BufferedReader(new FileReader(sndfile))) {


                String tmprcvfile = br.readLine();
                if (tmprcvfile != null) {

                    rcvfileval = tmprcvfile;
                }
                String tmpsndfile = sndbr.readLine();
                if (tmpsndfile != null) {

                    sndfileval = tmpsndfile;
                }


            } catch (IOException e) {
                Log.e(TAG, "Exception " + e);
                return false;
            }

            datapoint.totalUsageRx = Long.valueOf(rcvfileval);
            datapoint.totalUsageTx = Long.valueOf(sndfileval);
            hasUidStats = true;

        }
            return hasUidStats;

    }

    /**
     * Provides the latest data usage stats for a specified application (or TOTAL)
     *
     * @param context         Context to use to obtain {@link ContentResolver}
     * @param applicationName package name of application to obtain data usage for or TOTAL for device totals
     * @return The database {@link DataUsage} or null if none could be found
     */
    private static DataUsage getLatestUsage(Context context, String applicationName) {

        // Newest row first, so get(true) returns the most recent record for that application, or
        // null when none exists.
        DataUsage previousDataUsage = null;

        final ProviderCompartment.QueryBuilder query = CupboardFactory.cupboard()
                .withContext(context)
                .query(DataUsage.CONTENT_URI, DataUsage.class)
                .withSelection("application = ?", applicationName);
        query.orderBy("timestamp DESC");
        final QueryResultIterable resultSet = query.query();
        previousDataUsage = (DataUsage) resultSet.get(true);

        return previousDataUsage;
    }

    /**
     * Determines the bandwidth used by the device less the applications that require it
     *
     * @param context Context to use to obtain {@link ContentResolver}
     * @return The billable bytes of bandwidth used by the device, never negative.
     */
    public static long getBillableDataUsed(Context context) {
        // Billable usage equals the latest TOTAL usage plus its offset, minus each package's
        // latest mobile usage, and is floored at 0. For example, TOTAL 800 with offset 400 and
        // packages at 300 and 200 gives 700; with no TOTAL row the start is -1, which the floor
        // turns into 0.
        long usage = 0;
        //find latest entry
        DataUsage dataUsage = getLatestUsage(context, "TOTAL");
        if (dataUsage == null) {
            usage = -1;
        } else {
            //used
            usage = dataUsage.getMobileUsage();
            //billable
            usage = usage + dataUsage.dataUsageOffset;

        }
        Log.d(TAG, String.format("Total data used by device is %d", usage));
        // Each package row's mobile usage is subtracted, so traffic of the configured packages is
        // not counted as billable.
        for (String applicationName : AppConfig.getPackageNames()) {
            DataUsage application = getLatestUsage(context, applicationName);
            if (application != null) {
                usage = usage - application.getMobileUsage();
                Log.d(TAG, String.format("Removing data used %d by %s from total leaving %d", application.getMobileUsage(), applicationName, usage));
            }
        }
        Log.d(TAG, String.format("Total billable data used by device is %d", usage));
        if (usage < 0) {
            usage = 0;
        }
        return usage;
    }

    /**
     * Alters the base date for the data usage to a specified date.
     * The existing usage will be removed leaving the closest smaller
     * record as the starting point from which billableDataUsage will be calculated
     *
     * @param context       Context to use to obtain {@link ContentResolver}
     * @param fromWhichDate The new date from which to calculate data used
     * @return The legitimate bytes of bandwidth used by the device since new MDUM date (fromWhichDate).
     */
    public static long resetUsageDate(Context context, Date fromWhichDate) {
        //find the closest last date to and including
        updateDataUsage(context, UsageTrigger.MANUAL);

        Log.d(TAG, "Setting Data Usage Date to " + fromWhichDate);

        ContentResolver contentResolver = context.getContentResolver();


        // First a fresh TOTAL row is recorded, then the newest TOTAL row strictly before the
        // requested date is taken as the new base point.
        final String[] selectionArgs = {String.valueOf(fromWhichDate.getTime()), "TOTAL"};
        ProviderCompartment.QueryBuilder selectByRecent = CupboardFactory.cupboard()
                .withContext(context)
                .query(DataUsage.CONTENT_URI, DataUsage.class)
                .withSelection("timestamp<? and application =? ORDER BY timestamp DESC", selectionArgs);

        // Without any TOTAL row before the date nothing is changed and -1 is returned.
        DataUsage olderUsage = (DataUsage) selectByRecent.query().get(true);

        if (olderUsage == null) {
            //we have nothing before that date
            Log.d(TAG, "Unable to find a record older than " + fromWhichDate);
            return -1;
        }
        // The start date moves back to that older row's timestamp, so that row is kept by the
        // later delete.
        fromWhichDate = new Date(olderUsage.timestamp);
        Log.d(TAG, "Resetting date to " + fromWhichDate);
        final String[] selectionArgsExisting = {String.valueOf(fromWhichDate.getTime()), "TOTAL"};


        // TOTAL rows strictly after the base row are walked oldest first to rebuild their offsets.
        ProviderCompartment.QueryBuilder select = CupboardFactory.cupboard()
                .withContext(context)
                .query(DataUsage.CONTENT_URI, DataUsage.class)
                .withSelection("timestamp>? and application =? ORDER BY timestamp ASC", selectionArgsExisting);
        QueryResultIterable futureUsages = select
                .query();

        DataUsage last = null;
        DataUsage current = null;
        /*
        Only TOTAL records are adjusted here; after a reboot the previous record's usage is added to its offset.
         */
        for (Object futureObject : futureUsages) {
            current = (DataUsage) futureObject;
            // The first row after the base gets minus its own usage, so usage counted from it
            // starts at 0.
            if (last == null) {
                last = current;
                current.dataUsageOffset = -current.getMobileUsage();

            } else {
                Log.d(TAG, String.format("Last %d Current %d", last.getMobileUsage(), current.getMobileUsage()));
                // A smaller counter than the previous row means a reset, so the previous usage is
                // folded into the offset; otherwise the offset is carried over.
                if ((current.getMobileUsage()) < (last.getMobileUsage())) {
                    //we have rebooted
                    current.dataUsageOffset = last.dataUsageOffset + last.getMobileUsage();
                    Log.d(TAG, String.format("Offset is now %d", current.dataUsageOffset));
                } else {
                    current.dataUsageOffset = last.dataUsageOffset;
                }
            }
            last = current;
        }
        // Only the newest rebuilt row is written back, which is the one getBillableDataUsed reads.
        if (current == null) {
            Log.w(TAG, "There are no Data Usage records available");
            return -1;
        }
            //current is the latest
        CupboardFactory.cupboard()
                .withContext(context)
                .put(DataUsage.CONTENT_URI, current) ;



        // The delete has no application filter, so rows of every application older than the base
        // timestamp are removed.
        Log.d(TAG, "Deleting records older than " + fromWhichDate);

        //delete all records before that record
        contentResolver.delete(DataUsage.CONTENT_URI,
                "timestamp<?", new String[]{String.valueOf(fromWhichDate.getTime())});

        //and then adjust application usage from this date
        removeRecordsBefore(context, fromWhichDate);

        return getBillableDataUsed(context);
    }

    /**
     * Adjusts the latest record's mobile usage against the first record after the specified date
     *
     * @param context  Context to use to obtain {@link ContentResolver}
     * @param fromDate Date to be calculated the data used from
     */
    private static void removeRecordsBefore(Context context, Date fromDate) {
        // For each configured package, the first row after fromDate becomes the baseline and is
        // subtracted from the package's newest row. For example, baseline rx 300 and latest rx
        // 1000 leave latest at 700, with the baseline zeroed.
        ProviderCompartment compartment = CupboardFactory.cupboard()
                .withContext(context);

        for (int index = 0; index < AppConfig.getPackageNames().length; index++) {

            ProviderCompartment.QueryBuilder query = compartment
                    .query(DataUsage.CONTENT_URI, DataUsage.class)
                    .withSelection("timestamp>? and application =?", String.valueOf(fromDate.getTime()), AppConfig.getPackageNames()[index]);
            query.orderBy("timestamp ASC");
            // When a baseline exists, the unfiltered newest-row query below also finds at least
            // that row, so latest is non-null wherever it is used.
            DataUsage baseline = (DataUsage) query.query().get(true);
            query = compartment
                    .query(DataUsage.CONTENT_URI, DataUsage.class)
                    .withSelection("application =?", AppConfig.getPackageNames()[index]);
            query.orderBy("timestamp DESC");
            DataUsage latest = (DataUsage) query.query().get(true);
            if (baseline == null) {
                continue;
            }

            latest.mobileUsageRx -= baseline.mobileUsageRx;
            latest.mobileUsageTx -= baseline.mobileUsageTx;
            // The baseline becomes the starting point, so a reset to the same date again subtracts nothing more.
            baseline.mobileUsageRx = 0;
            baseline.mobileUsageTx = 0;
            compartment.put(DataUsage.CONTENT_URI, baseline);
            compartment.put(DataUsage.CONTENT_URI, latest);
        }
    }

    /**
     * Formats a number of bytes using the correct scale e.g. MB, GB or KB
     *
     * @param bytes Number of bytes to be formatted
     * @return String representation of byte amount
     */
    public static String formatBytes(long bytes) {
        // Divisors are 1024 cubed, squared and to the first power, so 1572864 bytes prints as
        // 1.5MB; exactly 1024 bytes is not greater than 1024 and prints as 1024B.
        if (bytes > 1073741824) {
            return String.format("%.1fGB", ((double) bytes / 1073741824));
        } else if (bytes > 1048576) {
            return String.format("%.1fMB", ((double) bytes / 1048576));
        } else if (bytes > 1024) {
            return String.format("%.1fKB", ((double) bytes / 1024));
        } else {
            return String.format("%.0fB", ((double) bytes));
        }
    }

    /**
     * Recorded on each row by name; MOBILE also stops storeApplicationUsage from adding mobile
     * growth.
     */
    public enum UsageTrigger {
        MOBILE,
        WIFI,
        ALARM,
        OTHER,
        MANUAL,
        SHUTDOWN
    }
}

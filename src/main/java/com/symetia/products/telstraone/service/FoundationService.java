/*
 * Runs in the background as an event-bus subscriber and turns posted events into network fetches,
 * widget refreshes, notifications, database writes and survey uploads. onCreate registers it on
 * the bus and arms the upload alarms, and onDestroy unregisters it, so every handler works only
 * between those two calls. Prepaid data flows from a GetPrepaidEvent through fetchPrepaidData into
 * the four listener classes, which post a PrepaidResponseEvent that onPrepaidResponseEvent passes
 * to the account widgets. Survey uploads start from a StartSurveyCompletionsBulkUploadEvent, and
 * each request's listener then deletes its row or clears its in-progress mark and reschedules. The
 * cached plan and usage, their validities, the in-flight flags, pendingAccountWidgetUpdate and
 * uploadScheduled are state shared across these handlers.
 */
package com.symetia.products.telstraone.service;

import nl.qbusict.cupboard.CupboardFactory;
import nl.qbusict.cupboard.DatabaseCompartment;
import nl.qbusict.cupboard.QueryResultIterable;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.widget.RemoteViews;

import au.com.boost.products.boostgo.R;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.ParseError;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.squareup.otto.Bus;
import com.squareup.otto.Produce;
import com.squareup.otto.Subscribe;
import com.symetia.products.telstraone.MyAccount;
import com.symetia.products.telstraone.MyAccountSmall;
import com.symetia.products.telstraone.NewsThumbLarge;
import com.symetia.products.telstraone.SportThumbLarge;
import com.symetia.products.telstraone.SymetiaApp;
import com.symetia.products.telstraone.WeatherThumb;
import com.symetia.products.telstraone.WeatherThumbLarge;
import com.symetia.products.telstraone.db.data.AlertSettings;
import com.symetia.products.telstraone.db.data.AppUser;
import com.symetia.products.telstraone.db.data.BaseBrickViewData;
import com.symetia.products.telstraone.db.data.ContentFeed;
import com.symetia.products.telstraone.db.data.INetworkSupplied;
import com.symetia.products.telstraone.db.data.MdumData;
import com.symetia.products.telstraone.db.data.NetworkAvailability;
import com.symetia.products.telstraone.db.data.NetworkResponseStatus;
import com.symetia.products.telstraone.db.data.PrePaidPlanInfo;
import com.symetia.products.telstraone.db.data.PrePaidUsage;
import com.symetia.products.telstraone.db.data.SurveyCompletions;
import com.symetia.products.telstraone.db.data.SurveyQuestionAnswers;
import com.symetia.products.telstraone.db.data.Validity;
import com.symetia.products.telstraone.db.data.WeatherData;
import com.symetia.products.telstraone.db.data.WeatherForecast;
import com.symetia.products.telstraone.db.data.WeatherLocation;
import com.symetia.products.telstraone.events.DataUsageEvent;
import com.symetia.products.telstraone.events.GeneralNetworkAvailabilityEvent;
import com.symetia.products.telstraone.events.GetPrepaidEvent;
import com.symetia.products.telstraone.events.NetworkStatusEventBase;
import com.symetia.products.telstraone.events.PrepaidResponseEvent;
import com.symetia.products.telstraone.events.PrepaidUnavailableEvent;
import com.symetia.products.telstraone.events.RemoveWeatherLocationEvent;
import com.symetia.products.telstraone.events.RequestNetworkCheckForUpdateEvent;
import com.symetia.products.telstraone.events.RequestNetworkNotifyUpdateEvent;
import com.symetia.products.telstraone.events.SettingsUpdateNetworkStatusEvent;
import com.symetia.products.telstraone.events.StartSurveyCompletionsBulkUploadEvent;
import com.symetia.products.telstraone.events.UpdateDataUsageEvent;
import com.symetia.products.telstraone.util.BulkUploadAlarmReceiver;
import com.symetia.products.telstraone.util.BusProvider;
import com.symetia.products.telstraone.util.ContentManager;
import com.symetia.products.telstraone.util.ObjectStore;
import com.symetia.products.telstraone.util.ServiceUrls;
import com.symetia.products.telstraone.util.StringCipher;
import com.symetia.products.telstraone.util.ZipJsonRequest;
import com.symetia.products.telstraone.util.datasharing.BillingCycle;
import com.symetia.products.telstraone.util.datasharing.DataShareResponse;
import com.symetia.products.telstraone.util.datasharing.DataUsageThreshold;
import com.symetia.products.telstraone.util.traffic.DataUsageMonitor;
import com.symetia.products.telstraone.widgets.WeatherWidgetUpdater;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Main service providing core functionality for applications. The service listens to content requests through the bus,
 * and determines if there is any further network action needed. (See checkForUpdate method in
 * {@link com.symetia.products.telstraone.util.ContentManager}).
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class FoundationService extends Service {

    /**
     * Tag to use when logging details to Android log.
     */
    private static final String TAG = "FoundationService";
    /**
     * Provides wider access to dispatch of events.
     */
    private Bus eventBus;
    /**
     * Alarm manger instance used for invoking sync attempt(s) when appropriate networks available.
     */
    private AlarmManager alarmManager;
    /**
     * Flag indicating if an upload has already been scheduled.
     */
    private boolean uploadScheduled = false;
    /**
     * Flag indicating if a request for prepaid plan info is in flight.
     */
    private boolean planRequestInFlight = false;
    /**
     * Flag indicating if a request for prepaid usage info is in flight.
     */
    private boolean usageRequestInFlight = false;
    /**
     * Most recent updated plan information from server.
     */
    private PrePaidPlanInfo planInfo;
    /**
     * Most recent updated usage information from server.
     */
    private PrePaidUsage usage;
    /**
     * Current validity state for the usage information.
     */
    private Validity usageValidity = null;
    /**
     * Current validity state for the plan information.
     */
    private Validity planValidity = null;
    /**
     * Wall-clock milliseconds when the last pair of prepaid requests was sent; onGetPrePaidEvent
     * clears both in-flight flags once 8 seconds have passed since this time. While it is 0 the
     * flags are always cleared.
     */
    private long lastPrepaidRequestTime = 0;
    /**
     * Set when an account widget refresh has to wait for mobile connectivity.
     * onNetworkAvailabilityEvent clears it after posting the account refresh, and
     * onGetPrePaidEvent uses it so PrepaidUnavailableEvent is posted only once per wait.
     */
    private boolean pendingAccountWidgetUpdate = false;

    /**
     * Most recently received MDUM data.
     */
    private static MdumData mMdumData = null;

    /**
     * System level service bind given to clients wanting to bind the service.
     */
    private final IBinder binder = new LocalBinder();
    /**
     * Shared ContentManager singleton. The check and notify handlers below pass this service to it
     * as the context for every request.
     */
    private ContentManager contentUpdater = ContentManager.getInstance();

    /**
     * Get a populated Validity instance for the application, depending on what is available from a previous request
     * for the account widget data.
     *
     * @param ctx
     * @return There should always be a Validity returned, either based on details extracted from previous account
     * responses, or from defaults.
     */
    static Validity getPewsValidity(Context ctx) {
        // Looks up the stored Validity row whose contentPath is myaccountwidget; get(true) returns
        // the first match, or null when no account widget response has been stored yet.
        Validity existingValidity = CupboardFactory.getInstance().withContext(ctx).query(Validity.CONTENT_URI,
                Validity.class).withSelection("contentPath = ?", "myaccountwidget").query().get(true);
        // A new instance is filled in so the stored row itself is not changed by calculate.
        Validity pewsValidity = new Validity();
        Date now = new Date();
        if (existingValidity != null) {
            // Using MyAccountWidget Validity data.
            pewsValidity.automaticPeriod = existingValidity.automaticPeriod;
            pewsValidity.freshPeriod = existingValidity.freshPeriod;
            pewsValidity.validPeriod = existingValidity.validPeriod;
        } else {
            // Using default values (4 hours, 4 hours, 24 hours).
            pewsValidity.automaticPeriod = 14400000L;
            pewsValidity.freshPeriod = 14400000L;
            pewsValidity.validPeriod = 86400000L;
        }

        // This will populate the records auto, fresh and valid fields, based on the validity rules
        // that are now loaded.
        pewsValidity.calculate(now);
        // The plan and usage listeners keep this result, and onGetPrePaidEvent later calls
        // getContentValidity on it to decide whether the cached prepaid data is still FRESH.
        return pewsValidity;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Otto checks producers at registration. Because this object both produces and subscribes
        // to DataUsageEvent, registering can deliver getCurrentDataUsage's result straight to
        // onDataUsageEvent.
        eventBus = BusProvider.getBus();
        eventBus.register(this);

        // Remove any scheduled alarms, then schedule the first upload attempt in 3 minutes.
        AlarmManager mgr = getAlarmManager();
        // All three request codes are cancelled so alarms left behind by an earlier instance of
        // the service cannot fire next to the ones set here. Each cancel matches only the
        // PendingIntent built with the same request code.
        mgr.cancel(getBulkUploadAlarmIntent(334));
        mgr.cancel(getBulkUploadAlarmIntent(333));
        mgr.cancel(getBulkUploadAlarmIntent(335));
        // ELAPSED_REALTIME counts time since boot and does not wake the device, so the first
        // attempt can fire later than 3 minutes if the device is asleep.
        mgr.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 180000L, getBulkUploadAlarmIntent(335));

        // Configure alarm to fire bulk upload attempt if network is provided in future.
        scheduleDefaultAlarm();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Update the application (SymetiaApp) to denote the service as started.
        SymetiaApp app = (SymetiaApp) getApplication();
        // Marks the service as started on the application object, which other code can read to see
        // whether the service is running.
        app.setServiceState(SymetiaApp.ServiceState.STARTED);

        // Service is not recreated by the system if it is killed.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {

        SymetiaApp app = (SymetiaApp) getApplication();
        // Each bind records the bound state on the application object; onUnbind sets it back to
        // unbound.
        app.setBindState(SymetiaApp.ServiceBindState.BOUND);

        return binder;
    }

    @Override
    public void onRebind(Intent intent) {

        SymetiaApp app = (SymetiaApp) getApplication();
        app.setBindState(SymetiaApp.ServiceBindState.BOUND);

        // Called when clients bind again after onUnbind returned true, so the bound state has to
        // be set here as well as in onBind.
        super.onRebind(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {

        SymetiaApp app = (SymetiaApp) getApplication();
        // Records that no client is bound any more before the superclass decides the return value.
        app.setBindState(SymetiaApp.ServiceBindState.UNBOUND);

        // Let system know if required to call onRebind.
        return super.onUnbind(intent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onDestroy() {

        // Update the application (SymetiaApp) to denote the service as stopped.
        SymetiaApp app = (SymetiaApp) getApplication();
        app.setServiceState(SymetiaApp.ServiceState.STOPPED);

        // Unregistering must pair with the register in onCreate; without it the bus would keep
        // delivering events to a destroyed service.
        eventBus.unregister(this);
        super.onDestroy();
    }

    /**
     * Denotes the {@link android.app.AlarmManager} instance to use for this application.
     *
     * @return if instance not already created, new one is created, otherwise, the existing on is returned.
     */
    private AlarmManager getAlarmManager() {
        // Created lazily on first use and reused, so every cancel and set goes to the same
        // manager.
        if (alarmManager == null) {
            alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        }
        return alarmManager;
    }

    /**
     * Return the Pending Intent allowing the system to raise an alarm to try uploading SurveyCompletion instances.
     *
     * @param requestCode must be 333 (default schedule), 334 (throttled retry) or 335 (immediate first attempt);
     *                    any other value is replaced by 334.
     * @return
     */
    private PendingIntent getBulkUploadAlarmIntent(int requestCode) {

        // Sanity check as this is performed a lot.
        if (!(requestCode == 334 || requestCode == 333 || requestCode == 335)) {
            Log.w(TAG, "...requestCode for bulkUploadAlarm not supported!");
            // Any unsupported code falls back to the throttled-retry alarm. For example, a request
            // code of 12 logs a warning and then builds the 334 PendingIntent.
            requestCode = 334;
        }

        // The immediate first attempt is one-shot, so its PendingIntent is used up once it fires.
        // The other two use FLAG_UPDATE_CURRENT, so asking again returns the same PendingIntent,
        // which keeps cancel and set pointing at one alarm.
        int flag = 0;
        if (requestCode == 335) {
            flag = PendingIntent.FLAG_ONE_SHOT;
        } else {
            flag = PendingIntent.FLAG_UPDATE_CURRENT;
        }
        // All three alarms target the same receiver and differ only in request code, which is what
        // makes them separate PendingIntents that can be cancelled one at a time.
        return PendingIntent.getBroadcast(this, requestCode, new Intent(this,
                BulkUploadAlarmReceiver.class), flag);
    }

    /**
     * When the default plan is to be used to trigger bulk upload re-attempts - can be called when connectivity
     * changes, or when successful response has been received for a previous upload attempt.
     */
    private void scheduleDefaultAlarm() {
        SymetiaApp app = (SymetiaApp) getApplication();
        // The period between default attempts comes from the application object; for example, a
        // period of 3,600,000 ms sets the alarm one hour from now.
        long delay = app.getBulkUploadAttemptPeriod();
        AlarmManager mgr = getAlarmManager();
        // Explicitly cancel existing alarm before re-invoking.
        mgr.cancel(getBulkUploadAlarmIntent(333));
        mgr.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + delay, getBulkUploadAlarmIntent
                (333));
    }

    /**
     * Schedule upload retry based on the user supplied throttle.
     */
    private void scheduleSurveyUploadRetry() {

        SymetiaApp app = (SymetiaApp) getApplication();
        // The throttle delay comes from the application object, so the retry fires one throttle
        // period after this call.
        long delay = app.getBulkUploadThrottleMs();

        AlarmManager mgr = getAlarmManager();

        // Explicitly cancel existing alarms before re-invoking.
        mgr.cancel(getBulkUploadAlarmIntent(334));

        // The pending one-shot first attempt is also cancelled, so it cannot fire as well as the
        // retry set just below.
        mgr.cancel(getBulkUploadAlarmIntent(335));

        mgr.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + delay, getBulkUploadAlarmIntent
                (334));

        // Marks a retry as pending. onNetworkAvailabilityEvent then starts an upload as soon as
        // connectivity appears, without waiting for the alarm.
        uploadScheduled = true;
    }

    /**
     * Cancel any existing throttle alarm - for example when all pending surveys have been successfully uploaded.
     */
    private void cancelSurveyUploadAlarm() {
        // Only the throttled retry alarm is cancelled; the default 333 alarm keeps running, so
        // uploads are still tried on the default period.
        getAlarmManager().cancel(getBulkUploadAlarmIntent(334));
        uploadScheduled = false;

        // Reset the attempt throttle back to default.
        SymetiaApp app = (SymetiaApp) getApplication();
        app.resetBulkUploadReattemptCount();
    }

    /**
     * Handlers for the processing of the posted event.
     *
     * @param event
     */
    @Subscribe
    public void onRequestNetworkNotifyUpdateEvent(RequestNetworkNotifyUpdateEvent event) {
        // Forwards every field of the request to ContentManager unchanged, with this service as
        // context and no extra argument.
        contentUpdater.notifyUpdate(event.contentType, event.contentURL, event.forceExpire, event.forceUpdate, this, null);
    }

    @Subscribe
    public void onRequestNetworkCheckForUpdateEvent(RequestNetworkCheckForUpdateEvent event) {
        // A null or empty content type is rejected with a warning and nothing is requested.
        if (!TextUtils.isEmpty(event.contentType)) {
            if (event.contentType.equalsIgnoreCase("config")) {
                // Config is always checked against the fixed configuration URL, and any URL on the
                // event is ignored.
                contentUpdater.checkForUpdate(event.contentType, ServiceUrls.getConfigUrl(), this, true);
            } else if ((event.contentType.equalsIgnoreCase("myaccount") || event
                    .contentType.equalsIgnoreCase("myaccountwidget")) && event.contentUrl.equalsIgnoreCase("")) {
                // Both account content types swap the event's empty URL for the account service
                // URL; an account event that carries its own URL falls through to the general
                // case.
                contentUpdater.checkForUpdate(event.contentType, ServiceUrls.getMyAccountUrl(), this,
                        event.isAutomatic);
            } else {
                // All other content types use the URL carried by the event together with its
                // automatic flag.
                contentUpdater.checkForUpdate(event.contentType, event.contentUrl, this, event.isAutomatic);
            }
        } else {
            Log.w(TAG, "Invalid Network Check for Update Event - event content type is not populated.");
        }
    }

    /**
     * Update the data usage details for the current handset, based on the data thresholds as provided by the
     * server.
     *
     * @param event
     */
    @Subscribe
    public void updateTrafficMeter(UpdateDataUsageEvent event) {
        // Hands the trigger carried by the event to DataUsageMonitor, which recalculates usage
        // against the server thresholds.
        DataUsageMonitor.updateDataUsage(this, event.getTrigger());
    }

    @Subscribe
    public void onNetworkAvailabilityEvent(GeneralNetworkAvailabilityEvent event) {
        DataUsageMonitor.UsageTrigger trigger;
        // Maps the connectivity kind to a usage trigger: mobile to MOBILE, non-mobile connected to
        // WIFI, anything else, including disconnected, to OTHER.
        if (event.getAvailability().getAvailability() == NetworkAvailability.AVAILABILITY_CONNECTED_ON_MOBILE) {
            trigger = DataUsageMonitor.UsageTrigger.MOBILE;

            // If a request to check MDUM is pending, then request the account update.
            if (DataUsageMonitor.isMdumCheckPending() || pendingAccountWidgetUpdate) {
                ContentFeed accountInfo = (ContentFeed) ObjectStore.get("myaccount");
                if (accountInfo != null) {
                    // Rebuilds a notify-update request from the cached account feed's own type and
                    // URL, with the two flags given as false and true.
                    RequestNetworkNotifyUpdateEvent newEvent = new RequestNetworkNotifyUpdateEvent(accountInfo
                            .contentType, accountInfo.contentURL, false, true);
                    eventBus.post(newEvent);

                    // Reset the pending account widget update as it has been actioned.
                    pendingAccountWidgetUpdate = false;
                }
            }
        } else if (event.getAvailability().getAvailability() == NetworkAvailability.AVAILABILITY_CONNECTED_NOT_MOBILE) {
            trigger = DataUsageMonitor.UsageTrigger.WIFI;
        } else {
            trigger = DataUsageMonitor.UsageTrigger.OTHER;
        }
        // Usage is recalculated for every connectivity change, whatever trigger was chosen above.
        DataUsageMonitor.updateDataUsage(FoundationService.this, trigger);

        // An upload starts here only when an earlier attempt was deferred (uploadScheduled) and
        // either kind of connection is now up.
        if (uploadScheduled && (event.getAvailability().getAvailability() == NetworkAvailability.AVAILABILITY_CONNECTED_ON_MOBILE ||
                event.getAvailability().getAvailability() == NetworkAvailability.AVAILABILITY_CONNECTED_NOT_MOBILE)) {

            // Clear the reattempt count before initiating the upload.
            SymetiaApp app = (SymetiaApp) getApplication();
            app.resetBulkUploadReattemptCount();

            StartSurveyCompletionsBulkUploadEvent pendingEvent = new StartSurveyCompletionsBulkUploadEvent();
            // Goes through the bus rather than a direct call, so
            // onStartSurveyCompletionsBulkUploadEvent still checks connectivity and the throttle
            // itself.
            eventBus.post(pendingEvent);
        }
    }

    @Subscribe
    public void onMyAccountUpdate(NetworkStatusEventBase event) {
        // Three handlers in this class subscribe to NetworkStatusEventBase, so each one filters on
        // contentType; this one handles only myaccountwidget and myaccount.
        if (event != null && event.contentType != null) {
            if (event.contentType.equalsIgnoreCase("myaccountwidget")) {
                ContentFeed accountWidgetInfo = (ContentFeed) ObjectStore.get("myaccountwidget");

                // Ensure feed information populated before requesting detailed info.
                if (accountWidgetInfo != null && accountWidgetInfo.content != null) {
                    // Only the first item of the widget feed decides whether the account is
                    // prepaid.
                    BaseBrickViewData brickData = (BaseBrickViewData) accountWidgetInfo.content.get(0);
                    new StringBuilder("onMyAccountUpdate -  myaccountwidget ").append(brickData.type);
                    if (brickData != null && brickData.type != null && brickData.type.equalsIgnoreCase
                            ("PREPAID")) {
                        GetPrepaidEvent prepaidEvent = new GetPrepaidEvent();
                        // An automatic widget refresh lets onGetPrePaidEvent reuse fresh cached
                        // data, while a user-started refresh forces both requests. For example,
                        // isAutomatic false gives forceRefresh true, so the plan and the usage are
                        // both fetched.
                        prepaidEvent.isFromWidget = event.isAutomatic;
                        prepaidEvent.forceRefresh = !event.isAutomatic;
                        BusProvider.getBus().post(prepaidEvent);
                    } else {
                        // NOTE: Update the widgets immediately based on what we have.
                        MyAccount.updateWidgets(accountWidgetInfo, FoundationService.this, AppWidgetManager.getInstance
                                        (FoundationService.this),
                                FoundationService.getMyAccountWidgetIds(FoundationService.this));

                        // For postpaid data, need to delay request to get validity for data, so send flag
                        // which will be used on get of mdum to perform if required.
                        if (brickData != null) {
                            // Any brick type other than the literal compared here, including a
                            // null type, sets the pending flag, so the next mobile connectivity
                            // event reposts the account refresh.
                            if (brickData.type == null || !(brickData.type.equalsIgnoreCase("SYMETIA"))) {
                                pendingAccountWidgetUpdate = true;
                            }
                        }
                    }
                }
            } else if (event.contentType.equalsIgnoreCase("myaccount")) {
                // Only successful responses (from network or from cache) are handled.
                if (event.getStatus().getStatus() == NetworkResponseStatus.STATUS_CACHED_AND_FETCHED || event
                        .getStatus().getStatus() == NetworkResponseStatus.STATUS_NOT_CACHED_AND_FETCHED) {

                    // Only the first MDUM instance is used.
                    MdumData mdumData = null;
                    // The MDUM data comes from the mdumdata feed in ObjectStore, not from the
                    // event itself.
                    ContentFeed dataContentFeed = (ContentFeed)ObjectStore.get("mdumdata");
                    if (dataContentFeed != null) {
                        mdumData = (MdumData) dataContentFeed.content.get(0);
                    }

                    if (mdumData != null) {

                        // Kept in a static field, so the latest MDUM data outlives this service
                        // instance.
                        mMdumData = mdumData;

                        // 1. Update the time the data was created from the timestamp in the MDUM response.
                        //    This is the point in time that the usage thresholds were calculated.
                        Date usageDataCreationDate = new Date(mdumData.timestamp * 1000L);
                        // The MDUM data is stored in the monitor before the usage date is reset
                        // from the same record.
                        DataUsageMonitor.updateMdumData(this, mdumData);
                        DataUsageMonitor.resetUsageDate(this, usageDataCreationDate);

                        // 2. Broadcast the usage details to the widgets.
                        BillingCycle billingCycle = new BillingCycle();
                        billingCycle.daysRemaining = mdumData.daysleft;

                        DataUsageThreshold threshold = new DataUsageThreshold();
                        // Boolean.parseBoolean gives true only for the text true in any letter
                        // case; null or any other value gives false.
                        threshold.maxThresholdExceeded = Boolean.parseBoolean(mdumData.maxThresholdExceeded);
                        threshold.percentage = mdumData.usedPercent;

                        DataShareResponse response = new DataShareResponse();
                        response.billingCycle = billingCycle;
                        response.dataUsageThreshold = threshold;
                        response.lastBillDate = mdumData.fullLastBillDate;
                        response.nextBillDate = mdumData.fullNextBillDate;
                        response.legacyUser = Boolean.parseBoolean(mdumData.legacyUser);
                        response.msisdn = mdumData.dataUsageMSISDN;
                        response.quotaAmount = mdumData.quotaRaw;
                        response.quotaUnits = mdumData.quotaUnits;
                        if (mdumData.status != null) {
                            // The numeric status is parsed from text; a missing status becomes 0.
                            response.statusCode = Integer.parseInt(mdumData.status);
                        } else {
                            response.statusCode = 0;
                        }
                        response.usedAmount = mdumData.usedDataRaw;
                        response.usedUnits = mdumData.usageUnits;

                        // The timestamp is the device's current time when the broadcast is built,
                        // not the MDUM timestamp.
                        response.serverTimestamp = System.currentTimeMillis();
                        // The whole response is sent as one JSON string in the extra below, so
                        // receivers must parse it back into DataShareResponse.
                        String data = new Gson().toJson(response);

                        Intent widgetIntent = new Intent("com.symetia.products.telstraone.WIDGET_USAGE_UPDATE_ACTION");
                        widgetIntent.putExtra("EXTRA_POSTPAID_MOBILE_USAGE", data);
                        // SharedDataReceiver takes usage from other apps only, so this one does not loop back.
                        widgetIntent.putExtra("EXTRA_SENDER_PACKAGE", getPackageName());
                        // Sent as an ordinary broadcast to any receiver registered for this
                        // action.
                        sendBroadcast(widgetIntent);
                    }
                }
            }
        }
    }

    /**
     * Perform processing when an event is posted that includes MDUM data details.
     *
     * @param mdumData defines the MDUM usage and plan information.
     */
    @Subscribe
    public void onSharedDataReceived(MdumData mdumData) {
        // Calling the producer here can itself load MDUM data from ObjectStore into the monitor
        // when the monitor has none yet.
        DataUsageEvent usageEvent = getCurrentDataUsage();
        if (!(mdumData == null)) {

            // Runs the same store-and-reset steps as the myaccount branch of onMyAccountUpdate,
            // but sends no widget broadcast.
            mMdumData = mdumData;

            Date usageDataCreationDate = new Date(mdumData.timestamp * 1000L);

            DataUsageMonitor.updateMdumData(this, mdumData);
            DataUsageMonitor.resetUsageDate(this, usageDataCreationDate);
        }
    }

    @Subscribe
    public void onCategorisedArticlesNetworkStatusEvent(NetworkStatusEventBase event) {
        // Only check for categorised data updates on News and Sport.  All other content is refreshed using other
        // mechanisms.
        if (event.contentType != null && (event.contentType.contains("news_") ||
                event.contentType.contains("sports_"))) {
            if (event.getStatus().getStatus() == NetworkResponseStatus.STATUS_CACHED_AND_FETCHED || event.getStatus()
                    .getStatus() == NetworkResponseStatus.STATUS_NOT_CACHED_AND_FETCHED) {

                AppWidgetManager manager = AppWidgetManager.getInstance(this);
                // Gets the widget ids for the large news and sport widgets separately, so each set
                // can be refreshed on its own.
                int[] newsIds = manager.getAppWidgetIds(new ComponentName(this,
                        NewsThumbLarge.class));
                int[] sportIds = manager.getAppWidgetIds(new ComponentName(this,
                        SportThumbLarge.class));

                // On HONEYCOMB and later, notifyAppWidgetViewDataChanged makes each widget's
                // collection reload its data; earlier releases fall back to redraw broadcasts.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    // widget specific
                    manager.notifyAppWidgetViewDataChanged(newsIds, R.id.widget_grid_view);
                    manager.notifyAppWidgetViewDataChanged(sportIds, R.id.widget_grid_view);
                } else {
                    // Ask the widgets to redraw through a broadcast.
                    Intent newsRedrawIntent = new Intent();
                    newsRedrawIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, newsIds);
                    // Both redraw broadcasts use the same action and are told apart only by the
                    // widget ids they carry.
                    newsRedrawIntent.setAction("au.com.boost.products.boostgo.REDRAW");
                    sendBroadcast(newsRedrawIntent);

                    Intent sportRedrawIntent = new Intent();
                    sportRedrawIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, sportIds);
                    sportRedrawIntent.setAction("au.com.boost.products.boostgo.REDRAW");
                    sendBroadcast(sportRedrawIntent);
                }
            }
        }
    }

    /**
     * Shows a usage notification when the data usage passes 85% or 100%, unless that notification level has already
     * been shown.
     */
    @Subscribe
    public void onDataUsageEvent(DataUsageEvent event) {
        MdumData data = event.getmMdumData();

        if (data != null) {
            int percentage = data.usedPercent;

            SharedPreferences symetiaPrefs = getSharedPreferences("Symetia", MODE_PRIVATE);
            // Stored level of notifications already shown: 0 means none, 2 means the 85% one has
            // been shown, 3 means the 100% one has been shown.
            int notificationsHidden = symetiaPrefs.getInt("notificationHidden", 0);

            // Reset the hidden notifications once usage drops below 50%.
            if (notificationsHidden != 0 && percentage < 50) {
                SharedPreferences.Editor editor = symetiaPrefs.edit();
                editor.putInt("notificationHidden", 0);
                editor.apply();
                notificationsHidden = 0;
            }

            // Defines whether a new Usage Notification should be sent.
            int notificationLevel = 0;
            // Level stored once the notification is shown, so it is not shown again:
            // 2 after the 85% notification, 3 after the 100% notification.
            int nextHiddenNotification = 0;

            // Both checks run in order, so at 100% or more with nothing shown yet the second wins
            // and stores 3. Only one notification is shown and the 85% one is skipped; at 90% with
            // 0 stored, the first sets the level to 2.
            if (percentage >= 85 && notificationsHidden < 2) {
                notificationLevel = 1;
                nextHiddenNotification = 2;
            }
            if (percentage >= 100 && notificationsHidden < 3) {
                notificationLevel = 1;
                nextHiddenNotification = 3;
            }

            if (notificationLevel != 0) {
                // identify if the content for the title/text has been appropriately set.
                String title = data.notif_title;
                String text = data.notif_text;
                // Both title and text must be present. Otherwise nothing is shown and the stored
                // level stays the same, so the check runs again on the next usage event.
                if (!(TextUtils.isEmpty(title) || TextUtils.isEmpty(text))) {
                    // if so generate notification
                    String omnitureAction = data.notif_omnitureAction == null ? "" : data.notif_omnitureAction;
                    String omnitureDetail = data.notif_omnitureDetail == null ? "" : data.notif_omnitureDetail;
                    String actionUrl = data.notif_action_url == null ? "" : data.notif_action_url;
                    Intent launchIntent = MyAccount.createLaunchIntent(
                            this, omnitureAction, omnitureDetail, actionUrl);
                    // Tapping the notification opens the intent built by
                    // MyAccount.createLaunchIntent from the tracking fields and action URL.
                    PendingIntent pending = PendingIntent.getActivity(this, 0, launchIntent, 0);

                    NotificationCompat.Builder mBuilder =
                            new NotificationCompat.Builder(this)
                                    .setSmallIcon(R.drawable.notification)
                                    .setContentTitle(Html.fromHtml("<font color=\"#00b3ff\">" + title + "</font>"))
                                    .setContentText(text);

                    mBuilder.setContentIntent(pending);

                    NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
                    style.setBigContentTitle(Html.fromHtml("<font color=\"#00b3ff\">" + title + "</font>"));
                    style.bigText(text);

                    mBuilder.setStyle(style);

                    // Extra settings used only when the notification is shown on a wearable.
                    final NotificationCompat.WearableExtender wearableExtender = new NotificationCompat.WearableExtender()
                            .setHintHideIcon(true)
                            .setCustomContentHeight(40)
                            .setContentIconGravity(Gravity.START)
                            .setContentIcon(R.drawable.notification_wear);

                    wearableExtender.extend(mBuilder);

                    NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
                    Notification notification = mBuilder.build();
                    // A null tag with fixed id 1 means a later usage notification replaces the
                    // earlier one instead of stacking.
                    notificationManager.notify(null, 1, notification);

                    SharedPreferences.Editor editor = symetiaPrefs.edit();
                    // Storing the level after notify stops the same threshold from notifying again
                    // until usage drops below 50%.
                    editor.putInt("notificationHidden", nextHiddenNotification);
                    editor.apply();

                }
            }
        }
    }

    /**
     * Method used to handle response events when prepaid information requests.  The response event
     * wil either contain error information (getErrorMessage) or valid plan and usage details (getPrePaidPlanInfo)
     * and (getPrePaidUsage)
     * @see PrepaidResponseEvent
     * @param event
     */
    @Subscribe
    public void onPrepaidResponseEvent(PrepaidResponseEvent event) {
        if (event != null) {
            if (!event.isInError()) {
                // The widget update also needs the cached account widget feed; without it the
                // prepaid data is only logged away.
                ContentFeed myAccountWidgetFeed = (ContentFeed) ObjectStore.get("myaccountwidget");
                if (myAccountWidgetFeed != null && myAccountWidgetFeed.content != null) {

                    // Update the broadcast to the widgets that are on display currently.
                    MyAccount.updatePrepaidWidgets(event.getPrePaidPlanInfo(), event.getPrePaidUsage(),
                            myAccountWidgetFeed, this, AppWidgetManager.getInstance(this), getMyAccountWidgetIds(this));
                } else {
                    Log.w(TAG, ".onPrepaidResponseEvent - unable to continue as MDUM information is now not available?");
                }
            } else {
                // An error event carries only the message from the failed Volley request, which
                // can be null.
                Log.w(TAG, "Error identified retrieving PEWS data: " + event.getErrorMessage());
            }
        }
    }

    /**
     * Method invoked when unable to retrieve pre-paid information from server.
     *
     * @param event
     */
    @Subscribe
    public void onPrepaidUnavailableEvent(PrepaidUnavailableEvent event) {
        ContentFeed myAccountWidgetFeed = (ContentFeed) ObjectStore.get("myaccountwidget");
        // Without prepaid details, the widgets are redrawn from the account feed alone.
        if (myAccountWidgetFeed != null) {
            // Update the broadcast to the widgets that are on display currently.
            MyAccount.updateWidgets(myAccountWidgetFeed, this, AppWidgetManager.getInstance(this), getMyAccountWidgetIds(this));
        }
    }

    @Subscribe
    public void onGetPrePaidEvent(GetPrepaidEvent event) {
        boolean requestPlan = false;
        boolean requestUsage = false;

        // Use an 8 second timeout in case server takes it's sweet time to respond - allows processing to continue.
        if (lastPrepaidRequestTime + 8000L < System.currentTimeMillis()) {
            planRequestInFlight = false;
            usageRequestInFlight = false;
        }

        // While either request is still in flight, the event is dropped without any reply.
        if (!planRequestInFlight && !usageRequestInFlight) {

            // See if we need to update plan and usage data.
            if (event.forceRefresh) {
                requestPlan = true;
                requestUsage = true;
            } else {
                // The plan is requested when no validity is held yet, when the validity for this
                // caller is not FRESH, or when no plan has been received yet.
                if (planValidity == null || planValidity.getContentValidity(event.isFromWidget) != Validity.VALIDITY.FRESH || planInfo == null) {
                    requestPlan = true;
                }
                if (usageValidity == null || usageValidity.getContentValidity(event.isFromWidget) != Validity.VALIDITY.FRESH || usage == null) {
                    requestUsage = true;
                }
            }

            // When both cached values are still fresh, they are re-posted without any network
            // call.
            if (!(requestUsage || requestPlan)) {
                // return the cached response and continue
                PrepaidResponseEvent responseEvent = new PrepaidResponseEvent(usage, planInfo);
                eventBus.post(responseEvent);
            } else {

                // Prepaid data is fetched only on mobile connectivity; on wifi or with no
                // connection the unavailable path below is taken.
                if (((SymetiaApp) getApplication()).getNetworkAvailability().getAvailability() == NetworkAvailability.AVAILABILITY_CONNECTED_ON_MOBILE) {

                    // Both flags are set and both requests are always sent together, even when
                    // only one of the two values was stale.
                    planRequestInFlight = true;
                    usageRequestInFlight = true;
                    lastPrepaidRequestTime = System.currentTimeMillis();

                    fetchPrepaidData(this, new UsageResponseListener(), new UsageErrorListener(), new
                            PlanResponseListener(), new PlanErrorListener());
                } else {
                    // Only issue the 'unavailable' message when first occurs for the widget;
                    // otherwise rely on ContentManager based request to initiate update automatically.
                    if (!pendingAccountWidgetUpdate) {
                        PrepaidUnavailableEvent pue = new PrepaidUnavailableEvent();
                        eventBus.post(pue);
                        // Setting the flag makes onNetworkAvailabilityEvent post an account
                        // refresh the next time mobile connectivity appears.
                        pendingAccountWidgetUpdate = true;
                    }
                }
            }
        }
    }

    /**
     * Responsible for issuing the request to grab the usage and plan information from server.
     * The usage response is passed to usageResponseListener (object of type {@link PrePaidUsage}) and
     * the plan response to planResponseListener (object of type {@link PrePaidPlanInfo}).
     */
    public static void fetchPrepaidData(final Context context, Response.Listener<JSONObject>
            usageResponseListener, Response.ErrorListener usageErrorResponseListener, Response.Listener<JSONObject>
                                                 planResponseListener, Response.ErrorListener planErrorResponseListener) {
        // Both requests go on ContentManager's shared Volley queue; they run on their own and
        // their listeners can be called in either order.
        RequestQueue queue = ContentManager.getRequestQueue();

        ZipJsonRequest usageRequest = new ZipJsonRequest(
                context, ZipJsonRequest.Method.GET, "http://m.carrier.example/api.mml?a=viewBalance",
                usageResponseListener, usageErrorResponseListener);
        // Volley retry policy: 10-second initial timeout, up to 3 retries, backoff multiplier 1.
        DefaultRetryPolicy retryPolicy = new DefaultRetryPolicy(10 * 1000, 3, 1);
        usageRequest.setRetryPolicy(retryPolicy);
        // Caching is turned off, so every call goes to the server and never returns a stored copy.
        usageRequest.setShouldCache(false);
        queue.add(usageRequest);

        // The plan request is built the same way as the usage request but has its own listeners,
        // so its result and errors are reported separately.
        ZipJsonRequest planRequest = new ZipJsonRequest(
                context, ZipJsonRequest.Method.GET, "http://m.carrier.example/api.mml?a=view",
                planResponseListener, planErrorResponseListener);
        retryPolicy = new DefaultRetryPolicy(10 * 1000, 3, 1);
        planRequest.setRetryPolicy(retryPolicy);
        planRequest.setShouldCache(false);
        queue.add(planRequest);
    }

    /**
     * Response to requests for data usage information - implemented as a Push hence @Produce -
     * allowing any Activity to use this simply by including @Subscribe for a method to receive
     * the DataUsageEvent.
     */
    @Produce
    public DataUsageEvent getCurrentDataUsage() {
        // Used both as the bus producer and by onSharedDataReceived; it starts from the event
        // DataUsageMonitor currently holds.
        DataUsageEvent dataEvent = DataUsageMonitor.getCurrentDataUsage();

        // When the monitor holds no MDUM data yet, the first entry of the cached mdumdata feed is
        // loaded into the monitor and the static field.
        if (dataEvent.getmMdumData() == null) {

            // Only the first MDUM instance is used.
            MdumData mdumData = null;
            ContentFeed dataContentFeed = (ContentFeed)ObjectStore.get("mdumdata");
            if (dataContentFeed != null) {
                mdumData = (MdumData) dataContentFeed.content.get(0);
            }

            if (mdumData != null) {
                mMdumData = mdumData;
                Date usageDataCreationDate = new Date(mdumData.timestamp * 1000L);
                DataUsageMonitor.updateMdumData(this, mdumData);
                DataUsageMonitor.resetUsageDate(this, usageDataCreationDate);
            }
        }

        // The event returned is the one read from the monitor before any load above.
        return dataEvent;
    }

    /**
     * Keeps the alert settings changed in the about panel as the one alertSettings row, read again
     * the next time the settings are shown.
     *
     * @param event the changed settings
     */
    @Subscribe
    public void onSettingsUpdateNetworkStatusEvent(SettingsUpdateNetworkStatusEvent event) {
        // Deleting every row with no selection before the put leaves exactly one settings row.
        // Reversing the order would delete the new settings too.
        CupboardFactory.getInstance().withContext(this).delete(AlertSettings.CONTENT_URI, null, (String[]) null);
        CupboardFactory.getInstance().withContext(this).put(AlertSettings.CONTENT_URI, event.settings);
    }

    /**
     * Responsible for handling deletion of Weather Location(s) that are not shown in the app and have been removed
     * from all widgets
     *
     * @param removedLocations event containing details of the Weather Locations that have been removed
     */
    @Subscribe
    public void onWeatherLocationDeleted(RemoveWeatherLocationEvent removedLocations) {
        // Finds the stored location with the removed id; an unknown id gives null and nothing is
        // deleted.
        WeatherLocation location = CupboardFactory.getInstance().withContext(this).query(WeatherLocation.CONTENT_URI, WeatherLocation.class).withSelection
                ("id = ?", String.valueOf(removedLocations.locationId)).query().get(true);

        if (location != null) {
            if (location.isShownInPanel) {
                // This location is still being shown in the app panel, so don't remove it from the database
            } else {

                boolean locationNeedToBeRemoved = true;

                AppWidgetManager manager = AppWidgetManager.getInstance(this);
                // Large and small weather widgets are checked together, because either kind can
                // point at the location.
                int[] ids = org.apache.commons.lang3.ArrayUtils.addAll(manager.getAppWidgetIds(new ComponentName(this, WeatherThumbLarge.class)), manager.getAppWidgetIds(new ComponentName(this, WeatherThumb.class)));

                // check if any widgets are still using this deleted location
                for (int widgetId : ids) {
                    SharedPreferences prefs = getSharedPreferences("Symetia", Context.MODE_PRIVATE);
                    // Each weather widget stores its location id in shared preferences under
                    // WIDGET_TYPE plus the widget id, with -1 when none is set.
                    int locationId = prefs.getInt("WIDGET_TYPE" + widgetId, -1);
                    if (locationId == location.id) {
                        // There is a widget still using this location, don't remove the location
                        locationNeedToBeRemoved = false;
                        break;
                    }
                }

                if (locationNeedToBeRemoved) {
                    // Deleted only when no panel entry and no widget of either size still uses the
                    // location.
                    CupboardFactory.getInstance().withContext(this).delete(WeatherLocation.CONTENT_URI, location);
                }
            }
        }
    }

    @SuppressLint("CommitPrefEdits")
    @Subscribe
    public void onWeatherUpdatedForWidget(NetworkStatusEventBase event) {
        // make sure it's the right type of data and part of the event we care about
        if (event.contentType != null && event.contentType.equalsIgnoreCase("weatherdata") &&
                NetworkResponseStatus.isContentAvailable(event.getStatus().getStatus())) {

            AppWidgetManager manager = AppWidgetManager.getInstance(this);
            ContentFeed dataFeed = (ContentFeed) ObjectStore.get("weatherdata");

            int[] ids = org.apache.commons.lang3.ArrayUtils.addAll(manager.getAppWidgetIds(new ComponentName(this, WeatherThumbLarge.class)), manager.getAppWidgetIds(new ComponentName(this, WeatherThumb.class)));
            // Every weather widget of both sizes is redrawn from the same feed.
            for (int widgetId : ids) {

                int locationId = -1;
                SharedPreferences prefs = getSharedPreferences("Symetia", Context.MODE_PRIVATE);
                try {
                    locationId = prefs.getInt("WIDGET_TYPE" + widgetId, -1);
                } catch (Exception ex) { // the default value of -1 is kept
                    Log.e(TAG, "Error getting location ID from shared Prefs for widgetId " + widgetId);
                }

                // A widget without a stored id is moved over from the older preference file. The
                // default NONE fails to parse, so the error is logged and the id stays -1.
                if (locationId == -1){
                    SharedPreferences oldWidgetPrefs = getSharedPreferences("SKSymetiaPrefs", Context.MODE_PRIVATE);
                    String strLocationId = oldWidgetPrefs.getString("location_id_" + widgetId, "NONE");
                    try {
                        locationId = Integer.parseInt(strLocationId);
                        SharedPreferences.Editor editor = prefs.edit();
                        // Writing the id under the new key means this migration runs only once for
                        // each widget.
                        editor.putInt("WIDGET_TYPE" + widgetId, locationId).apply();

                        // Write pre-existing widget location to db
                        WeatherLocation oldWidgetLocation = new WeatherLocation();
                        oldWidgetLocation.id = locationId;
                        // Marked as not shown in the panel, so onWeatherLocationDeleted can remove
                        // it later once no widget uses it.
                        oldWidgetLocation.isShownInPanel = false;

                        // if not already in DB, then write location to DB so we can hold onto Weather data for pre-existing widget
                        WeatherLocation storedLocation = CupboardFactory.getInstance().withContext(this).query(WeatherLocation.CONTENT_URI, WeatherLocation.class).withSelection("id=?", String.valueOf(oldWidgetLocation.id)).query().get(true);
                        // Inserted only when absent, so repeated weather updates do not add
                        // duplicate rows for the same id.
                        if (storedLocation == null) {
                            CupboardFactory.getInstance().withContext(this).put(WeatherLocation.CONTENT_URI, oldWidgetLocation);
                        }
                    } catch (NumberFormatException ex) {
                        Log.e(TAG, "Location read from prefs is not a valid int " + strLocationId);
                    }

                }

                // Picks this widget's forecast, or falls back to the first feed entry when none
                // matches.
                WeatherData data = findWeatherData(locationId, dataFeed);
                if (data == null) {
                    // setup a static widget with no data
                    RemoteViews views = new RemoteViews(getPackageName(), R.layout.widget_weather);
                    // Shown only when findWeatherData returns null; the detail section is cleared
                    // and a fixed message is shown.
                    views.setTextViewText(R.id.weather_widget_location, "No Weather Locations Available");
                    views.removeAllViews(R.id.weather_widget_detail_section);
                    manager.updateAppWidget(widgetId, views);
                } else {
                    // show details loaded from network; assumes at most four forecast entries.
                    String[] urls = new String[4];

                    int i = 0;
                    for (WeatherForecast forecast : data.forecast) {
                        urls[i] = forecast.assetURL;
                        i++;
                    }
                    // The widget id, forecast data and image URLs are handed to
                    // WeatherWidgetUpdater, which loads the images for that widget.
                    new WeatherWidgetUpdater(getPackageName(), widgetId,
                            data, manager, this).loadImages(urls);
                }
            }
        }
    }

    /**
     * Matches the location id against each entry's itemId read as an integer. For example, id 7
     * with itemIds 3 and 7 returns the second entry, while id -1 or a non-numeric itemId ends the
     * search and the first entry is returned.
     */
    private static WeatherData findWeatherData(int locationId, ContentFeed feed) {
        for (INetworkSupplied supplied : feed.content) {
            WeatherData data = (WeatherData) supplied;
            try {
                int id = Integer.parseInt(data.itemId);
                if (id == locationId) {
                    return data;
                }
            } catch (NumberFormatException ex) {
                break;
            }
        }
        return (WeatherData) feed.content.get(0);
    }

    /**
     * Uploads all SurveyCompletions whose completedTimestamp is set and whose upload is not in progress.
     * If successful, then request that the associated records are removed.
     *
     * @param event
     */
    @Subscribe
    public void onStartSurveyCompletionsBulkUploadEvent(StartSurveyCompletionsBulkUploadEvent event) {

        // These are the conditions that must be met for the upload to start:
        //  1. Connectivity must be available; and
        //  2. The time since last attempt must exceed the throttle period (which is compounded based on
        //     number of failed attempts).
        // If the throttle period has NOT expired then schedule the attempt again at this time.
        NetworkAvailability availability = ((SymetiaApp) getApplication()).getNetworkAvailability();
        // Without either kind of connection nothing is sent; the flag makes the next connectivity
        // event post this event again.
        if (availability.getAvailability() != NetworkAvailability.AVAILABILITY_CONNECTED_ON_MOBILE && availability.getAvailability() !=
                NetworkAvailability.AVAILABILITY_CONNECTED_NOT_MOBILE) {
            uploadScheduled = true;
        } else {
            SymetiaApp app = (SymetiaApp) getApplication();

            // Without an app user the last attempt counts as now, so the throttle check below
            // always schedules a retry instead of uploading.
            long lastUploadTimestamp = (app.appUser != null) ? app
                    .appUser.bulkUploadLastAttemptTimestamp : System.currentTimeMillis();
            long uploadThrottleMs = app.getBulkUploadThrottleMs();
            // A backoff of 0 or less, or a missing app user, falls back to a multiplier of 10.
            float backoffMultiplier = (app.appUser != null && app.appUser.bulkUploadBackoff > 0) ? app.appUser
                    .bulkUploadBackoff : 10.0F;
            int attemptCount = (app.appUser != null) ? app.appUser.bulkUploadReattemptCount : 0;
            int attemptCountResetOnFailure = (app.appUser != null) ? app.appUser.bulkUploadMaxReattempts : 0;

            // Once the attempt count passes the maximum, the throttled retry is dropped, the count
            // is reset and the default schedule takes over.
            if (attemptCount > attemptCountResetOnFailure) {
                cancelSurveyUploadAlarm();
                scheduleDefaultAlarm();
            } else if (lastUploadTimestamp > System.currentTimeMillis() - uploadThrottleMs * Math.pow
                    (backoffMultiplier, attemptCount)) {
                // Only upload again if the throttle period has expired since the last attempt.
                scheduleSurveyUploadRetry();
            } else {

                // Reads every SurveyCompletions row straight from the app database; the loop below
                // filters out rows that are not ready.
                SQLiteDatabase db = ((SymetiaApp) getApplication()).database;
                DatabaseCompartment session = CupboardFactory.getInstance().withDatabase(db);
                QueryResultIterable<SurveyCompletions> result = session.query(SurveyCompletions.class)
                        .query();

                // With no rows left, the retry alarm is cancelled, which also resets the attempt
                // count, but only if a retry was pending.
                if (result.getCursor().getCount() <= 0) {
                    if (uploadScheduled) {
                        cancelSurveyUploadAlarm();
                    }
                } else {

                    // Update the app user to represent the start time for upload.
                    SymetiaApp updApp = (SymetiaApp) getApplication();
                    // The attempt time and count are saved before any request is sent, so each
                    // batch raises the count until a successful upload resets it.
                    updApp.appUser.bulkUploadLastAttemptTimestamp = System.currentTimeMillis();
                    updApp.appUser.bulkUploadReattemptCount++;
                    CupboardFactory.getInstance().withContext(updApp).put(AppUser.CONTENT_URI, updApp.appUser);

                    result.getCursor().moveToFirst();
                    for (SurveyCompletions sc : result) {
                        // check if this survey has been completed and is not already being uploaded
                        if (sc.completedTimestamp != null && !sc.isUploadInProgress) {
                            // Saving the in-progress mark first means later batches skip this row
                            // until one of its listeners deletes it or clears the mark.
                            sc.isUploadInProgress = true;
                            session.put(sc);
                            // Loads the answers into surveyQuestionAnswersMap, which the loop
                            // below walks by index.
                            sc.doPostReadProcessing(session);
                            JSONArray answersJsonArray = new JSONArray();

                            boolean couldNotParseAnswer = false;
                            String typeIfAnswerCannotBeParsed = null;
                            for (int answerIndex = 0; answerIndex < sc.surveyQuestionAnswersMap.size(); answerIndex++) {
                                if (couldNotParseAnswer) {
                                    // build a JSON to textually capture the questions/answers that
                                    // could not be parsed; it is not added to the upload.
                                    String surveyId = (sc.surveyItemId);
                                    JSONObject unparsedAnswerJson = buildUnparsedAnswerJson(typeIfAnswerCannotBeParsed);

                                    couldNotParseAnswer = false;
                                    typeIfAnswerCannotBeParsed = null;
                                }
                                SurveyQuestionAnswers qna = sc.surveyQuestionAnswersMap.valueAt(answerIndex);
                                // The question type is kept before the put calls, so a failed
                                // answer can be reported by type on the next pass.
                                typeIfAnswerCannotBeParsed = qna.questionType;
                                JSONObject answerJson = new JSONObject();
                                try {
                                    answerJson.put("questionItemId", qna.surveyQuestionItemId);
                                    answerJson.put("questionType", qna.questionType);
                                    answerJson.put("questionTitle", qna.surveyQuestionTitle);
                                    answerJson.put("questionText", qna.surveyQuestionText);
                                    answerJson.put("isDeterministic", qna.isQuestionDeterministic);
                                    answerJson.put("isAnswerGood", qna.isAnswerGood);
                                    answerJson.put("answer", qna.answerText);
                                    if (!TextUtils.isEmpty(qna.sensitiveAnswerText)) {
                                        // The key for the sensitive answer is derived by
                                        // reordering the device UUID; the decrypted text is put
                                        // into the upload JSON.
                                        String reorderedKey = StringCipher.reorderTokenString
                                                (((SymetiaApp)getApplication()).getDeviceUuid());
                                        String decryptString = StringCipher.decrypt(reorderedKey, qna
                                                .sensitiveAnswerText);
                                        answerJson.put("sensitiveAnswer", decryptString);
                                    }
                                    answersJsonArray.put(answerJson);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    couldNotParseAnswer = true;
                                }
                            }
                            JSONObject uploadTaskJson = new JSONObject();
                            try {
                                uploadTaskJson.put("completedTimestamp", sc.completedTimestamp);
                                uploadTaskJson.put("startedTimestamp", sc.startedTimestamp);
                                uploadTaskJson.put("isGoodOutcome", sc.isGoodOutcome);
                                uploadTaskJson.put("surveyItemId", sc.surveyItemId);
                                uploadTaskJson.put("surveyTitle", sc.surveyItemTitle);
                                uploadTaskJson.put("answers", answersJsonArray);

                                // Each survey is sent as its own POST. The listeners carry the
                                // survey and row ids so they can delete or reset exactly that row.
                                ZipJsonRequest surveyUploadRequest = new ZipJsonRequest(
                                        ZipJsonRequest.Method.POST, "https://tapp.carrier.example/foundation/surveyresponse/", uploadTaskJson,
                                        new SurveyUploadListener(sc.surveyItemId, sc._id), new
                                        SurveyUploadErrorListener(sc.surveyItemId, sc._id));
                                // Uses the retry policy from the application object rather than
                                // the fixed policy used for the prepaid requests.
                                surveyUploadRequest.setRetryPolicy(((SymetiaApp) getApplication()).getRetryPolicy());
                                ContentManager.getRequestQueue().add(surveyUploadRequest);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }

            }
        }
    }

    /**
     * Wraps the question type in a single-key JSON object; a JSONException while putting it is
     * printed and an empty object is returned.
     */
    private static JSONObject buildUnparsedAnswerJson(String typeIfAnswerCannotBeParsed) {
        JSONObject unparsedAnswerJson = new JSONObject();
        try {
            unparsedAnswerJson.put("couldNotParseAnswer", typeIfAnswerCannotBeParsed);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return unparsedAnswerJson;
    }

    /**
     * Clears the usage flag, parses the response text, and stamps the usage with a new validity.
     * The combined event is posted only when neither request is pending and both values exist. For
     * example, if usage arrives while the plan is still pending, nothing is posted until the plan
     * listener sees both.
     */
    final class UsageResponseListener<T> implements Response.Listener<T> {
        @Override
        public final void onResponse(T response) {
            usageRequestInFlight = false;
            // Only fields marked with the Expose annotation are read from the response; all other
            // JSON fields are ignored.
            Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
            usage = gson.fromJson(response.toString(), PrePaidUsage.class);

            // Validity is worked out when the response arrives, so freshness counts from the
            // receive time.
            usageValidity = getPewsValidity(getApplicationContext());

            if (!planRequestInFlight && !usageRequestInFlight && (usage != null && planInfo
                    != null)) {

                PrepaidResponseEvent cmEvent = new PrepaidResponseEvent(usage, planInfo);
                eventBus.post(cmEvent);
            }
        }
    }

    /**
     * Clears the usage flag and posts an error event with the Volley message; a null error posts
     * nothing. When both requests fail, two error events are posted.
     */
    final class UsageErrorListener implements Response.ErrorListener {
        @Override
        public final void onErrorResponse(VolleyError error) {

            usageRequestInFlight = false;

            if (error != null) {
                PrepaidResponseEvent cmEvent = new PrepaidResponseEvent(error.getMessage());
                eventBus.post(cmEvent);
            }

        }
    }

    /**
     * Same steps as UsageResponseListener with the roles swapped. Whichever listener finishes
     * second posts the combined event, as long as both parsed values exist.
     */
    final class PlanResponseListener<T> implements Response.Listener<T> {
        @Override
        public final void onResponse(T response) {
            planRequestInFlight = false;
            Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
            planInfo = gson.fromJson(response.toString(), PrePaidPlanInfo.class);

            // Plan validity is worked out on its own, so the plan and the usage can go stale at
            // different times.
            planValidity = getPewsValidity(getApplicationContext());
            if (!planRequestInFlight && !usageRequestInFlight && (usage != null
                    && planInfo != null)) {
                PrepaidResponseEvent cmEvent = new PrepaidResponseEvent(usage, planInfo);
                eventBus.post(cmEvent);
            }
        }
    }

    /**
     * Clears the plan flag and posts an error event carrying the Volley message, so subscribers
     * can tell the request failed.
     */
    final class PlanErrorListener implements Response.ErrorListener {
        @Override
        public final void onErrorResponse(VolleyError error) {

            planRequestInFlight = false;

            if (error != null) {
                PrepaidResponseEvent cmEvent = new PrepaidResponseEvent(error.getMessage());
                eventBus.post(cmEvent);
            }

        }
    }

    /**
     * Handles the server reply for one survey upload and uses the row id it was built with to
     * delete that survey locally.
     */
    final class SurveyUploadListener<T> implements Response.Listener<T> {

        private long surveyCompletionId;
        private String surveyItemId;

        SurveyUploadListener(String surveyItemId, long surveyCompletionId) {
            this.surveyItemId = surveyItemId;
            this.surveyCompletionId = surveyCompletionId;
        }

        @Override
        public final void onResponse(T response) {
            JSONObject responseJson = (JSONObject) response;
            try {
                // getBoolean throws JSONException when success is missing or not a boolean, which
                // sends control to the catch below.
                boolean success = responseJson.getBoolean("success");
                if (!success) {
                    Log.w(TAG, "...server indicated unsuccessful upload!");

                    // Clear the in-progress mark and schedule another upload attempt, as on an error
                    new SurveyUploadErrorListener(surveyItemId, surveyCompletionId).onErrorResponse(null);

                    return;
                }

                Uri localUri = SurveyCompletions.CONTENT_URI;
                // Builds the URI of this one row by appending its _id to the collection URI.
                Uri deleteUri = localUri.buildUpon().appendPath(Long
                        .toString(surveyCompletionId)).build();
                // Removes only this uploaded survey, so rows from the same batch that are still in
                // flight are untouched.
                int rowsDeleted = CupboardFactory.getInstance().withContext(FoundationService.this).delete(deleteUri, null, null);

                // Reset the attempt throttle so it is back to default.
                SymetiaApp app = (SymetiaApp) getApplication();
                app.resetBulkUploadReattemptCount();

            } catch (JSONException e) {
                Response.error(new ParseError(e));
            }
        }
    }

    /**
     * Re-reads the row by id, clears its in-progress mark and saves it, so the next bulk upload
     * sends it again, then schedules a throttled retry.
     */
    final class SurveyUploadErrorListener implements Response.ErrorListener {

        private long surveyCompletionId;
        private String surveyItemId;

        SurveyUploadErrorListener(String surveyItemId, long surveyCompletionId) {
            this.surveyItemId = surveyItemId;
            this.surveyCompletionId = surveyCompletionId;
        }

        @Override
        public final void onErrorResponse(VolleyError error) {
            Uri localUri = SurveyCompletions.CONTENT_URI;
            Uri surveyCompletionUri = localUri.buildUpon().appendPath(Long
                    .toString(surveyCompletionId)).build();
            // The row is read again instead of reusing the object from the upload loop, so the
            // saved copy reflects the database.
            SurveyCompletions sc = CupboardFactory.getInstance().withContext(FoundationService.this).query
                    (surveyCompletionUri, SurveyCompletions.class).query().get(true);
            sc.isUploadInProgress = false;
            CupboardFactory.getInstance().withContext(FoundationService.this).put(SurveyCompletions.CONTENT_URI, sc);

            // Schedule another upload attempt as not successful
            scheduleSurveyUploadRetry();
        }
    }

    /**
     * Returns the ids of all MyAccount widgets, of both sizes.
     */
    public static int[] getMyAccountWidgetIds(Context context) {
        // Combines the ids of both MyAccount widget sizes into one new array, which is empty when
        // no widget is placed.
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        int[] ids = manager.getAppWidgetIds(new ComponentName(context, MyAccount.class));
        return org.apache.commons.lang3.ArrayUtils.addAll(ids, manager.getAppWidgetIds(new ComponentName(context, MyAccountSmall.class)));
    }

    /**
     * Binder handed to clients that bind the service.
     */
    public final class LocalBinder extends Binder {
        /**
         * Gives clients in the same process a direct reference to the running service.
         */
        public FoundationService getService() {
            return FoundationService.this;
        }
    }

}

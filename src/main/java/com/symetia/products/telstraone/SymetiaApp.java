/*
 * Bootstraps the process: configures fonts, starts and binds the foundation service, registers on
 * the shared event bus and obtains the database, then chains two background tasks.
 * NetworkCheckTask classifies connectivity and posts the result, and its completion starts
 * SetupTask. SetupTask loads or creates the AppUser record, stores it, posts the start-up config
 * requests and refreshes widgets. Only after SetupTask finishes does mInitialised let the done
 * event be produced. The object also holds shared state: the current network availability, the
 * AppUser that update events replace, and the foundation service state pushed to registered
 * listeners.
 */
package com.symetia.products.telstraone;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.IBinder;
import android.util.Log;

import au.com.boost.products.boostgo.R;

import com.adobe.mobile.Config;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RetryPolicy;
import com.squareup.otto.Bus;
import com.squareup.otto.Produce;
import com.squareup.otto.Subscribe;
import com.symetia.products.telstraone.db.DbAdapter;
import com.symetia.products.telstraone.db.data.AppUser;
import com.symetia.products.telstraone.db.data.NetworkAvailability;
import com.symetia.products.telstraone.events.AppUserUpdatedEvent;
import com.symetia.products.telstraone.events.ConfigNetworkStatusEvent;
import com.symetia.products.telstraone.events.DbAndInitialisationDoneEvent;
import com.symetia.products.telstraone.events.GeneralNetworkAvailabilityEvent;
import com.symetia.products.telstraone.events.RequestDbAndAppInitialisationEvent;
import com.symetia.products.telstraone.events.RequestNetworkCheckForUpdateEvent;
import com.symetia.products.telstraone.events.RequestNetworkNotifyUpdateEvent;
import com.symetia.products.telstraone.events.SurveysNetworkStatusEvent;
import com.symetia.products.telstraone.jobScheduler.WidgetJobHelper;
import com.symetia.products.telstraone.provider.OperatorProvider;
import com.symetia.products.telstraone.service.FoundationService;
import com.symetia.products.telstraone.service.ServiceStateListener;
import com.symetia.products.telstraone.util.BusProvider;
import com.symetia.products.telstraone.util.ContentManager;
import com.symetia.products.telstraone.util.InitialConfigLoader;
import com.symetia.products.telstraone.util.NetworkAvailabilityChecker;
import com.symetia.products.telstraone.util.NetworkAvailabilityReceiver;
import com.symetia.products.telstraone.util.ObjectStore;
import com.symetia.products.telstraone.util.OmnitureTracker;
import com.symetia.products.telstraone.util.ServiceUrls;
import com.symetia.products.telstraone.util.SettingsApplier;
import com.symetia.products.telstraone.util.traffic.DataUsageMonitor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;

import static nl.qbusict.cupboard.CupboardFactory.cupboard;

public class SymetiaApp extends Application {

    /**
     * Availability codes that NetworkCheckTask stores in NetworkAvailability. This one is set when
     * connected with the second result flag false and the third true. FAST is set for the second
     * flag, SLOW when connected with neither, and NOT_AVAILABLE when not connected. Zero is the
     * placeholder before any check completes.
     */
    public static final int HTTP_NETWORKAVAILABILITY_SUPER_FAST = 3000;

    public static final int HTTP_NETWORKAVAILABILITY_FAST = 2000;
    public static final int HTTP_NETWORKAVAILABILITY_SLOW = 1000;
    public static final int HTTP_NETWORKAVAILABILITY_NOT_AVAILABLE = 10;

    private NetworkCheckTask mNetworkCheckTask;
    private SetupTask setupTask;
    /**
     * Set in SetupTask.onPreExecute; once true, the initialisation request handler skips starting
     * another setup.
     */
    private boolean mSetupStarted = false;
    private boolean mNetworkCheckRunning = false;
    /**
     * Package-visible; it becomes true only after SetupTask returns a non-null AppUser, and it
     * gates produceDbAndInitialisationDoneEvent.
     */
    boolean mInitialised = false;
    private Bus bus;
    public SQLiteDatabase database;
    private boolean mNetworkCheckDone = false;
    /**
     * Replaced by a new instance each time NetworkCheckTask completes, while the bus handler
     * changes the current instance in place.
     */
    private NetworkAvailability networkAvailability;
    /**
     * Null until the AppUserUpdatedEvent from SetupTask arrives; the getters below check for null
     * and fall back when it is absent.
     */
    public AppUser appUser;
    private Context appContext;

    private ServiceState serviceState = ServiceState.STOPPED;
    private ServiceBindState bindState = ServiceBindState.UNBOUND;
    /**
     * Synchronized wrapper so adds and removes serialise with notifyListeners, which must hold the
     * list's own lock while iterating, as the wrapper requires.
     */
    private List<ServiceStateListener> listeners = Collections.synchronizedList(new ArrayList<ServiceStateListener>());

    @Override
    public void onCreate() {
        super.onCreate();
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/Montserrat-Regular.otf")
                .setFontAttrId(R.attr.fontPath)
                .build()
        );

        ContentManager contentManager = new ContentManager(this);

        // Placeholder code 0, so produceNetworkAvailability has an object to return before the
        // first check finishes.
        networkAvailability = new NetworkAvailability();
        networkAvailability.setAvailability(0);

        appContext = getApplicationContext();
        // Both callbacks are empty and the connection object is not kept, so the binder is not
        // used here; the bind only holds the service with BIND_IMPORTANT.
        ServiceConnection conn = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName className, IBinder service) {
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
            }
        };

        //start and bind to the foundation service on application startup
        startService(new Intent(this, FoundationService.class));
        bindService(new Intent(this, FoundationService.class), conn, Context.BIND_IMPORTANT);
        // The widget job is scheduled only on Oreo or later, and only when WidgetJobHelper reports
        // stored service data.
        if (WidgetJobHelper.isOreoOrLater() && WidgetJobHelper.hasServiceData(appContext)) {
            WidgetJobHelper.scheduleWidgetJob(appContext);
        }

        Config.setContext(appContext);

        bus = BusProvider.getBus();
        // Registering before the network check starts means this object's subscribers and
        // producers are live when that task posts its result.
        bus.register(this);

        database = OperatorProvider.getDatabase();

        // Falls back to opening the database directly when the provider has not supplied one;
        // either way, this handle is what SetupTask reads and writes.
        if (database == null) {
            Log.w("SymetiaApp", "We have not been able to get the Database from the Provider. Attempting to open within this scope. ");
            DbAdapter dbAdapter = new DbAdapter(getApplicationContext());
            database = dbAdapter.open();
        }

        mNetworkCheckTask = new NetworkCheckTask();
        // Starts the start-up chain; the task's onPostExecute launches SetupTask.
        mNetworkCheckTask.execute();

        //clear the shared object store
        ObjectStore.clear();

        InitialConfigLoader.initDefaults(appContext);
    }

    //TODO: this is never called ???
    @Override
    public void onTerminate() {
        database.close();
        super.onTerminate();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    public final void setServiceState(ServiceState state) {
        serviceState = state;
        notifyListeners();
    }

    public final void setBindState(ServiceBindState state) {
        bindState = state;
        notifyListeners();
    }

    /**
     * Pushes the current states to the new listener at once, so it does not wait for the next
     * change.
     */
    public final void addListener(ServiceStateListener listener) {
        listeners.add(listener);
        listener.onLifecycleChanged(serviceState, bindState);
    }

    public final void removeListener(ServiceStateListener listener) {
        listeners.remove(listener);
    }

    /**
     * Every registered listener receives both current states whenever either one changes.
     */
    private void notifyListeners() {
        synchronized (listeners) {
            for (ServiceStateListener listener : listeners) {
                listener.onLifecycleChanged(serviceState, bindState);
            }
        }
    }

    public final NetworkAvailability getNetworkAvailability() {
        return networkAvailability;
    }

    /**
     * Returns 0 when no AppUser is loaded or its stored id is not positive; for example, a stored
     * -1 gives 0.
     */
    public final long getFeedbackSurveyId() {
        long feedbackSurveyId = 0;
        if (appUser != null) {
            if (appUser.feedbackSurveyId > 0) {
                feedbackSurveyId = appUser.feedbackSurveyId;
            }
        }
        return feedbackSurveyId;
    }

    /**
     * TODO: this method returns the default retry if any of the DefaultRetryPolicy defining
     * TODO: values are not set (timeout, retries, backoff)
     *
     * @return RetryPolicy object that wraps the timeout, retries and backoff values
     */
    public final RetryPolicy getRetryPolicy() {

        DefaultRetryPolicy retryPolicy;
        // All three stored values must be positive to be used. For example, timeout 8000, retries
        // 0 and backoff 2 fall back to a 5000 ms timeout, one retry and multiplier 1, in Volley's
        // order of timeout in ms, max retries and backoff multiplier.
        if (appUser != null &&
                appUser.volleyTimeout > 0 &&
                appUser.volleyRetries > 0 &&
                appUser.volleyBackoff > 0) {
            retryPolicy = new DefaultRetryPolicy(appUser.volleyTimeout, appUser.volleyRetries, appUser.volleyBackoff);
        } else {
            //fall-back values
            retryPolicy = new DefaultRetryPolicy(
                    5000,
                    1,
                    1);
        }
        return retryPolicy;
    }

    public final String getDeviceUuid() {
        // Null until an AppUser has been loaded.
        return appUser != null ? appUser.deviceUuid : null;
    }

    public final long getBulkUploadAttemptPeriod() {
        // The stored period is used only when positive; otherwise 432000000, five times the
        // throttle default below.
        long ms = 432000000L;
        if (appUser != null && appUser.bulkUploadAttemptPeriod > 0) {
            ms = appUser.bulkUploadAttemptPeriod;
        }
        return ms;
    }

    /**
     * This value is presented in MILLISECONDS
     *
     * @return the bulk upload throttle period in milliseconds.
     */
    public final long getBulkUploadThrottleMs() {
        // 86400000 ms is one day, used unless the stored value is positive.
        long ms = 86400000L;
        if (appUser != null && appUser.bulkUploadThrottleMs > 0) {
            ms = appUser.bulkUploadThrottleMs;
        }
        return ms;
    }

    public final void resetBulkUploadReattemptCount() {
        // Without a loaded user nothing happens. Unlike SetupTask, which writes through the
        // database handle, this persists through the AppUser content URI.
        if (appUser != null) {
            appUser.bulkUploadReattemptCount = 0;
            cupboard().withContext(this).put(AppUser.CONTENT_URI, appUser);
        }
    }

    // -- Handle database and initialisation done events

    @Subscribe
    public void onRequestDbAndAppInitialisationSetupEvent(RequestDbAndAppInitialisationEvent event) {
        // Skips when a SetupTask has already begun; NetworkCheckTask starts its own SetupTask
        // without this check.
        if (mSetupStarted == false) {
            setupTask = new SetupTask();
            setupTask.execute();
        }
    }

    // handle config network status events

    @Subscribe
    public void onConfigNetworkStatusEvent(ConfigNetworkStatusEvent event) {

    }

    // handle general network availability events

    @Subscribe
    public void onGeneralNetworkAvailabilityEvent(GeneralNetworkAvailabilityEvent event) {

        // Copies the code into the current object rather than replacing it, so objects already
        // handed out by getNetworkAvailability see the new value.
        networkAvailability.setAvailability(event.getAvailability().getAvailability());

    }

    // handle surveys network status events

    @Subscribe
    public void onSurveysNetworkStatusEvent(SurveysNetworkStatusEvent event) {

        // The saved URI's last path segment is parsed as the survey id, so a non-numeric segment
        // throws NumberFormatException. The updated user is written back through the content URI.
        if (event.savedValueUri != null) {
            appUser.feedbackSurveyId = Long.parseLong(event.savedValueUri.getLastPathSegment());
            //update appuser (surveyid)
            cupboard().withContext(this).put(AppUser.CONTENT_URI, appUser);
        }

    }

    @Subscribe
    public void onAppUserUpdatedEvent(AppUserUpdatedEvent event) {
        // SetupTask posts this after storing the user, which is how this field is first filled.
        appUser = event.appUser;
    }

    // handle database and initialisation done events

    @Produce
    public DbAndInitialisationDoneEvent produceDbAndInitialisationDoneEvent() {
        // The bus calls this when a subscriber registers. While initialisation is unfinished it
        // returns null and nothing is delivered; the later post from SetupTask reaches those
        // subscribers instead.
        DbAndInitialisationDoneEvent event = null;
        if (mInitialised == true) {
            event = new DbAndInitialisationDoneEvent();
        }
        return event;
    }

    // handle general network availability events

    @Produce
    public GeneralNetworkAvailabilityEvent produceNetworkAvailability() {
        GeneralNetworkAvailabilityEvent event = null;
        // networkAvailability is assigned in onCreate before the bus registration, so this yields
        // an event from then on, with code 0 at first.
        if (networkAvailability != null) {
            event = new GeneralNetworkAvailabilityEvent();
            event.setAvailability(networkAvailability);
        }
        return event;
    }

    /**
     * Probes connectivity off the main thread. In the returned array, index 0 means connected;
     * indexes 1 and 2 then choose among the connected codes, with 1 checked first.
     */
    private final class NetworkCheckTask extends AsyncTask<Void, Void, boolean[]> {
        @Override
        public final void onPreExecute() {
            mNetworkCheckRunning = true;
        }

        @Override
        protected final boolean[] doInBackground(Void... params) {
            return NetworkAvailabilityChecker.isNetworkAvailable(SymetiaApp.this);
        }

        @Override
        protected final void onPostExecute(boolean[] isAvailable) {

            mNetworkCheckRunning = false;
            // A fresh object replaces the shared one and starts at 0 before classification.
            networkAvailability = new NetworkAvailability();
            networkAvailability.setAvailability(0);

            //connected
            if (isAvailable[0] == true) {
                // For example, {true,false,true} gives SUPER_FAST, {true,true,true} gives FAST
                // because index 1 is checked first, and {false,…} gives NOT_AVAILABLE whatever the
                // other flags are.
                if (isAvailable[1] == true) {
                    //mobile
                    networkAvailability.setAvailability(HTTP_NETWORKAVAILABILITY_FAST);
                } else if (isAvailable[2] == true) {
                    //in roaming state
                    networkAvailability.setAvailability(HTTP_NETWORKAVAILABILITY_SUPER_FAST);
                } else {
                    //not mobile, not in roaming state
                    networkAvailability.setAvailability(HTTP_NETWORKAVAILABILITY_SLOW);
                }
            } else {
                networkAvailability.setAvailability(HTTP_NETWORKAVAILABILITY_NOT_AVAILABLE);
            }

            //notify bus of general network status
            final GeneralNetworkAvailabilityEvent message = new GeneralNetworkAvailabilityEvent();
            message.setAvailability(networkAvailability);
            // This post also reaches this object's own subscriber, which writes the same code back
            // into the new object.
            bus.post(message);

            //db setup
            mNetworkCheckDone = true;
            // Setup starts here once the network status is known, whatever mSetupStarted says.
            setupTask = new SetupTask();
            setupTask.execute();

        }
    }

    /**
     * Raw AsyncTask: doInBackground returns the AppUser as Object, and onPostExecute casts it
     * back.
     */
    private final class SetupTask extends AsyncTask {

        @Override
        public final void onPreExecute() {
            mSetupStarted = true;
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            return initialiseAppUser();
        }

        @Override
        protected final void onPostExecute(Object object) {

            AppUser appUser = (AppUser) object;
            // A null result comes only from the package-info lookup failing, and it is turned into
            // an uncaught AssertionError on the main thread.
            if (appUser == null) {
                //something went wrong with the initialisation
                throw new AssertionError();
            } else {
                // Set before posting, so a subscriber that registers afterwards receives the event
                // from the producer.
                mInitialised = true;
                // database and initialisation done event
                DbAndInitialisationDoneEvent event = new DbAndInitialisationDoneEvent();
                bus.post(event);
            }

            // The onboarding request is posted only when the activity-level flag is on; the main
            // config request below is posted in every case.
            if (BaseFragmentActivity.onboardingEnabled) {

                //onboarding config - publishing this will make a network request without the need for a config entry in the db for it.
                RequestNetworkCheckForUpdateEvent message = new RequestNetworkCheckForUpdateEvent("config_onboarding", ServiceUrls.getEmptyUrl());
                bus.post(message);
            }

            //config - trigger request for default config
            RequestNetworkNotifyUpdateEvent message = new RequestNetworkNotifyUpdateEvent("config", ServiceUrls.getConfigUrl(), true, true);
            bus.post(message);
        }

        /**
         * Loads or creates the app user, stores it and triggers the start-up requests.
         *
         * @return the app user, or null if the package info could not be read
         */
        private AppUser initialiseAppUser() {
            // make sure this has been run to establish defaults
            SettingsApplier.apply();

            // Reads the first stored AppUser, or null when none exists yet; only that first row is
            // used.
            AppUser appUser = cupboard().withDatabase(database).query(AppUser.class).query().get(true);
            // On a first run, one timestamp fills both the first-run and last-run times.
            final Long now = System.currentTimeMillis();

            PackageManager packageMgr = appContext.getPackageManager();
            PackageInfo packageInfo;
            String appVersionName;
            int appVersionCode;
            try {
                packageInfo = packageMgr.getPackageInfo(appContext.getPackageName(), 0);
                appVersionName = packageInfo.versionName;
                appVersionCode = packageInfo.versionCode;
            } catch (PackageManager.NameNotFoundException e) {
                // Returning null here skips the store and every post below.
                return null;
            }

            // Runs only for a new user; an existing user keeps its UUID, first-run time and
            // monitor period.
            if (appUser == null) {
                appUser = new AppUser();
                appUser.deviceUuid = UUID.randomUUID().toString();
                appUser.firstRunDatetime = now.longValue();

                appUser.dataUsageMonitorPeriod = 900000L;

                appUser.lastRunAppVersionCode = appVersionCode;
            }

            appUser.lastRunDatetime = now.longValue();
            appUser.lastRunAppVersion = appVersionName;
            appUser.lastRunAppVersionCode = appVersionCode;

            // Inserts a new row, or updates the existing one by its id.
            cupboard().withDatabase(database).put(appUser);

            //My Account config - trigger request for My Account config
            String configName = "myaccount";
            // The myaccount and getmore config requests carry no URL, unlike the main config
            // request posted later in onPostExecute.
            RequestNetworkNotifyUpdateEvent message = new RequestNetworkNotifyUpdateEvent(configName, null, true, false);
            bus.post(message);

            String configName2 = "getmore";
            RequestNetworkNotifyUpdateEvent message2 = new RequestNetworkNotifyUpdateEvent(configName2, null, true, false);
            bus.post(message2);


            //post back
            if (appUser != null) {
                AppUserUpdatedEvent event = new AppUserUpdatedEvent();
                event.appUser = appUser;
                // Posted from the background thread; the handler above stores this user in the
                // field.
                bus.post(event);
            }

            //This schedules the alarm to retrieve the data usage information
            //at the predefined intervals.
            DataUsageMonitor.scheduleUsageAlarm(appContext, true);

            OmnitureTracker.init(SymetiaApp.this.getApplicationContext());

            //Setup the network availability states on app open
            GeneralNetworkAvailabilityEvent networkEvent = NetworkAvailabilityReceiver.buildAvailabilityEvent(appContext);
            // The handler copies this event's code into the current availability object, so it can
            // replace the code NetworkCheckTask set.
            bus.post(networkEvent);

            // ask the news and sport widgets to refresh
            Class[] wigetClasses = {
                    NewsThumbLarge.class,
                    SportThumbLarge.class
            };
            // For each widget class, broadcasts ACTION_APPWIDGET_UPDATE carrying the ids currently
            // placed for that class.
            for (Class w : wigetClasses) {
                Intent intent = new Intent(SymetiaApp.this.getApplicationContext(), w);
                intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                int[] ids = AppWidgetManager.getInstance(SymetiaApp.this.getApplicationContext()).
                        getAppWidgetIds(new ComponentName(SymetiaApp.this.getApplicationContext(), w));
                intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
                SymetiaApp.this.getApplicationContext().sendBroadcast(intent);
            }

            //TODO: error handling
            return appUser;
        }
    }

    /**
     * Reported to listeners together with ServiceBindState; changed only through setServiceState.
     */
    public enum ServiceState {
        STARTED,
        STOPPED
    }

    public enum ServiceBindState {
        BOUND,
        UNBOUND
    }
}

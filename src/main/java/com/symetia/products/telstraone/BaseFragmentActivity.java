/*
 * Hosts the app's main screen: a drawer of sections built from the stored config, a top account
 * status panel with usage glances, and a content area that shows the selected section's fragment.
 * Work is driven by bus events that eventSubscriber forwards to this activity's handlers. The
 * first panel is chosen only after three things have happened, in any order:
 * DbAndInitialisationDoneEvent (dbAndInitDone), the service reporting BOUND (serviceBound) and
 * onPostResume (isPostResumed). Whichever of these comes last calls selectInitialPanel. A launch
 * intent is not opened directly. readLaunchIntent turns it into pending fields, and openNavPanel
 * acts on them and then clears them.
 */
package com.symetia.products.telstraone;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkRequest;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import au.com.boost.products.boostgo.R;

import com.adobe.mobile.Config;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.security.ProviderInstaller;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;
import com.symetia.products.telstraone.adapters.NavDrawerAdapter;
import com.symetia.products.telstraone.db.data.ApplicationSections;
import com.symetia.products.telstraone.db.data.BaseBrickViewData;
import com.symetia.products.telstraone.db.data.ConfigData;
import com.symetia.products.telstraone.db.data.ContentCategory;
import com.symetia.products.telstraone.db.data.ContentFeed;
import com.symetia.products.telstraone.db.data.INetworkSupplied;
import com.symetia.products.telstraone.db.data.NetworkAvailability;
import com.symetia.products.telstraone.db.data.NetworkResponseStatus;
import com.symetia.products.telstraone.db.data.OmnitureScreen;
import com.symetia.products.telstraone.db.data.PrePaidPlanInfo;
import com.symetia.products.telstraone.db.data.PrePaidUsage;
import com.symetia.products.telstraone.events.BrickViewItemClickEvent;
import com.symetia.products.telstraone.events.DbAndInitialisationDoneEvent;
import com.symetia.products.telstraone.events.GeneralNetworkAvailabilityEvent;
import com.symetia.products.telstraone.events.GetPrepaidEvent;
import com.symetia.products.telstraone.events.NetworkStatusEventBase;
import com.symetia.products.telstraone.events.PrepaidResponseEvent;
import com.symetia.products.telstraone.events.RequestNetworkCheckForUpdateEvent;
import com.symetia.products.telstraone.events.RequestNetworkNotifyUpdateEvent;
import com.symetia.products.telstraone.jobScheduler.WidgetJobHelper;
import com.symetia.products.telstraone.panels.ContentBricksFragment;
import com.symetia.products.telstraone.panels.UsagePanel;
import com.symetia.products.telstraone.panels.WeatherBricksFragment;
import com.symetia.products.telstraone.panels.WebViewFragment;
import com.symetia.products.telstraone.service.FoundationService;
import com.symetia.products.telstraone.service.FoundationServiceConnection;
import com.symetia.products.telstraone.service.ServiceStateListener;
import com.symetia.products.telstraone.service.ServiceStateValidator;
import com.symetia.products.telstraone.util.BusProvider;
import com.symetia.products.telstraone.util.NetworkAvailabilityReceiver;
import com.symetia.products.telstraone.util.ObjectStore;
import com.symetia.products.telstraone.util.OmnitureTracker;
import com.symetia.products.telstraone.util.ThemeManager;
import com.symetia.products.telstraone.util.UiHelper;
import com.symetia.products.telstraone.util.UrlSigner;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Implements ProviderInstallListener to get the result of the asynchronous security provider
 * install, and ServiceStateListener to receive bind-state changes from the application object
 * while the activity is started.
 */
public class BaseFragmentActivity extends AppCompatActivity
        implements ProviderInstaller.ProviderInstallListener, ServiceStateListener {
    /**
     * Guards the Log.d calls in this class; with false, none of that debug logging runs.
     */
    public static final Boolean DEBUG_ENABLED = false;
    // Onboarding exists in this build: Client routes to it and the app requests its config.
    public static final Boolean onboardingEnabled = true;
    /**
     * Static, so the Timer tasks and the static requestAccountUpdateCheck can reach it. onCreate
     * sets it from BusProvider, and each instance registers its own eventSubscriber on it.
     */
    protected static Bus eventBus;
    static final String TAG = BaseFragmentActivity.class.getSimpleName();
    /**
     * Compared in onActivityResult; a result with this code, while
     * WidgetJobHelper.isJellyBeanToKitKat() holds, marks the provider install to be rerun in
     * onPostResume.
     */
    private static final int REQUEST_GOOGLE_PLAY_SERVICES = 1;

    protected DrawerLayout drawerLayout;
    private NavigationView navigationView;
    private Toolbar toolbar;

    private ImageView logoView;
    private ExpandableListView drawerListView;
    private ViewGroup topPanel;
    private UsagePanel usagePanel;
    private ViewGroup accountStatusPanel;
    private TextView accountStatusTitleView;
    private TextView accountStatusDescriptionView;
    private Button accountStatusActionButton;
    private ViewGroup fullDetailsContainer;
    private ViewGroup bundlesContainer;
    /**
     * Set by onActivityResult and read once by onPostResume, which reruns the install and then
     * clears it.
     */
    private boolean providerInstallPending;
    /**
     * Set whenever the Play services error dialog is shown; onProviderInstalled clears it.
     */
    private boolean playServicesErrorShown;
    /**
     * Kept past onCreate because the drawer, and with it the restore of position and title, may
     * only be set up later, when DbAndInitialisationDoneEvent arrives.
     */
    private Bundle savedInstanceState;

    /**
     * setNavSelection, openNavPanel and the config handler call through this, so they rely on
     * setupNavigationDrawer having run first.
     */
    private NavDrawerAdapter navDrawerAdapter;
    protected FoundationServiceConnection foundationServiceConnection;

    // Fragment related stuff
    @SuppressWarnings("CanBeFinal")
    protected Handler mHandler = new Handler();
    /**
     * One of the three conditions, with dbAndInitDone and isPostResumed, that must all hold before
     * selectInitialPanel runs.
     */
    private boolean serviceBound = false;
    /**
     * Only onDbAndInitialisationDoneEvent sets this. It gates drawer setup, onPrepareOptionsMenu's
     * result and the choice of the first panel.
     */
    private boolean dbAndInitDone = false;
    /**
     * True from the end of onCreate. The bus handlers check it so that an event reaching an
     * instance whose views are not yet bound changes nothing.
     */
    private boolean mIsCreated = false;
    @SuppressWarnings("FieldCanBeLocal")
    private boolean isResumed = false;
    /**
     * True from onPostResume until onSaveInstanceState. selectInitialPanel, when called from the
     * bind and config handlers, and the posted pending open, run only while it holds, so fragment
     * commits are not started after state has been saved.
     */
    private boolean isPostResumed = false;
    /**
     * Lets onDbAndInitialisationDoneEvent know that the framework has already asked for the menu
     * and was refused, so it must invalidate the menu to show it.
     */
    private boolean optionsMenuPrepared = false;
    /**
     * False until selectInitialPanel has taken its no-pending path once. After that, calls without
     * a pending position change nothing, until the config handler clears it so the first panel can
     * be chosen again.
     */
    private boolean isComingBack = false;
    /**
     * While true, openNavPanel's section branch only sets the top panel's visibility and returns.
     * Callers clear it just before an openNavPanel they intend, and openNavPanel sets it back at
     * its end.
     */
    private boolean suppressNavSelection = true;
    /**
     * Plan info from the last PrepaidResponseEvent that carried one. An event without plan info
     * leaves it as it was.
     */
    private PrePaidPlanInfo prePaidPlanInfo = null;
    /**
     * Usage from the last PrepaidResponseEvent that carried one. The bundle rows are built from
     * it.
     */
    private PrePaidUsage prePaidUsage = null;
    /**
     * Index into sectionItems of the section shown, or -1 before any has been opened. It is saved
     * in onSaveInstanceState, restored in setupNavigationDrawer, and decides which
     * isXxxSectionSelected check holds.
     */
    private int currentNavDrawerPosition = -1;
    private String currentNavDrawerTitle = "";
    private Boolean launchedFromIntent = false;
    /**
     * Section index asked for by a launch intent, or -1. selectInitialPanel opens it before the
     * saved position, and openNavPanel resets it.
     */
    private int pendingNavDrawerPosition = -1;
    /**
     * -1, or a panel type that openNavPanel shows in place of a section; readLaunchIntent sets 401
     * for weather details.
     */
    private int pendingPanelType = -1;
    /**
     * The launch intent's weatherdetail_bundle extra, given as arguments to the weather fragment.
     * It is null if the extra was absent, and openNavPanel clears it.
     */
    private Bundle pendingPanelArguments = null;
    /**
     * Registered on the bus in place of the activity itself. Each of its methods hands its event
     * to the activity method of the same name.
     */
    protected Object eventSubscriber;

    // Timer for auto network retry
    @SuppressWarnings("FieldCanBeLocal")
    protected Timer networkRetryTimer;

    /**
     * Created in each onResume and unregistered and set to null in onPause, only when
     * WidgetJobHelper.isNougatOrLater() holds.
     */
    protected ConnectivityManager.NetworkCallback networkCallback;

    // Nav Drawer Stuff
    private int groupPosition = -1;    // Group Position

    /**
     * Set together with groupPosition in setNavSelection and read by the adapter through
     * DrawerPositionProvider. -1 means the whole section is selected, not one of its categories.
     */
    private int childPosition = -1;    // Child Position

    /**
     * Drawer groups, one per distinct contentType in the config. loadNavConfig clears and refills
     * this same list object and does not replace it.
     */
    protected ArrayList<SectionItem> sectionItems = new ArrayList<>();
    /**
     * articleItems.get(i) holds the categories of sectionItems.get(i). loadNavConfig adds to both
     * lists in the same step, so their indices stay matched.
     */
    protected ArrayList<ArrayList<ArticleItem>> articleItems = new ArrayList<>();

    protected boolean networkStatusPending = true;    // true until the first network status event arrives

    /**
     * For example, onAvailable and then onLost 500 ms apart post a single availability event 2000
     * ms after the onLost, because each callback restarts the timer.
     */
    protected long networkRetryDelayMs = 2000;    // Delay before issuing another timer-based network update event

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context here lets CalligraphyContextWrapper apply to every view this
        // activity inflates.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate and setContentView so that the layout
        // inflates with ThemeManager's theme.
        setTheme(ThemeManager.getThemeResId(this));
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_base);

        // Lock phones to portrait; tablets may rotate freely
        if (!getResources().getBoolean(R.bool.isTabletLandscape) && !getResources().getBoolean(R.bool.isTabletPortrait)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        navigationView = (NavigationView) findViewById(R.id.navigation_view);
        drawerListView = (ExpandableListView) findViewById(R.id.drawer_list);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        logoView = (ImageView) findViewById(R.id.image_view_boost_icon_text);
        topPanel = (ViewGroup) findViewById(R.id.top_panel);
        usagePanel = (UsagePanel) findViewById(R.id.usage_panel);
        accountStatusPanel = (ViewGroup) findViewById(R.id.account_status_panel);
        accountStatusTitleView = (TextView) findViewById(R.id.text_view_account_status_title);
        accountStatusDescriptionView = (TextView) findViewById(R.id.text_view_account_status_description);
        accountStatusActionButton = (Button) findViewById(R.id.button_account_status_panel_action);
        fullDetailsContainer = (ViewGroup) findViewById(R.id.full_details_container);
        bundlesContainer = (ViewGroup) findViewById(R.id.bundles_container);

        // Stays null until setupNavigationDrawer creates it once DbAndInitialisationDoneEvent has
        // arrived.
        navDrawerAdapter = null;

        // Create a subscriber for the otto bus to handle events generated during network activities in the background thread
        eventSubscriber = new Object() {
            @Subscribe
            public final void onNetworkStatusEventBase(NetworkStatusEventBase eventBase) {
                BaseFragmentActivity.this.onNetworkStatusEventBase(eventBase);
            }

            @Subscribe
            public final void onDbAndInitialisationDoneEvent(DbAndInitialisationDoneEvent event) {
                BaseFragmentActivity.this.onDbAndInitialisationDoneEvent(event);
            }

            @Subscribe
            public final void onPrepaidResponseEvent(PrepaidResponseEvent event) {
                BaseFragmentActivity.this.onPrepaidResponseEvent(event);
            }

            @Subscribe
            public final void onBrickViewItemClickEvent(BrickViewItemClickEvent event) {
                BaseFragmentActivity.this.onBrickViewItemClickEvent(event);
            }

            @Subscribe
            public final void onGeneralNetworkAvailabilityEvent(GeneralNetworkAvailabilityEvent event) {
                BaseFragmentActivity.this.onGeneralNetworkAvailabilityEvent(event);
            }
        };

        // Update the security provider
        if (WidgetJobHelper.isJellyBeanToKitKat()) {
            // On the versions WidgetJobHelper.isJellyBeanToKitKat() covers, the security provider
            // is updated through Play services. If those are unavailable, the update dialog is
            // shown instead of attempting the install.
            int errorCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);
            if (errorCode != ConnectionResult.SUCCESS) {
                playServicesErrorShown = true;
                createPlayServicesErrorDialog().show();
            } else {
                // Assume that ProviderInstall will work
                ProviderInstaller.installIfNeededAsync(this, this);
            }
        }

        // Bind to the Foundation Service
        Intent serviceIntent = new Intent(this, FoundationService.class);
        foundationServiceConnection = new FoundationServiceConnection(this);
        // BIND_AUTO_CREATE creates the service if it is not running. onDestroy unbinds this same
        // connection.
        bindService(serviceIntent, foundationServiceConnection, Context.BIND_AUTO_CREATE);

        // Capture the saved instance state
        this.savedInstanceState = savedInstanceState;

        // In a new instance this is still false, because the event that sets it can only arrive
        // once the bus is registered below. Drawer setup then happens in
        // onDbAndInitialisationDoneEvent, which finds mIsCreated true.
        if (dbAndInitDone) {
            setupNavigationDrawer();
        }

        // Set before the bus registration, so that any event delivered during registration already
        // sees the activity as created.
        mIsCreated = true;

        // Register an event subscriber to be notified of the background network events
        eventBus = BusProvider.getBus();
        // Paired with the unregister in onDestroy. Each instance registers its own subscriber
        // object once.
        eventBus.register(eventSubscriber);

        // readLaunchIntent runs from onCreate, onStart and onResume. Once it consumes an intent,
        // launchedFromIntent stays true until a panel is opened, so the later calls skip it.
        // It runs after registering, whose initialisation event builds the drawer sections it looks up.
        if (!launchedFromIntent) {
            readLaunchIntent();
        }
    }

    @Override
    public void onProviderInstalled() {
        // Called by ProviderInstaller when the security provider is installed or already up to
        // date.
        playServicesErrorShown = false;
    }

    @Override
    public void onProviderInstallFailed(int code, Intent intent) {
        // A failed install brings up the dialog only when Play services themselves are
        // unavailable. Other failure codes are passed over here.
        if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this)
                != ConnectionResult.SUCCESS) {
            playServicesErrorShown = true;
            createPlayServicesErrorDialog().show();
        }
    }

    /**
     * OK opens the store page for Play services through WidgetJobHelper and finishes the activity.
     * Cancel only dismisses the dialog and leaves the app running. setCancelable(false) stops Back
     * or an outside tap from dismissing it.
     */
    private Dialog createPlayServicesErrorDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.google_play_services_update))
                .setPositiveButton(getString(R.string.okay), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        WidgetJobHelper.openPlayStoreForGms(BaseFragmentActivity.this);
                        // Finishing makes the user come back to a fresh start after updating,
                        // which checks Play services again in onCreate.
                        finish();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                })
                .setCancelable(false);
        return builder.create();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Acted on only for this request code and on the same version range as onCreate's Play
        // services check.
        if (requestCode == REQUEST_GOOGLE_PLAY_SERVICES && WidgetJobHelper.isJellyBeanToKitKat()) {
            // Defer re-installing the security provider until onPostResume()
            providerInstallPending = true;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Register activity to receive state change notification from service
        SymetiaApp application = (SymetiaApp) getApplication();
        // Listener registration lasts from onStart to onStop, so onBindStateChanged reaches only a
        // started activity.
        application.addListener(this);

        // The flag avoids reading the same launch intent more than once
        if (!launchedFromIntent) {
            readLaunchIntent();
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Paired with Config.pauseCollectingLifecycleData in onPause, so lifecycle data is
        // collected only while resumed.
        Config.collectLifecycleData();

        // The flag avoids reading the same launch intent more than once
        if (!launchedFromIntent) {
            readLaunchIntent();
        }

        isResumed = true;

        if (WidgetJobHelper.isNougatOrLater()) {
            // Both callbacks restart one shared Timer, so callbacks closer together than
            // networkRetryDelayMs collapse into a single posted availability event. Nothing is
            // scheduled while networkStatusPending is true, that is, before the first network
            // status event after creation.
            networkCallback = new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {

                    if (DEBUG_ENABLED) {
                        Log.d(TAG, "onAvailable");
                    }

                    if (!networkStatusPending && eventBus != null) { // if no pending network events and there is valid event bus
                        // reset the delayed network event posting timer
                        if (networkRetryTimer != null) {
                            networkRetryTimer.cancel();
                        }
                        // A new Timer is required because java.util.Timer cannot schedule again
                        // once cancelled. Each Timer runs its task on its own background thread.
                        networkRetryTimer = new Timer();
                        networkRetryTimer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                // Notify the base activity
                                if (eventBus != null) {
                                    // Runs on the Timer's thread once the delay has passed without
                                    // another callback.
                                    NetworkAvailabilityReceiver.postAvailability(eventBus,
                                            BaseFragmentActivity.this.getApplicationContext());
                                }
                            }
                        }, networkRetryDelayMs);

                    }
                }

                @Override
                public void onLost(Network network) {

                    if (DEBUG_ENABLED) {
                        Log.d(TAG, "onLost");
                    }

                    if (!networkStatusPending && eventBus != null) { // if no pending network events and there is valid event bus
                        // reset the delayed network event posting timer
                        if (networkRetryTimer != null) {
                            networkRetryTimer.cancel();
                        }
                        networkRetryTimer = new Timer();
                        // Same debounce as onAvailable: a lost network reschedules the one pending
                        // post rather than adding another.
                        networkRetryTimer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                // Notify the base activity
                                if (eventBus != null) {
                                    NetworkAvailabilityReceiver.postAvailability(eventBus,
                                            BaseFragmentActivity.this.getApplicationContext());
                                }
                            }
                        }, networkRetryDelayMs);

                    }
                }
            };

            ConnectivityManager connectivityManager
                    = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager != null) {
                // Registered again on each resume and unregistered in onPause, together with
                // cancelling the timer, so no retry is scheduled while paused.
                connectivityManager.registerNetworkCallback(
                        new NetworkRequest.Builder().build(),
                        networkCallback
                );
            }
        }
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();

        if (dbAndInitDone) {    // Otherwise wait for the DbAndInitialisationDoneEvent handler
            resumeServiceReadyActions();
        }

        // The service may get bound after the activity is resumed
        isPostResumed = true;

        // Reruns the install that onActivityResult flagged, now that the activity is resumed.
        if (providerInstallPending) {
            ProviderInstaller.installIfNeededAsync(this, this);
        }
        // Cleared whether or not it was set, so a flag consumes exactly one install.
        providerInstallPending = false;
    }

    /**
     * Turns an OPEN_PANEL intent's panelID extra into pending fields and opens nothing itself.
     * Each recognised panel except the about panel reports the intent's omniture extras to
     * OmnitureTracker, sets launchedFromIntent and drops the intent with setIntent(null), so later
     * calls from onStart or onResume and the config handler do not act on it again.
     * selectInitialPanel or openNavPanel later uses the pending fields.
     */
    private void readLaunchIntent() {

        Intent intent = getIntent();
        if (DEBUG_ENABLED) {
            Log.d(TAG, String.format(Locale.US, "readIntent() intent: %s",
                    intent == null ? "null" : intent.getAction()));
        }
        if (intent != null) {
            if (!TextUtils.isEmpty(intent.getAction())) {
                // Case-insensitive match on the action. Any other action, or none, leaves every
                // pending field unchanged.
                if (intent.getAction().equalsIgnoreCase("com.symetia.products.telstraone.OPEN_PANEL")) {

                    // A missing extra becomes the empty string. Once sections are loaded it
                    // matches no panel check below, and the intent is kept.
                    String panelID = intent.getStringExtra("panelID");
                    if (panelID == null) {
                        panelID = "";
                    }
                    // A panel is looked up among the config's sections, so until they are loaded
                    // (the seeded ones have no contentType) the intent is left for the config's
                    // arrival to read. The weather details need no section.
                    if (!panelID.equalsIgnoreCase("weatherdata") && (sectionItems.isEmpty() || sectionItems.get(0).applicationSection.contentType == null)) {
                        // launchedFromIntent is still false here, so the config handler's call
                        // after loadNavConfig reads this intent again. For example, a news_ panel
                        // requested while only seeded sections exist sets nothing until the config
                        // arrives.
                        return;
                    }
                    // This test ignores case but indexOfContentType does not. A panelID of
                    // MyAccount passes here, finds no section and leaves the pending position at
                    // -1, which selectInitialPanel does not act on.
                    if (panelID.equalsIgnoreCase("myaccount")) {    // My Account

                        if (DEBUG_ENABLED)
                            Log.d(TAG, String.format(Locale.US, "readIntent My Device launch from appwidgetid %d panel_ID:%s",
                                    intent.getIntExtra("appWidgetId", -1), intent.getStringExtra("panelID")));

                        // Omniture processing.
                        String omnitureSection = intent.getStringExtra("omniture_section");
                        String omnitureAction = intent.getStringExtra("omniture_action");
                        String omnitureDetail = intent.getStringExtra("omniture_detail");
                        OmnitureTracker.trackAction(omnitureSection, omnitureAction, omnitureDetail);

                        // This is -1 when the config has no such section. selectInitialPanel then
                        // ignores it.
                        pendingNavDrawerPosition = indexOfContentType(panelID);
                        launchedFromIntent = true;
                        // Clearing the action as well makes this Intent object fail the OPEN_PANEL
                        // check wherever it is still referenced.
                        intent.setAction(null);
                        // Reset the intent getIntent to not hold on to the panel so that main navigation activation
                        // uses the panel, instead of turning back to the saved panel.
                        setIntent(null);
                    }

                    // A substring test, not a prefix test: any panelID containing news_ opens the
                    // news categories section, whichever category it names. An id containing both
                    // news_ and sports_ runs both blocks, and the sports index wins because it is
                    // set last.
                    if (panelID.contains("news_")) {    // News category panel

                        if (DEBUG_ENABLED)
                            Log.d(TAG, String.format(Locale.US, "readIntent News launch from appwidgetid %d panel_ID:%s",
                                    intent.getIntExtra("appWidgetId", -1), intent.getStringExtra("panelID")));

                        // Omniture processing.
                        String omnitureSection = intent.getStringExtra("omniture_section");
                        String omnitureAction = intent.getStringExtra("omniture_action");
                        String omnitureDetail = intent.getStringExtra("omniture_detail");
                        OmnitureTracker.trackAction(omnitureSection, omnitureAction, omnitureDetail);

                        // The pending position is the categories section itself. openNavPanel then
                        // shows that section's first category.
                        pendingNavDrawerPosition = indexOfContentType("config_newscategories");
                        launchedFromIntent = true;
                        intent.setAction(null);
                        // Reset the intent getIntent to not hold on to the panel so that main navigation activation
                        // uses the panel, instead of turning back to the saved panel.
                        setIntent(null);
                    }

                    // Same handling as news, aimed at the config_sportscategories section.
                    if (panelID.contains("sports_")) {    // Sports category panel

                        if (DEBUG_ENABLED)
                            Log.d(TAG, String.format(Locale.US, "readIntent Sport launch from appwidgetid %d panel_ID:%s",
                                    intent.getIntExtra("appWidgetId", -1), intent.getStringExtra("panelID")));

                        // Omniture processing.
                        String omnitureSection = intent.getStringExtra("omniture_section");
                        String omnitureAction = intent.getStringExtra("omniture_action");
                        String omnitureDetail = intent.getStringExtra("omniture_detail");
                        OmnitureTracker.trackAction(omnitureSection, omnitureAction, omnitureDetail);

                        pendingNavDrawerPosition = indexOfContentType("config_sportscategories");
                        launchedFromIntent = true;
                        intent.setAction(null);
                        // Reset the intent getIntent to not hold on to the panel so that main navigation activation
                        // uses the panel, instead of turning back to the saved panel.
                        setIntent(null);

                    }

                    // Weather details skip the section check above. pendingPanelType makes
                    // openNavPanel show a WeatherBricksFragment with the intent's bundle, and
                    // position is ignored.
                    if (panelID.equalsIgnoreCase("weatherdata")) {    // My Location Weather Panel
                        if (DEBUG_ENABLED)
                            Log.d(TAG, String.format(Locale.US, "readIntent WeatherDetail launch from appwidgetid %d panel_ID:%s",
                                    intent.getIntExtra("appWidgetId", -1), intent.getStringExtra("panelID")));

                        // Omniture processing.
                        String omnitureSection = intent.getStringExtra("omniture_section");
                        String omnitureAction = intent.getStringExtra("omniture_action");
                        String omnitureDetail = intent.getStringExtra("omniture_detail");
                        OmnitureTracker.trackAction(omnitureSection, omnitureAction, omnitureDetail);

                        pendingPanelType = 401; // Weather Details
                        // This is -1 unless a section's contentType is exactly weatherdata.
                        // selectInitialPanel then takes its no-pending path, whose openNavPanel
                        // call still sees the pending type first. After that,
                        // currentNavDrawerPosition is -1.
                        pendingNavDrawerPosition = indexOfContentType(panelID);
                        // Unlike the other panels, the action is not cleared on the Intent here.
                        // Only setIntent(null) keeps it from being read again.
                        pendingPanelArguments = intent.getParcelableExtra("weatherdetail_bundle");
                        launchedFromIntent = true;
                        // Reset the intent getIntent to not hold on to the panel so that main navigation activation
                        // uses the panel, instead of turning back to the saved panel.
                        setIntent(null);
                    }

                    // The about panel is resolved by its own contentType and, unlike the others,
                    // makes no tracking call.
                    if (panelID.equalsIgnoreCase("aboutPanel")) {    // About panel
                        if (DEBUG_ENABLED)
                            Log.d(TAG, String.format(Locale.US, "readIntent WeatherDetail launch from appwidgetid %d panel_ID:%s",
                                    intent.getIntExtra("appWidgetId", -1), intent.getStringExtra("panelID")));

                        pendingNavDrawerPosition = indexOfContentType(panelID);
                        launchedFromIntent = true;
                        intent.setAction(null);
                        // Reset the intent getIntent to not hold on to the panel so that main navigation activation
                        // uses the panel, instead of turning back to the saved panel.
                        setIntent(null);
                    }

                    if (DEBUG_ENABLED)
                        Log.d(TAG, String.format(Locale.US, "mLaunchNavDrawerPosition %d", pendingNavDrawerPosition));
                }
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Save current position and title
        outState.putInt("CurrentNavDrawerPostion", currentNavDrawerPosition);
        // An empty title is saved when no action bar exists yet, for example before
        // setupNavigationDrawer has installed the toolbar.
        String titleString = null;
        if (getDelegate().getSupportActionBar() != null) {
            titleString = getDelegate().getSupportActionBar().getTitle().toString();
        }
        if (titleString == null) {
            titleString = "";
        }
        outState.putString("CurrentNavDrawerTitle", titleString);

        // From here on, selectInitialPanel and the posted pending open wait for the next
        // onPostResume, which sets this flag again.
        isPostResumed = false;
    }

    @Override
    public void onBackPressed() {
        // If panel is WebViewFragment, check and navigate back (if back-navigation is possible) in the web page,
        // otherwise navigate back to the stacked panel (if stack entry count is > 0)
        final String BACKSTACK_ENTRY_NAME = "WebViewFragmentTag";
        // Only a visible WebViewFragment added under this tag gets first go at Back. goBack
        // returning true means its page history used up the press.
        WebViewFragment fragment = (WebViewFragment) getSupportFragmentManager().findFragmentByTag(BACKSTACK_ENTRY_NAME);
        if (fragment != null && fragment.isVisible()) {
            boolean webViewCanGoBack = fragment.goBack();
            if (webViewCanGoBack) {
                return; // done with back, return without activity back navigation
            }
        }

        // With no pushed panels, Back first closes the drawer on the END side if it is open, and
        // otherwise uses the default handling.
        if (getSupportFragmentManager().getBackStackEntryCount() == 0) {

            // When the drawer is open, pressing the back button will first close the Drawer.
            if (drawerLayout.isDrawerOpen(GravityCompat.END)) {
                drawerLayout.closeDrawers();
            } else {
                super.onBackPressed();
            }

        } else {
            // popBackStack is asynchronous. The logo is restored right away in place of any title
            // the pushed panel had set.
            getSupportFragmentManager().popBackStack();
            resetToolbarTitle();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        optionsMenuPrepared = true;
        // Returning false keeps the menu hidden until initialisation is done.
        // onDbAndInitialisationDoneEvent then invalidates the menu so this method runs again and
        // returns the super result.
        return dbAndInitDone && super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        int id = item.getItemId();

        switch (id) {
            // The drawer opens from the END side. The item's title is switched to describe what
            // the next tap will do.
            case R.id.action_toggle_nav_menu: {
                if (drawerLayout.isDrawerOpen(GravityCompat.END)) {
                    drawerLayout.closeDrawers();
                    item.setTitle(R.string.drawer_open);
                } else {
                    drawerLayout.openDrawer(GravityCompat.END);
                    item.setTitle(R.string.drawer_close);
                }
                handled = true;
                break;
            }
            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public void setTitle(CharSequence title) {
        // The title goes to the toolbar, and the logo image is hidden so the two do not show
        // together. resetToolbarTitle undoes both.
        if (logoView != null) {
            logoView.setVisibility(View.GONE);
        }
        if (toolbar != null) {
            toolbar.setTitle(title);
        }
    }

    /**
     * Shows the logo and clears the toolbar title. Used whenever a section panel replaces a pushed
     * or titled one.
     */
    private void resetToolbarTitle() {
        if (logoView != null) {
            logoView.setVisibility(View.VISIBLE);
        }
        if (toolbar != null) {
            toolbar.setTitle("");
        }
    }

    @Override
    public void onPause() {
        // Cancels any pending debounced post, so none fires while paused.
        if (networkRetryTimer != null) {
            networkRetryTimer.cancel();
        }
        if(networkCallback != null) {
            // The callback is only registered when WidgetJobHelper.isNougatOrLater() holds, so
            // unregistering is guarded the same way.
            if(WidgetJobHelper.isNougatOrLater()) {
                ConnectivityManager connectivityManager
                        = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                if (connectivityManager != null) {
                    connectivityManager.unregisterNetworkCallback(networkCallback);
                }
            }
            networkCallback = null;
        }
        super.onPause();

        Config.pauseCollectingLifecycleData();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Replacing the intent lets the next readLaunchIntent, from onStart or onResume, see the
        // new panel request, provided launchedFromIntent is false by then.
        setIntent(intent); // set a new this.intent

        super.onNewIntent(intent);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Deregister activity from receiving state change notification from service
        SymetiaApp application = (SymetiaApp) getApplication();
        // Matches the addListener in onStart.
        application.removeListener(this);
    }

    @Override
    public void onDestroy() {
        if (foundationServiceConnection != null) {
            unbindService(foundationServiceConnection);
        }

        // Unregisters the same subscriber object that onCreate registered.
        eventBus.unregister(eventSubscriber);

        super.onDestroy();
    }

    @Override
    public final void onLifecycleChanged(SymetiaApp.ServiceState newState, SymetiaApp.ServiceBindState newBinding) {
        // Passes the transition to ServiceStateValidator. No field of the activity changes here.
        ServiceStateValidator.validateTransition(newState, newBinding);
    }

    @Override
    public final void onBindStateChanged(SymetiaApp.ServiceBindState newBinding) {

        // Only BOUND is acted on. Any other bind state leaves serviceBound as it was.
        if (SymetiaApp.ServiceBindState.BOUND.equals(newBinding)) {
            serviceBound = true;

            // Selecting a panel may request a fragment transaction.
            // Execute it only if onPostResume() already happened, else wait for onPostResume()
            if (dbAndInitDone && isPostResumed) {
                selectInitialPanel();
            }
        }
    }

    /**
     * Runs from onCreate or from onDbAndInitialisationDoneEvent, whichever finds both
     * dbAndInitDone and mIsCreated true. It builds the sections from the stored config, connects
     * the adapter and click listeners, installs the toolbar as the action bar, restores the saved
     * position and title, and fills the status panel for the restored section.
     */
    private void setupNavigationDrawer() {

        try {
            // Of the drawer callbacks, only the open callback does anything: it reports the menu
            // screen view to OmnitureTracker.
            drawerLayout.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
                @Override
                public void onDrawerSlide(View drawerView, float f) {

                }

                @Override
                public void onDrawerOpened(View view) {
                    // Omniture tracking.
                    OmnitureTracker.trackScreenView(OmnitureTracker.menuScreen);

                }

                @Override
                public void onDrawerClosed(View view) {

                }
            });
        } catch (Exception e) {
        }

        // Generate the sectionItems & articleItems from the stored config
        loadNavConfig();

        // The adapter reads the highlighted group and child through this provider, so
        // setNavSelection only has to change the two fields and notify the adapter.
        DrawerPositionProvider drawerPositionProvider = new DrawerPositionProvider() {
            @Override
            public int getGroupPosition() {
                return groupPosition;
            }

            @Override
            public int getChildPosition() {
                return childPosition;
            }

            @Override
            public ExpandableListView getDrawerListView() {
                return drawerListView;
            }
        };

        // The adapter receives sectionItems and articleItems themselves. Later loadNavConfig calls
        // refill those same lists, and the config handler then notifies the adapter.
        navDrawerAdapter = new NavDrawerAdapter(BaseFragmentActivity.this, sectionItems, articleItems, drawerPositionProvider);
        navDrawerAdapter.inflater = getLayoutInflater();
        navDrawerAdapter.notifyDataSetChanged();

        // set up click listeners for the drawer groups and children
        drawerListView.setAdapter(navDrawerAdapter);
        drawerListView.setOnGroupClickListener(new DrawerGroupClickListener());
        drawerListView.setOnChildClickListener(new DrawerChildClickListener());

        // Integrate the toolbar with the hosting activity
        getDelegate().setSupportActionBar(toolbar);

        // Show the logo on the Toolbar
        logoView.setImageResource(R.drawable.boost_logo_app);

        // If saved instances exist then we must read them to maintain state integrity
        if (savedInstanceState != null) {
            // With a restored position, for example 2, selectInitialPanel later calls
            // openNavPanel(2) instead of falling back to the myaccount section.
            currentNavDrawerPosition = savedInstanceState.getInt("CurrentNavDrawerPostion");
            currentNavDrawerTitle = savedInstanceState.getString("CurrentNavDrawerTitle");
            if (DEBUG_ENABLED) {
                Log.d(TAG, String.format(Locale.US, "We have a saved Instance : %d with title %s",
                        currentNavDrawerPosition, currentNavDrawerTitle));
            }
        }

        // Toggles the details area. Opening sets the close label and arrow here, and closing goes
        // through collapseAccountDetails.
        accountStatusActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (fullDetailsContainer.getVisibility() == View.VISIBLE) {
                    collapseAccountDetails();
                } else {
                    accountStatusActionButton.setText(getString(R.string.button_text_close));
                    accountStatusActionButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, R.drawable.arrow_close_icon);
                    fullDetailsContainer.setVisibility(View.VISIBLE);
                }
            }
        });

        // Fill the status panel from stored data
        if (isAccountSectionSelected()) {
            // Passing false, meaning not automatic, makes a prepaid account post GetPrepaidEvent
            // with forceRefresh set.
            updateAccountStatus(false); // this call also initiate retrieval
        } else if (isGetMoreSectionSelected()) {
            updateGetMoreStatus(false);
        }
    }

    private void resumeServiceReadyActions() {
        // Keep waiting if the service is not bound yet
        if (serviceBound) {
            selectInitialPanel();
        }
    }

    /**
     * A pending launch position wins. Otherwise, only while isComingBack is false, it reopens the
     * restored position or falls back to myaccount. For example, with sections [news, myaccount,
     * about] and no saved position, indexOfContentType gives 1 and section 1 opens. Without a
     * myaccount section, Math.max(-1, 0) opens section 0.
     */
    private void selectInitialPanel() {
        if (DEBUG_ENABLED) {
            Log.d(TAG, String.format(".doResumedAndServiceReadyStuff()...mCurrentNavDrawerPosition: %d", currentNavDrawerPosition));
        }
        if (pendingNavDrawerPosition >= 0) {

            suppressNavSelection = false;    // allow the pending selection to open

            setNavSelection(pendingNavDrawerPosition, -1);
            if (articleItems.get(pendingNavDrawerPosition) != null) {

                // openNavPanel resets the pending fields itself, so the reset below only repeats
                // that.
                openNavPanel(pendingNavDrawerPosition);

                pendingNavDrawerPosition = -1; // reset to prevent calling it again

            }
        } else if (!isComingBack) {
            if (DEBUG_ENABLED) {
                Log.d(TAG, String.format(".doResumedAndServiceReadyStuff()...mIsComingBack is false, position: %d", currentNavDrawerPosition));
            }

            // For re-start after coming back
            isComingBack = true;
            resetToolbarTitle();
            // suppressNavSelection is not cleared on this path, so unless a pending panel type is
            // set, openNavPanel only sets the top panel's visibility and returns. The content
            // fragment that the FragmentManager restored stays in place.
            if (currentNavDrawerPosition >= 0) {
                setNavSelection(currentNavDrawerPosition, -1);
                openNavPanel(currentNavDrawerPosition);
            } else {    // guess it is the first time run, or some error
                suppressNavSelection = false;
                // indexOfContentType gives a list index, or -1 when "myaccount" is not
                // configured, and then the first section opens.
                setNavSelection(Math.max(indexOfContentType("myaccount"), 0), -1);
                openNavPanel(Math.max(indexOfContentType("myaccount"), 0));
            }
        }
    }

    private void collapseAccountDetails() {
        accountStatusActionButton.setText(getString(R.string.button_text_press_for_more_info));
        accountStatusActionButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, R.drawable.arrow_open_icon);
        fullDetailsContainer.setVisibility(View.GONE);
    }

    /**
     * Linear search over sectionItems by viewOrder; the first match wins. For example, orders [3,
     * 1, 2] and order 1 give 1, and order 9 gives 0.
     */
    private int findIndexByViewOrder(int order) {
        int cnt = 0;
        for (SectionItem item : sectionItems) {
            if (item.viewOrder == order) {
                return cnt;
            }
            cnt++;
        }

        // Fall back to the first section when no section has that order
        return 0;
    }

    /**
     * A child position of -1 selects the group itself.
     */
    private void setNavSelection(int iGroupPosition, int iChildPosition) {
        this.childPosition = iChildPosition;
        this.groupPosition = iGroupPosition;
        // Notifying makes the adapter redraw with the new highlight, which it reads through
        // DrawerPositionProvider.
        navDrawerAdapter.notifyDataSetChanged();
    }

    /**
     * position is an index into sectionItems. A pending panel type overrides it. If
     * suppressNavSelection is set, the method returns before the tail below, so the pending
     * fields, launchedFromIntent and suppressNavSelection all keep their values.
     */
    protected final void openNavPanel(int position) {
        // Open the selected item.

        FragmentManager fragmentManager = getSupportFragmentManager();

        // This branch ignores both position and suppressNavSelection. Only the pending type
        // decides what is shown.
        if (pendingPanelType >= 0) { // take pending panel type override first
            // For a weather intent whose section was not found this is -1, so none of the account,
            // get-more or about checks hold afterwards.
            currentNavDrawerPosition = pendingNavDrawerPosition;    // store current selection

            switch (pendingPanelType) {

                case 401:
                    // Popping inclusive from entry 0 empties the whole back stack, for example an
                    // open web view, before the new panel goes in.
                    if (fragmentManager.getBackStackEntryCount() > 0) {
                        fragmentManager.popBackStack(fragmentManager.getBackStackEntryAt(0).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    }

                    Fragment detailFragment = new WeatherBricksFragment();
                    detailFragment.setArguments(pendingPanelArguments);
                    // Added to content_frame under the DETAILS tag, which the section branch below
                    // looks up.
                    fragmentManager.beginTransaction()
                            .replace(R.id.content_frame, detailFragment, "DETAILS")
                            .commit();
                    // must have current drawer in tact, set Detail as being selected
                    setNavSelection(indexOfContentType("weather_details"), -1);
                    break;
                default:
                    // do nothing;
                    break;

            }
        } else {
            // This guard prevents sectionItems.get(position) on an empty list. The about panel hides
            // the top panel and every other section shows it.
            if (sectionItems.size() > 0) {
                if ("aboutPanel".equalsIgnoreCase(sectionItems.get(position).applicationSection.contentType)) {
                    if (topPanel != null && topPanel.getVisibility() == View.VISIBLE) {
                        topPanel.setVisibility(View.GONE);
                    }
                } else {
                    if (topPanel != null && topPanel.getVisibility() != View.VISIBLE) {
                        topPanel.setVisibility(View.VISIBLE);
                    }
                }
            }

            if (suppressNavSelection) {
                return;    // no panel change unless the selection was requested
            }

            // For example, tapping the section already shown with no DETAILS fragment present only
            // empties the back stack and keeps the content. Any other case rebuilds the section.
            Fragment detailFragment = fragmentManager.findFragmentByTag("DETAILS");
            resetToolbarTitle();
            if (currentNavDrawerPosition == position && detailFragment == null) {
                if (fragmentManager.getBackStackEntryCount() > 0) {
                    fragmentManager.popBackStack(fragmentManager.getBackStackEntryAt(0).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
                }
            } else {
                currentNavDrawerPosition = position;    // store current selection
                ActionBar actionBar = getDelegate().getSupportActionBar();

                actionBar.show();

                // Reset the back navigation
                if (fragmentManager.getBackStackEntryCount() > 0) {
                    fragmentManager.popBackStack(fragmentManager.getBackStackEntryAt(0).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
                }

                // update the main content by replacing fragments
                if (sectionItems.size() > 0) {
                    // A section with category items shows its first category
                    SectionItem sItem = sectionItems.get(position);
                    String contentType = sItem.applicationSection.contentType;
                    String contentURL = sItem.applicationSection.contentURL;

                    // A section with categories opens its first one: that category's type and URL
                    // replace the section's own. The section's contentType and fragmentType are
                    // still passed below.
                    if (navDrawerAdapter.getChildrenCount(position) > 0) {
                        ArticleItem aItem = navDrawerAdapter.getChildItem(position, 0);
                        contentType = aItem.category;
                        contentURL = aItem.feedURL;
                    }

                    Fragment sectionFragment = ContentBricksFragment.newInstance(contentType, contentURL, sItem.applicationSection.contentType, sItem.applicationSection.fragmentType);
                    // Compares the possibly replaced type. The about section, when it has no
                    // categories, gets 0 for both animations, which means none.
                    boolean animIn = !"aboutPanel".equalsIgnoreCase(contentType);
                    fragmentManager.beginTransaction()
                            .setCustomAnimations(animIn ? android.R.anim.fade_in : 0, animIn ? android.R.anim.fade_out : 0)
                            .replace(R.id.lower_container, sectionFragment)
                            .commit();

                }

                // reset, discard any full details showing
                if (fullDetailsContainer.getVisibility() == View.VISIBLE) {
                    fullDetailsContainer.setVisibility(View.GONE);
                    accountStatusActionButton.setText(getString(R.string.button_text_press_for_more_info));
                    ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) accountStatusPanel.getLayoutParams();
                    // Collapsing also sets the panel's height back to WRAP_CONTENT, as
                    // updateAccountStatus does when it collapses.
                    params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    accountStatusPanel.setLayoutParams(params);
                }
            }
        }

        // Reached on every path except the early return above. It uses up any launch request, so a
        // later readLaunchIntent can read a new one.
        launchedFromIntent = false;
        pendingNavDrawerPosition = -1;
        pendingPanelType = -1;
        pendingPanelArguments = null;

        // Closes the drawer whether or not the content changed.
        drawerLayout.closeDrawer(navigationView);

        suppressNavSelection = true; // to prevent non-intentional navigation
    }

    /**
     * Events with an empty contentType are ignored. Status content for myaccountstatus or
     * getmorestatus refreshes the top panel, and failures for myaccount or getmore show the
     * no-connectivity status. A freshly fetched config or category config rebuilds the drawer,
     * reads any deferred launch intent and may choose the first panel again.
     */
    @Subscribe
    public void onNetworkStatusEventBase(NetworkStatusEventBase event) {

        if (!TextUtils.isEmpty(event.contentType)) {

            if (!mIsCreated) {  // A case where network status occurs before activity creation, we have to ignore any activity use at this point
                return;
            }

            // The first such event after creation turns on the debounced posting in the
            // NetworkCallback set up in onResume.
            networkStatusPending = false;    // next posting can occur

            // event.isAutomatic is passed through, so an automatic update does not force the
            // prepaid refresh, while any other update does.
            if (event.contentType.equalsIgnoreCase("myaccountstatus") &&
                    NetworkResponseStatus.isContentAvailable(event.getStatus().getStatus())) {
                updateAccountStatus(event.isAutomatic);
            } else if (event.contentType.equalsIgnoreCase("getmorestatus") &&
                    NetworkResponseStatus.isContentAvailable(event.getStatus().getStatus())) {
                updateGetMoreStatus(event.isAutomatic);
            } else if ((event.contentType.equalsIgnoreCase("myaccount") || event.contentType.equalsIgnoreCase("getmore")) &&
                    !NetworkResponseStatus.isContentAvailable(event.getStatus().getStatus())) {
                // Failure is checked on the myaccount and getmore types, not on their status
                // types.
                showNoConnectivityStatus();
            }

            if (event.contentType.equalsIgnoreCase("config")
                    || event.contentType.equalsIgnoreCase("config_newscategories")
                    || event.contentType.equalsIgnoreCase("config_sportscategories")
                    ) {
                // Only the two fetched statuses rebuild the drawer. Other statuses leave it as it
                // is.
                if (event.getStatus().getStatus() == NetworkResponseStatus.STATUS_NOT_CACHED_AND_FETCHED
                        || event.getStatus().getStatus() == NetworkResponseStatus.STATUS_CACHED_AND_FETCHED) {

                    // Regenerate the Navigation drawer content out of the configured content
                    if (mIsCreated) {
                        // A seeded section (one without a contentType) stands in only until the
                        // config arrives: then the first panel is chosen again, from the config.
                        boolean seededShown = currentNavDrawerPosition >= 0 && currentNavDrawerPosition < sectionItems.size()
                                && sectionItems.get(currentNavDrawerPosition).applicationSection.contentType == null;
                        // Must come after seededShown is worked out, because it replaces the
                        // sections that index refers to.
                        loadNavConfig();
                        navDrawerAdapter.notifyDataSetChanged();
                        // Setting the adapter again makes the list rebuild its groups from the
                        // refilled lists.
                        drawerListView.setAdapter(navDrawerAdapter);
                        // A launch intent left unread until the config's sections arrived is read now
                        if (!launchedFromIntent) {
                            // Now that sections with a contentType exist, an intent that
                            // readLaunchIntent returned early on can resolve to a position.
                            readLaunchIntent();
                        }
                        if (seededShown) {
                            // Clearing these makes selectInitialPanel take its first-run path
                            // again and open myaccount, or section 0, from the config's sections.
                            currentNavDrawerPosition = -1;
                            isComingBack = false;
                            if (isPostResumed) {    // after the state was saved, onPostResume chooses it
                                selectInitialPanel();
                            }
                        }

                        // If a pending selected position has children, open its panel on the main thread
                        if (pendingNavDrawerPosition >= 0 && navDrawerAdapter.getChildrenCount(pendingNavDrawerPosition) > 0) {
                            // Posted only when the pending section has categories. It runs after
                            // the current event handling, by which time selectInitialPanel may
                            // already have opened the section and reset the pending position.
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    if (!isPostResumed) {
                                        return;    // after the state was saved, onPostResume opens it
                                    }
                                    if (pendingNavDrawerPosition >= 0) {    // not yet opened by selectInitialPanel
                                        suppressNavSelection = false;    // allow the pending selection to open
                                        openNavPanel(pendingNavDrawerPosition);
                                    }
                                    pendingNavDrawerPosition = -1;

                                }
                            });
                        }
                    }
                }
            }
        }
    }

    /**
     * Fills the status description, usage glances and bundle list from a prepaid response. It does
     * nothing before creation or while the about section is open. Plan info sets the offer text
     * (unless get more is open) and the expiry. Usage enables the details button and rebuilds the
     * rows; no usage disables the button, resets the glances and shows a snackbar.
     */
    @Subscribe
    public void onPrepaidResponseEvent(PrepaidResponseEvent event) {
        if (mIsCreated && !isAboutSectionSelected()) { // Account status usage panel is already disabled on the about panel view

            if (event.getPrePaidPlanInfo() != null) {
                prePaidPlanInfo = event.getPrePaidPlanInfo();

                if (!isGetMoreSectionSelected()) { // Do not update the panel if the get more panel is selected
                    String message;

                    // A null or empty offer name shows the fetch-error text instead of an offer.
                    if (prePaidPlanInfo.commercialOfferName == null || prePaidPlanInfo.commercialOfferName.equals("")) {
                        message = getString(R.string.error_message_could_not_fetch_usage_data);
                    } else {
                        // As a format argument, the Spanned from Html.fromHtml is turned into a
                        // string, so the offer name's markup is reduced to its plain text.
                        message = getString(R.string.current_commercial_offer, Html.fromHtml(prePaidPlanInfo.commercialOfferName));
                    }

                    accountStatusDescriptionView.setText(message);
                }

                // A null expiry date shows as empty text.
                usagePanel.setExpiryValue(String.valueOf(Html.fromHtml(prePaidPlanInfo.balanceExpiryDate != null ? prePaidPlanInfo.balanceExpiryDate : "")));
            } else { // Set default values
                if (!isGetMoreSectionSelected()) {
                    accountStatusDescriptionView.setText(getString(R.string.default_value));
                }
                usagePanel.setExpiryValue(getString(R.string.default_value));

            }
            if (event.getPrePaidUsage() != null) {
                // Enable the button
                accountStatusActionButton.setEnabled(true);

                prePaidUsage = event.getPrePaidUsage();

                // Update usage data panel glances
                if (prePaidUsage.addons != null && !prePaidUsage.addons.isEmpty()) {
                    // The data glance shows the first add-on's quantity. With no add-ons, the data
                    // value is left as it was.
                    usagePanel.setDataValue(String.valueOf(Html.fromHtml(prePaidUsage.addons.get(0).bundleQuantity)));
                }

                if (prePaidUsage.bundles != null && prePaidUsage.bundles.size() > 0) {
                    String bundleQuantity = prePaidUsage.bundles.get(0).bundleQuantity;
                    // Calls shows the first bundle's quantity, or the unlimited label when it is
                    // empty. Text shows unlimited whenever any bundle exists.
                    usagePanel.setCallsValue(String.valueOf(TextUtils.isEmpty(bundleQuantity) ? getString(R.string.unlimited) : Html.fromHtml(bundleQuantity)));
                    usagePanel.setTextValue(getString(R.string.unlimited));
                } else {
                    usagePanel.setCallsValue(getString(R.string.default_value));
                    usagePanel.setTextValue(getString(R.string.default_value));
                }

                // Update the list of all usage toggle and its bundles
                if (!isAboutSectionSelected()) { // Do not update the panel if the about panel view is selected
                    // Rows are rebuilt from scratch on each response: add-ons first, then bundles,
                    // then a footer with the time of this update.
                    bundlesContainer.removeAllViews();
                    if (prePaidUsage != null && prePaidUsage.bundles != null) {
                        // Add the plans bundles into the container
                        if (prePaidUsage.addons != null) {
                            for (PrePaidUsage.Bundle b : prePaidUsage.addons) {
                                View bundleItem = getLayoutInflater().inflate(R.layout.bundle_item, null);
                                // An add-on's summary is empty unless both its quantity and expiry
                                // are present. For example, quantity Q with expiry E gives Q, the
                                // expires string and E, separated by spaces.
                                String expiryText = (TextUtils.isEmpty(b.bundleQuantity) || TextUtils.isEmpty(b.bundleExpiryDate))
                                        ? "" : b.bundleQuantity + " " + getString(R.string.expires) + " " + b.bundleExpiryDate;

                                ((TextView) bundleItem.findViewById(R.id.text_view_bundle_name)).setText(Html.fromHtml(b.bundleName));
                                ((TextView) bundleItem.findViewById(R.id.text_view_bundle_summary)).setText(Html.fromHtml(expiryText));
                                bundlesContainer.addView(bundleItem);
                            }
                        }
                        // Bundle rows follow the add-on rows, each with its name and its quantity
                        // and expiry summary.
                        for (PrePaidUsage.Bundle b : prePaidUsage.bundles) {
                            View bundleItem = getLayoutInflater().inflate(R.layout.bundle_item, null);
                            String expiryText = b.bundleQuantity + getString(R.string.expires) + " " + b.bundleExpiryDate;
                            ((TextView) bundleItem.findViewById(R.id.text_view_bundle_name)).setText(Html.fromHtml(b.bundleName));
                            ((TextView) bundleItem.findViewById(R.id.text_view_bundle_summary)).setText(Html.fromHtml(expiryText));
                            bundlesContainer.addView(bundleItem);
                        }

                    }
                    if (bundlesContainer != null) {
                        // The footer gives the current local time as h:mma and the date as d MMMM
                        // yyyy, both in the default locale.
                        View bundleItem = getLayoutInflater().inflate(R.layout.bundle_footer, null);

                        String expiryText =
                                String.format("Last updated at %s on %s.", new SimpleDateFormat("h:mma", Locale.getDefault()).format(new Date()),
                                        new SimpleDateFormat("d MMMM yyyy", Locale.getDefault()).format(new Date()));

                        ((TextView) bundleItem.findViewById(R.id.text_view_bundle_summary)).setText(expiryText);
                        bundlesContainer.addView(bundleItem);
                    }
                }
            } else { // Cannot obtain prepaid service usage ...

                // disable the button
                accountStatusActionButton.setEnabled(false);

                // collapse it if the panel is showing
                if (fullDetailsContainer.getVisibility() == View.VISIBLE) {
                    // Without usage data the details cannot be opened, so an open details area is
                    // collapsed as the button is disabled.
                    collapseAccountDetails();
                }

                // reset the panels values labels
                usagePanel.setDataValue(getString(R.string.default_value));
                usagePanel.setCallsValue(getString(R.string.default_value));
                usagePanel.setTextValue(getString(R.string.default_value));

                // Show user message
                Snackbar.make(findViewById(R.id.drawer_layout),
                        getString(R.string.error_message_could_not_fetch_usage_data), Snackbar.LENGTH_LONG).show();
            }

        }
    }

    /**
     * Sets dbAndInitDone and catches up on what was waiting for it: drawer setup if the activity
     * is created, a menu refresh if the framework has already asked for the menu, and the first
     * panel if onPostResume has passed. The first panel still also needs the service to be bound.
     */
    @Subscribe
    public void onDbAndInitialisationDoneEvent(DbAndInitialisationDoneEvent event) {
        dbAndInitDone = true;
        if (mIsCreated) {   // If called after activity creation
            setupNavigationDrawer();
        }

        // Invalidating makes the framework call onPrepareOptionsMenu again, which now returns the
        // super result.
        if (optionsMenuPrepared) {
            getDelegate().invalidateOptionsMenu();
        }

        // Before onPostResume, onPostResume itself runs resumeServiceReadyActions once it sees
        // dbAndInitDone.
        if (isPostResumed) {
            resumeServiceReadyActions();
        }
    }

    /**
     * Maps availability to account refresh requests. No connection at all shows the offline
     * status. Mobile data asks for an update check only while the usage panel is hidden, and a
     * non-mobile connection asks for an update with notification.
     */
    @Subscribe
    public void onGeneralNetworkAvailabilityEvent(GeneralNetworkAvailabilityEvent event) {

        if(DEBUG_ENABLED) {
            Log.d(TAG, String.format(".onGeneralNetworkAvailabilityEvent()...event status: %d", event.getAvailability().getAvailability()));
        }

        int status = event.getAvailability().getAvailability();
        int numberOfConnections = event.getAvailability().getNumberOfConnections();

        // Both conditions are needed. For example, a not-connected status that still reports 1
        // connection does not show the offline status.
        if (status == NetworkAvailability.AVAILABILITY_NOT_CONNECTED_NOR_CONNECTING && numberOfConnections == 0) {    // no channel available at all
            showNoConnectivityStatus();
        }

        // The usage panel's hidden flag limits mobile-data checks to the case where the panel is
        // currently hidden.
        if (status == NetworkAvailability.AVAILABILITY_CONNECTED_ON_MOBILE && usagePanel != null && usagePanel.hidden) {
            // Only take effect when the usage panel currently is hidden
            requestAccountUpdateCheck(false);
        } else if (status == NetworkAvailability.AVAILABILITY_CONNECTED_NOT_MOBILE) {
            requestAccountUpdateCheck(true);
        }
    }

    /**
     * Any brick click collapses an open details area.
     */
    @Subscribe
    public void onBrickViewItemClickEvent(BrickViewItemClickEvent event) {
        if (fullDetailsContainer.getVisibility() == View.VISIBLE) {
            collapseAccountDetails();
        }
    }


// Internal Method

    // Generate the sectionItems & articleItems from the config in the ObjectStore
    private void loadNavConfig() {
        ContentFeed configurationFeed = (ContentFeed) ObjectStore.get("config");

        if (DEBUG_ENABLED) {
            Log.d(TAG, String.format("Getting config from ObjectStore, content size:%s",
                    configurationFeed == null ? "null" : configurationFeed.content.size()));
        }

        // Without a non-empty config the lists are left as they are, so the seeded or earlier
        // sections remain.
        if (configurationFeed != null && configurationFeed.content != null && configurationFeed.content.size() != 0) {   // Yes, cache hit

            sectionItems.clear();   // reset to clear previous categories
            articleItems.clear();

            // Only the first content item is read, as the ConfigData.
            ConfigData configData = (ConfigData) configurationFeed.content.get(0);
            for (ApplicationSections s : configData.applicationSections) {
                // The first section with a given contentType wins and later duplicates are
                // dropped. The comparison is exact and case-sensitive; a section without one (the
                // seeded defaults) is never a duplicate.
                if (!hasContentType(s.contentType)) {
                    final SectionItem sectionItem = new SectionItem(s);
                    sectionItems.add(sectionItem);

                    // If extra category content is available, get it to categoryItems
                    ContentFeed categoryFeed = (ContentFeed) ObjectStore.get(s.contentType);

                    if (DEBUG_ENABLED) {
                        Log.d(TAG, String.format("...category articles: %s", s.contentType));
                    }

                    // Each kept section gets a category list, even an empty one, so articleItems
                    // keeps the same length and order as sectionItems.
                    ArrayList<ArticleItem> articleList = new ArrayList<>();

                    if (categoryFeed != null && categoryFeed.content != null) {
                        for (INetworkSupplied networkSuppliedObject : categoryFeed.content) {
                            try {
                                ContentCategory category = (ContentCategory) networkSuppliedObject;
                                if (DEBUG_ENABLED) {
                                    Log.d(TAG, String.format("...category: %s, feedURL: %s", category.itemTitle, category.getFullUrl()));
                                }
                                articleList.add(new ArticleItem(category.itemCategory, category.getFullUrl(), category.itemTitle, category.itemOrder));
                            } catch (ClassCastException ex) {
                                if (DEBUG_ENABLED) {
                                    Log.d(TAG, String.format("...category cast failed: %s", ex.getMessage()));
                                }
                            }
                        }
                    }

                    // Added right after its section, at the same index.
                    articleItems.add(articleList);
                }
            }
        }
    }

    /**
     * Acts only while the account section is selected and stored myaccountstatus data exists. A
     * PREPAID type requests prepaid data, shows the details button and makes a top-panel tap open
     * actionUrl in a web view. Any other type hides the button and makes a top-panel tap launch
     * the configured app, open its URL, start its action or open its store page.
     */
    private void updateAccountStatus(Boolean automatic) {
        if (isAccountSectionSelected()) {
            ContentFeed accountStatusFeed = (ContentFeed) ObjectStore.get("myaccountstatus");
            if (accountStatusFeed != null && accountStatusFeed.content != null && accountStatusFeed.content.size() != 0) { // hit
                final BaseBrickViewData accountStatus = (BaseBrickViewData) accountStatusFeed.content.get(0);

                if (DEBUG_ENABLED) {
                    Log.d(TAG, String.format("Account status (type) is: %s", accountStatus.type));
                }

                accountStatusTitleView.setText(TextUtils.isEmpty(accountStatus.title) ? getString(R.string.default_value) : Html.fromHtml(accountStatus.title));

                boolean collapse = false;
                if (!TextUtils.isEmpty(accountStatus.type) && accountStatus.type.equalsIgnoreCase("PREPAID")) { // prepaid

                    // Ask for the prepaid content to be fetched
                    GetPrepaidEvent prepaidEvent = new GetPrepaidEvent();
                    // Check to see if the update was automatic or if the user has executed a Pull to Refresh
                    if (!automatic) {
                        prepaidEvent.forceRefresh = true;
                    }
                    // The prepaid answer returns later as a PrepaidResponseEvent, which
                    // onPrepaidResponseEvent uses to fill the usage glances and bundle list.
                    BusProvider.getBus().post(prepaidEvent);

                    // if the button was hidden, set it back to introductory label
                    collapse = accountStatusActionButton.getVisibility() != View.VISIBLE;
                    // collapse is true only when the button was hidden before, for example after a
                    // non-prepaid status. The description is then set back to the default until
                    // the prepaid data arrives.
                    if (collapse) {
                        accountStatusDescriptionView.setText(getString(R.string.default_value));
                    }
                    accountStatusActionButton.setVisibility(View.VISIBLE);

                    // When the top panel is clicked, open the account URL in a web view
                    if (topPanel != null) {
                        // With no actionUrl the panel's click is removed, so a tap does nothing.
                        if (accountStatus != null && accountStatus.actionUrl != null) {
                            topPanel.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {

                                    Bundle args = new Bundle();
                                    args.putString("WebViewURLKey", accountStatus.actionUrl);

                                    // Create the web view fragment
                                    FragmentManager fragmentManager = getSupportFragmentManager();
                                    Fragment newFragment = new WebViewFragment();

                                    newFragment.setArguments(args);

                                    FragmentTransaction transaction = fragmentManager.beginTransaction();
                                    transaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);

                                    // Show it in the content frame
                                    transaction.replace(R.id.content_frame, newFragment, "WebViewFragmentTag");
                                    // Added to the back stack so that Back, in onBackPressed, pops
                                    // it and restores the logo.
                                    transaction.addToBackStack(null);

                                    // Commit the transaction
                                    transaction.commit();
                                }
                            });
                        } else {
                            topPanel.setOnClickListener(null);
                        }
                    }

                    usagePanel.showPanel();
                } else {
                    // Non-prepaid types clear the usage values and always collapse the details.
                    usagePanel.resetValues();
                    accountStatusActionButton.setVisibility(View.GONE);
                    collapse = true;

                    accountStatusDescriptionView.setText(TextUtils.isEmpty(accountStatus.text) ? getString(R.string.default_value) : Html.fromHtml(accountStatus.text));

                    TypedValue outValue = new TypedValue();

                    // API Level 21+ only
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        getTheme().resolveAttribute(
                                android.R.attr.selectableItemBackgroundBorderless, outValue, true);
                    }

                    if (topPanel != null) {

                        topPanel.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // An app package without an action: launch the app, else open its URL, else its store page
                                if (!TextUtils.isEmpty(accountStatus.actionPkg) && TextUtils.isEmpty(accountStatus.action)) {

                                    PackageManager pm = getPackageManager();
                                    // getLaunchIntentForPackage returns null when the package is
                                    // not installed or has no launcher activity, which leads to
                                    // the URL branch or the store branch.
                                    Intent launcher = pm.getLaunchIntentForPackage(accountStatus.actionPkg);
                                    if (launcher != null) {

                                        if (!TextUtils.isEmpty(accountStatus.actionClass)) {
                                            // actionClass is relative to the package. For example,
                                            // package pkg with class Main targets pkg.Main.
                                            launcher.setClassName(accountStatus.actionPkg, accountStatus.actionPkg + "." + accountStatus.actionClass);
                                        }

                                        // Start the app in its own task
                                        launcher.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        try {
                                            startActivity(launcher);
                                        } catch (Exception e) {
                                            Log.e(TAG, "Can't launch activity ", e);
                                        }

                                    } else if (!TextUtils.isEmpty(accountStatus.actionUrl)) {

                                        String effUrl = accountStatus.actionUrl; // assuming it is regular URL
                                        if (!TextUtils.isEmpty(accountStatus.tokenPrefix) && !TextUtils.isEmpty(accountStatus.type) && accountStatus.type.equalsIgnoreCase("PREPAID")) {
                                            // UrlSigner is applied only when a token prefix is
                                            // present and the type is PREPAID. Otherwise actionUrl
                                            // is opened as it is.
                                            effUrl = UrlSigner.signUrl(accountStatus.actionUrl, accountStatus.tokenPrefix);
                                        }

                                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(effUrl));

                                        try {
                                            startActivity(intent);
                                        } catch (ActivityNotFoundException e) {
                                            Log.w(TAG, "No valid browser on the device");
                                            Toast.makeText(BaseFragmentActivity.this, "Browser required to view", Toast.LENGTH_SHORT).show();
                                        }


                                    } else {
                                        Intent intent = new Intent (Intent.ACTION_VIEW );
                                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        // Used when the app cannot be launched and there is no
                                        // URL: it opens the market details page for actionPkg.
                                        intent .setData(Uri.parse ("market://details?id=" + accountStatus.actionPkg ));
                                        startActivity (intent);
                                    }


                                } else if ((!TextUtils.isEmpty(accountStatus.actionUrl) || !TextUtils.isEmpty(accountStatus.action))) {
                                    // A WEBVIEW action shows actionUrl in the app, as the prepaid
                                    // panel does. Any other action is started as an intent
                                    // instead.
                                    if (!TextUtils.isEmpty(accountStatus.action) && accountStatus.action.equalsIgnoreCase("WEBVIEW")) {
                                        Bundle args = new Bundle();
                                        args.putString("WebViewURLKey", accountStatus.actionUrl);

                                        // Create the web view fragment
                                        FragmentManager fragmentManager = getSupportFragmentManager();
                                        Fragment newFragment = new WebViewFragment();

                                        newFragment.setArguments(args);

                                        FragmentTransaction transaction = fragmentManager.beginTransaction();
                                        transaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);

                                        // Show it in the content frame
                                        transaction.replace(R.id.content_frame, newFragment, "WebViewFragmentTag");
                                        transaction.addToBackStack(null);

                                        // Commit the transaction
                                        transaction.commit();
                                    } else {

                                        // With no action set, ACTION_VIEW is used. For example, a
                                        // URL alone opens in whatever app handles viewing it.
                                        String effAction;
                                        if (TextUtils.isEmpty(accountStatus.action)) {
                                            effAction = Intent.ACTION_VIEW;
                                        } else {
                                            effAction = accountStatus.action;
                                        }

                                        // Without a URL the intent carries only the action.
                                        final Intent intent = TextUtils.isEmpty(accountStatus.actionUrl) ?
                                                new Intent(effAction) : new Intent(effAction, Uri.parse(accountStatus.actionUrl));
                                        try {
                                            startActivity(intent);
                                        } catch (ActivityNotFoundException e) {
                                            Log.w(TAG, "No valid browser on the device");
                                            Toast.makeText(BaseFragmentActivity.this, "Browser required to view", Toast.LENGTH_SHORT).show();

                                        }
                                    }
                                } else {
                                    Log.w(TAG, "No actions associated the myaccountstatus. Unable to launch application, URL or Google Play package installer.");
                                }
                            }
                        });

                    }

                    // Hide the usage panel for these account types
                    if (!TextUtils.isEmpty(accountStatus.type) &&
                            (accountStatus.type.equalsIgnoreCase("WIFI")
                                    || accountStatus.type.equalsIgnoreCase("SYMETIA"))) {
                        usagePanel.hidePanel();
                    } else {
                        usagePanel.showPanel();
                    }

                }

                // True for every non-prepaid type, and for a prepaid type whose button was hidden
                // before.
                if (collapse) {
                    fullDetailsContainer.setVisibility(View.GONE);
                    accountStatusActionButton.setText(getString(R.string.button_text_press_for_more_info));
                    ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) accountStatusPanel.getLayoutParams();
                    params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    accountStatusPanel.setLayoutParams(params);
                }
            }
        }
    }

    /**
     * Fills the same status panel from getmorestatus while the get-more section is selected:
     * title, text, no details button and no top-panel tap. PREPAID requests prepaid data, forcing
     * a refresh unless the update was automatic. WIFI hides the usage panel; other types reset its
     * values and show it. The details area is collapsed every time.
     */
    private void updateGetMoreStatus(Boolean automatic) {
        if (isGetMoreSectionSelected()) {
            ContentFeed accountStatusFeed = (ContentFeed) ObjectStore.get("getmorestatus");
            if (accountStatusFeed != null && accountStatusFeed.content != null && accountStatusFeed.content.size() != 0) { // hit
                final BaseBrickViewData moreActionContent = (BaseBrickViewData) accountStatusFeed.content.get(0);

                if (DEBUG_ENABLED) {
                    Log.d(TAG, String.format("Get more status (type) is: %s", moreActionContent.type));
                }

                accountStatusTitleView.setText(TextUtils.isEmpty(moreActionContent.title) ? getString(R.string.default_value) : Html.fromHtml(moreActionContent.title));
                accountStatusDescriptionView.setText(TextUtils.isEmpty(moreActionContent.text) ? getString(R.string.default_value) : Html.fromHtml(moreActionContent.text));
                // The details button is hidden for get more whatever the type.
                accountStatusActionButton.setVisibility(View.GONE);

                // The account section's action is set on the top panel, so it is taken off there
                topPanel.setOnClickListener(null);


                // if prepaid
                if (!TextUtils.isEmpty(moreActionContent.type) && moreActionContent.type.equalsIgnoreCase("PREPAID")) { // prepaid

                    // Ask for the prepaid content to be fetched
                    GetPrepaidEvent prepaidEvent = new GetPrepaidEvent();
                    // Check to see if the update was automatic or if the user has executed a Pull to Refresh
                    if (!automatic) {
                        prepaidEvent.forceRefresh = true;
                    }
                    BusProvider.getBus().post(prepaidEvent);

                    usagePanel.showPanel();
                } else {
                    usagePanel.resetValues();
                    // Only WIFI hides the usage panel here, whereas updateAccountStatus also hides
                    // it for SYMETIA.
                    if (!TextUtils.isEmpty(moreActionContent.type) && moreActionContent.type.equalsIgnoreCase("WIFI")) {
                        usagePanel.hidePanel();
                    } else {
                        usagePanel.showPanel();
                    }
                }


                // Hide the full details panel
                fullDetailsContainer.setVisibility(View.GONE);
                accountStatusActionButton.setText(getString(R.string.button_text_press_for_more_info));
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) accountStatusPanel.getLayoutParams();
                params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                accountStatusPanel.setLayoutParams(params);
            }
        }
    }

    /**
     * Static, and it posts on the static eventBus. Nothing is posted until a myaccount feed is in
     * the ObjectStore.
     */
    private static void requestAccountUpdateCheck(boolean notifyUpdate) {

        // Request an update of the account details
        ContentFeed contentFeed = (ContentFeed) ObjectStore.get("myaccount");
        // The request reuses the stored feed's contentType and contentURL.
        if (contentFeed != null) {
            Object ev =
                    notifyUpdate ? new RequestNetworkNotifyUpdateEvent(contentFeed.contentType, contentFeed.contentURL, false, true)
                            : new RequestNetworkCheckForUpdateEvent(contentFeed.contentType, contentFeed.contentURL);
            // true posts RequestNetworkNotifyUpdateEvent and false posts
            // RequestNetworkCheckForUpdateEvent.
            eventBus.post(ev);
        }
    }

    // Show the no-connectivity message and hide the usage details
    private void showNoConnectivityStatus() {

        // The get-more section shows its own status text instead of the no-connectivity text.
        if (!isGetMoreSectionSelected()) {
            accountStatusTitleView.setText(getString(R.string.account_status_no_connectivity_title));
            accountStatusDescriptionView.setText(getString(R.string.account_status_no_connectivity_description));
        } else {
            accountStatusTitleView.setText(getString(R.string.get_more_status_title));
            accountStatusDescriptionView.setText(getString(R.string.get_more_status_description));
        }
        accountStatusActionButton.setVisibility(View.GONE);
        // Removes any click set on the status panel itself. The top panel's click is removed
        // further down.
        accountStatusPanel.setOnClickListener(null);
        // Hide the full details panel
        fullDetailsContainer.setVisibility(View.GONE);
        accountStatusActionButton.setText(getString(R.string.button_text_press_for_more_info));
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) accountStatusPanel.getLayoutParams();
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        accountStatusPanel.setLayoutParams(params);
        // Hide usage panels
        usagePanel.hidePanel();
        // turn off account center launcher
        topPanel.setOnClickListener(null);
    }

    /**
     * Returns the list index of the first section whose contentType equals cType exactly, case
     * included, or -1 for a null cType or no match. For example, types [null, myaccount] with
     * myaccount give 1, and MyAccount gives -1.
     */
    private int indexOfContentType(String cType) {
        for (SectionItem s : sectionItems) {
            // sectionItems.indexOf(s) then gives s's position, since the loop has just reached it.
            if (cType != null && cType.equals(s.applicationSection.contentType)) {
                return sectionItems.indexOf(s);
            }
        }
        return -1;
    }

    /**
     * Same exact match as indexOfContentType. A null cType is never found, which is why
     * loadNavConfig keeps every section that has no contentType.
     */
    private boolean hasContentType(String cType) {
        for (SectionItem s : sectionItems) {
            if (cType != null && cType.equals(s.applicationSection.contentType)) {
                return true;
            }
        }
        return false;
    }

    private boolean isAccountSectionSelected() {
        // False with no sections or no current position, for example -1 before the first panel;
        // otherwise a case-insensitive comparison of the current section's contentType. The two
        // checks below work the same way.
        return sectionItems.size() > 0 && currentNavDrawerPosition >= 0 ? "myaccount".equalsIgnoreCase(sectionItems.get(currentNavDrawerPosition).applicationSection.contentType) : false;
    }

    private boolean isGetMoreSectionSelected() {
        return sectionItems.size() > 0 && currentNavDrawerPosition >= 0 ? "getmore".equalsIgnoreCase(sectionItems.get(currentNavDrawerPosition).applicationSection.contentType) : false;
    }

    private boolean isAboutSectionSelected() {
        return sectionItems.size() > 0 && currentNavDrawerPosition >= 0 ? "aboutPanel".equalsIgnoreCase(sectionItems.get(currentNavDrawerPosition).applicationSection.contentType) : false;
    }

    // Interface to get info to Adapter ---------------------------------------
    public interface DrawerPositionProvider {
        /**
         * Read by the adapter when it draws the drawer, so the values reflect the last
         * setNavSelection.
         */
        int getGroupPosition();

        int getChildPosition();

        ExpandableListView getDrawerListView();
    }

    /**
     * Handles group click event.<br>
     * Selects the clicked group and opens its panel.
     */
    public final class DrawerGroupClickListener implements ExpandableListView.OnGroupClickListener {                  // Drawer list view (group)'s on click event

        @Override
        public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
            // A tap on a group is a deliberate selection, so the panel opens even if it is the
            // current one.
            suppressNavSelection = false;

            setNavSelection(groupPosition, -1);
            openNavPanel(groupPosition);    // Launch a fragment to display the right content

            // Returning false lets the list also expand or collapse the group.
            return false;
        }
    }

    public final class DrawerChildClickListener implements ExpandableListView.OnChildClickListener {

        @Override
        public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {

            if (DEBUG_ENABLED) {
                Log.d(TAG, String.format(".DrawerChildItemClickListener.onChildClick()...groupPosition: %d, childPosition: %d, mCurrentNavDrawerPosition: %d", groupPosition, childPosition, currentNavDrawerPosition));
            }

            // A child click records its section directly without openNavPanel and puts the content
            // into lower_container, as a group click does. Returning true consumes the click.
            currentNavDrawerPosition = groupPosition; // Set the Navigation Drawer to selected position on Child click too

            // Highlights the tapped category under its section.
            setNavSelection(groupPosition, childPosition);

            SectionItem sItem = navDrawerAdapter.getGroupItem(groupPosition);
            ArticleItem item = navDrawerAdapter.getChildItem(groupPosition, childPosition);

            // update the main content by replacing fragments
            FragmentManager fragmentManager = getSupportFragmentManager();

            // Empties the whole back stack, for example an open web view, before the category
            // content goes in.
            if (fragmentManager.getBackStackEntryCount() > 0) {
                fragmentManager.popBackStack(fragmentManager.getBackStackEntryAt(0).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }

            // The category's type and feed URL drive the fragment, with the section's own
            // contentType and fragmentType passed alongside.
            Fragment detailFragment = ContentBricksFragment.newInstance(item.category, item.feedURL, sItem.applicationSection.contentType, sItem.applicationSection.fragmentType);
            fragmentManager.beginTransaction()
                    .replace(R.id.lower_container, detailFragment)
                    .commit();

            resetToolbarTitle();

            drawerLayout.closeDrawer(navigationView);

            // reset, discard any full details showing
            if (fullDetailsContainer.getVisibility() == View.VISIBLE) {
                collapseAccountDetails();
            }

            launchedFromIntent = false;    // clear the launch-from-intent flag

            return true;
        }
    }

    /**
     * A drawer child for one content category of a section. category and feedURL select the
     * content, and label and viewOrder are for display.
     */
    public final class ArticleItem {
        String category;
        String feedURL;
        public String label;    // Article content title
        private int viewOrder;
        /**
         * Both colours are resolved from the activity's theme attributes when the item is created,
         * so they follow the theme set in onCreate.
         */
        private int textcolor = UiHelper.getThemeAttribute(getBaseContext(), R.attr.unselectedText);
        private int childBackgroundColor = UiHelper.getThemeAttribute(getBaseContext(), R.attr.left_nav_child_background);

        public ArticleItem(String category, String url, String label, int viewOrder) {
            this.category = category;
            if (url != null) {
                this.feedURL = url;
            }
            this.label = label;
            this.viewOrder = viewOrder;
        }
    }

    /**
     * A drawer group built from one configured application section, keeping that section for
     * contentType, contentURL and fragmentType lookups.
     */
    public final class SectionItem {
        ApplicationSections applicationSection; // Application panel's configuration
        public String iconUrl;  // Icon to represent the section in the navigation drawer
        public OmnitureScreen omnitureScreen;
        public String label;    // Panel title to label in the navigation drawer
        int viewOrder;

        public SectionItem(ApplicationSections iApplicationSection) {
            this.applicationSection = iApplicationSection;
            // A missing icon URL becomes the empty string.
            this.iconUrl = iApplicationSection.iconURL != null ? iApplicationSection.iconURL : "";
            this.label = iApplicationSection.title;
            this.omnitureScreen = iApplicationSection.omnitureScreen;
            this.viewOrder = iApplicationSection.viewOrder;
        }
    }
}

/*
 * Hosts the onboarding screen: it binds to FoundationService, registers on the shared Otto bus,
 * and shows one OnboardingFragment once the application reports it is initialised. If SymetiaApp
 * is already initialised at onCreate, display flags are read at once and the fragment is added in
 * onPostCreate. Otherwise the DbAndInitialisationDoneEvent handler replays whichever of those
 * steps the lifecycle has already passed, tracked by mIsCreated and postCreated. A BOUND
 * bind-state callback from the application listener also shows the fragment, and Adobe lifecycle
 * collection follows resume and pause.
 */
package com.symetia.products.telstraone;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;

import au.com.boost.products.boostgo.R;

import com.adobe.mobile.Config;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;
import com.symetia.products.telstraone.events.DbAndInitialisationDoneEvent;
import com.symetia.products.telstraone.panels.OnboardingFragment;
import com.symetia.products.telstraone.service.FoundationService;
import com.symetia.products.telstraone.service.FoundationServiceConnection;
import com.symetia.products.telstraone.service.ServiceStateListener;
import com.symetia.products.telstraone.service.ServiceStateValidator;
import com.symetia.products.telstraone.util.BusProvider;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

@SuppressLint("LongLogTag")
public class OnboardingFragmentActivity extends AppCompatActivity implements LoaderManager.LoaderCallbacks<Cursor>, ServiceStateListener {
    /**
     * Static, but reassigned from BusProvider on every onCreate; each instance registers itself
     * there and unregisters in onDestroy.
     */
    private static Bus eventBus;
    private Handler mHandler = new Handler();
    private FoundationServiceConnection serviceConnection;
    private Bundle savedInstanceState;
    private LayoutInflater mLayoutInflater;

    /**
     * Guards only the bind-state path; the other paths rely on the fragment tag lookup in
     * showStepOneFragment.
     */
    private boolean stepOneShown = false;
    /**
     * Copied from SymetiaApp.mInitialised at creation and set to true by the bus event; it gates
     * flag reading, fragment display in onPostCreate and whether the options menu is shown.
     */
    private boolean appInitialised = false;
    /**
     * This and postCreated record which lifecycle steps have run, so the initialisation event
     * repeats only those steps.
     */
    private boolean mIsCreated = false;
    private boolean postCreated = false;
    private boolean resumed = false;
    /**
     * Set once the menu has been prepared, so the event handler knows a hidden menu needs
     * refreshing.
     */
    private boolean optionsMenuPrepared = false;
    private boolean isTabletPortrait = false;
    private boolean isTabletLandscape = false;
    private String lastTag = null;

    @Override
    public final Loader<Cursor> onCreateLoader(final int id, final Bundle args) {
        // No loader is supplied for any id.
        return null;
    }

    @Override
    public final void onLoadFinished(final Loader<Cursor> loader, final Cursor data) {
    }

    @Override
    public final void onLoaderReset(final Loader<Cursor> loader) {

    }


    @Override
    protected void attachBaseContext(final Context newBase) {
        // Wrapping the base context lets Calligraphy apply its fonts to views inflated by this
        // activity.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.base_onboarding);
        final Intent serviceIntent = new Intent(this, FoundationService.class);
        this.serviceConnection = new FoundationServiceConnection(this);
        // BIND_AUTO_CREATE creates the service if it is not running; the binding is released in
        // onDestroy.
        bindService(serviceIntent, this.serviceConnection, Context.BIND_AUTO_CREATE);
        eventBus = BusProvider.getBus();
        eventBus.register(this);
        this.savedInstanceState = savedInstanceState;
        this.appInitialised = ((SymetiaApp) getApplication()).mInitialised;
        // When initialisation is still pending, the bus event reads these flags later instead.
        if (appInitialised) readDisplayFlags();
        mIsCreated = true;
    }

    @Override
    public void onStart() {
        // The application listener is added here and removed in onStop, so bind-state callbacks
        // arrive only while the activity is started.
        super.onStart();
        ((SymetiaApp) getApplication()).addListener(this);
    }

    @Override
    protected void onPostCreate(final Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (appInitialised) showStepOneFragment();
        postCreated = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // This call is paired with Config.pauseCollectingLifecycleData() in onPause.
        Config.collectLifecycleData();
        resumed = true;
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu pMenu) {
        optionsMenuPrepared = true;
        // Returning false while uninitialised keeps the menu hidden; the event handler invalidates
        // it so this runs again and returns the super result.
        return appInitialised && super.onPrepareOptionsMenu(pMenu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    /**
     * Titles passed here are discarded, so the activity title is never changed through this
     * method.
     */
    @Override
    public void setTitle(final CharSequence title) {
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onPause() {
        super.onPause();
        Config.pauseCollectingLifecycleData();
    }

    @Override
    public void onStop() {
        super.onStop();

        ((SymetiaApp) getApplication()).removeListener(this);
    }

    @Override
    public void onDestroy() {
        if (this.serviceConnection != null) unbindService(this.serviceConnection);
        eventBus.unregister(this);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public final void onLifecycleChanged(final SymetiaApp.ServiceState newState, final SymetiaApp.ServiceBindState bindState) {
        // Each lifecycle change is only passed to the validator; nothing else in this activity
        // reacts to it.
        ServiceStateValidator.validateTransition(newState, bindState);
    }

    @Override
    public final void onBindStateChanged(final SymetiaApp.ServiceBindState newBindState) {
        // Any bind state other than BOUND is ignored.
        if (SymetiaApp.ServiceBindState.BOUND.equals(newBindState)) { //we just want bound here.
            if (!stepOneShown) {
                // The flag is set before showing, so later BOUND callbacks on this instance add
                // nothing.
                stepOneShown = true;
                showStepOneFragment();
            }
        }
    }

    private final void readDisplayFlags() {
        // Both values come from resource qualifiers and are only stored here.
        this.isTabletPortrait = getResources().getBoolean(R.bool.isTabletPortrait);
        this.isTabletLandscape = getResources().getBoolean(R.bool.isTabletLandscape);
        mLayoutInflater = getLayoutInflater();
    }

    private final void showStepOneFragment() {
        // The tag lookup stops a second copy being added when several paths fire, for example
        // onPostCreate and then the bind callback, or a recreated activity whose fragment manager
        // restored the step.
        if (getSupportFragmentManager().findFragmentByTag("stepOne") == null) {
            final String stepOneTag = "stepOne";
            final Fragment stepOneFragment = OnboardingFragment.newInstance();
            final Bundle stepOneFragmentContextArgs = new Bundle();
            final Intent startIntent = getIntent();
            // The launch action and the panelID extra are passed through as they are; either may
            // be null.
            stepOneFragmentContextArgs.putString("LAUNCH_ACTION", startIntent.getAction());
            stepOneFragmentContextArgs.putString("panelID", startIntent.getStringExtra("panelID"));
            stepOneFragment.setArguments(stepOneFragmentContextArgs);
            final FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.content_frame, stepOneFragment, stepOneTag);
            // The transaction goes on the back stack under the same tag, but onBackPressed
            // finishes the activity instead of popping it. The initialisation event may come
            // after the state was saved (the user left during startup): a recreated activity
            // adds the step again in onPostCreate.
            ft.addToBackStack(stepOneTag);
            ft.commitAllowingStateLoss();
        }
    }

    // Runs the setup steps that were skipped while initialisation was still pending.
    @Subscribe
    public void onDbAndInitialisationDoneEvent(final DbAndInitialisationDoneEvent event) {
        appInitialised = true;
        // Flags are read here only if onCreate has finished; otherwise onCreate reads them itself
        // because appInitialised is already true.
        if (mIsCreated) {
            readDisplayFlags();
        }
        if (postCreated) {
            showStepOneFragment();
        }
        // Invalidating makes onPrepareOptionsMenu run again, and it now returns true, so the menu
        // appears; on versions below Honeycomb no invalidation is requested here.
        if (optionsMenuPrepared && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) getDelegate().invalidateOptionsMenu();
    }
}

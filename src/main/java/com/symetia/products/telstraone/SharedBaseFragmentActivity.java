/*
 * Hosts the app's navigation drawer and content area, building the drawer sections from the cached
 * config feed and showing a ContentBricksFragment or WeatherBricksFragment for the chosen entry.
 * Drawer setup and first navigation wait for three signals that can arrive in any order: the
 * DbAndInitialisationDoneEvent on the Otto bus, the FoundationService reporting BOUND, and
 * onPostResume. Boolean flags record which lifecycle callbacks have already run, so the DB event
 * handler can redo the drawer work they had to skip. An OPEN_PANEL launch intent is turned into a
 * pending drawer position, which resumeAfterServiceReady or the config feed's arrival then opens.
 * showNavPanel only navigates when mSkipNavigation has just been cleared, and it sets the flag
 * again before returning.
 */
package com.symetia.products.telstraone;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;

import au.com.boost.products.boostgo.R;

import com.adobe.mobile.Config;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;
import com.symetia.products.telstraone.adapters.SharedNavDrawerAdapter;
import com.symetia.products.telstraone.db.data.ApplicationSections;
import com.symetia.products.telstraone.db.data.ConfigData;
import com.symetia.products.telstraone.db.data.ContentCategory;
import com.symetia.products.telstraone.db.data.ContentFeed;
import com.symetia.products.telstraone.db.data.INetworkSupplied;
import com.symetia.products.telstraone.db.data.NetworkResponseStatus;
import com.symetia.products.telstraone.db.data.OmnitureScreen;
import com.symetia.products.telstraone.events.DbAndInitialisationDoneEvent;
import com.symetia.products.telstraone.events.NetworkStatusEventBase;
import com.symetia.products.telstraone.panels.ContentBricksFragment;
import com.symetia.products.telstraone.panels.WeatherBricksFragment;
import com.symetia.products.telstraone.panels.WebViewFragment;
import com.symetia.products.telstraone.service.FoundationService;
import com.symetia.products.telstraone.service.FoundationServiceConnection;
import com.symetia.products.telstraone.service.ServiceStateListener;
import com.symetia.products.telstraone.service.ServiceStateValidator;
import com.symetia.products.telstraone.util.BusProvider;
import com.symetia.products.telstraone.util.OmnitureTracker;
import com.symetia.products.telstraone.util.UiHelper;
import com.symetia.products.telstraone.util.ObjectStore;
import com.symetia.products.telstraone.util.ThemeManager;

import java.util.ArrayList;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Implements ServiceStateListener so the application can report service bind changes, but only
 * between onStart, which adds the listener, and onStop, which removes it.
 */
public class SharedBaseFragmentActivity extends AppCompatActivity implements ServiceStateListener
{

    private static final String TAG = SharedBaseFragmentActivity.class.getSimpleName();
    private LayoutInflater mLayoutInflater;
    protected Handler mHandler;
    protected DrawerLayout mDrawerLayout;
    /**
     * Created only in initDrawer, so it is null until the DB event has arrived; onPostCreate and
     * the DB handler check the readiness flags before calling syncState.
     */
    protected ActionBarDrawerToggle mDrawerToggle;
    private SharedNavDrawerAdapter mNavAdapter;
    private LinearLayout mLeftFrame;
    protected FoundationServiceConnection mFoundationConnection;
    /**
     * Set true by onBindStateChanged on BOUND and never set back to false in this class.
     */
    private boolean mServiceBound;

    private CharSequence mDrawerTitle;
    private CharSequence mFavoritesTitle;
    protected CharSequence mTitle;
    /**
     * mDbReady is set by the DB event. mIsCreated, mPostCreated, mOptionsMenuPrepared and
     * mPostResumed tell the DB handler which lifecycle steps already ran, so it can redo the
     * drawer work they skipped.
     */
    private boolean mDbReady;
    private boolean mIsCreated;
    private boolean mPostCreated;
    private boolean mResumed;
    private boolean mPostResumed;
    private boolean mOptionsMenuPrepared;

    /**
     * Makes the restore-or-default branch of resumeAfterServiceReady run at most once per activity
     * instance.
     */
    private boolean mIsComingBack;
    /**
     * Gate checked by the section path of showNavPanel. It starts true, callers clear it just
     * before a navigation they mean to happen, and showNavPanel sets it true again at the end.
     */
    private boolean mSkipNavigation;
    /**
     * Index into menuItems of the section shown, or -1 for none; it is saved in
     * onSaveInstanceState and read back in initDrawer.
     */
    private int mCurrentNavDrawerPosition;
    private String mCurrentNavDrawerTitle;
    /**
     * Kept because initDrawer, which restores the drawer position from it, may run well after
     * onCreate.
     */
    private Bundle mSavedInstanceState;
    /**
     * True once a launch intent has been acted on. onCreate, onStart, onResume and the config
     * handler skip readLaunchIntent while it is set, and showNavPanel and child clicks set it back
     * to false.
     */
    private Boolean intentHandled;
    /**
     * Position from a launch intent that still waits to be opened, or -1 when there is none.
     */
    private int mLaunchNavDrawerPosition;
    private int indexToFragment;
    /**
     * 401 marks a pending weather-details launch, which showNavPanel handles before any section;
     * -1 means no such launch.
     */
    private int launchType;
    private Bundle weatherDetailBundle;

    /**
     * Parallel lists: menuChildItems.get(i) holds the child entries of menuItems.get(i).
     * loadNavItems keeps them aligned by adding exactly one child list for each group.
     */
    protected ArrayList<DrawerGroupItem> menuItems;
    protected ArrayList<ArrayList<DrawerChildItem>> menuChildItems;
    private ExpandableListView mDrawerChildList;
    /**
     * Current selection that the adapter reads through NavDrawerState; -1 means nothing selected.
     */
    private int mGroupPosition;
    private int mChildPosition;

    private boolean mIsTabletLandscape;

    /**
     * Static, so it is shared by every instance of this class; each onCreate sets it again from
     * BusProvider.
     */
    protected static Bus bus;
    protected Object busSubscriber;  // registration helper object that forwards bus events to this activity

    public SharedBaseFragmentActivity()
    {
        mDbReady = false;
        mIsCreated = false;
        mPostCreated = false;
        mResumed = false;
        mPostResumed = false;
        mOptionsMenuPrepared = false;

        mServiceBound = false;
        mIsComingBack = false;
        mSkipNavigation = true;
        mCurrentNavDrawerPosition = -1;
        mCurrentNavDrawerTitle = "";
        intentHandled = false;
        mLaunchNavDrawerPosition = -1;
        indexToFragment = -1;
        launchType = -1;
        weatherDetailBundle = null;
        // Handler() binds to the Looper of the thread that constructs the activity.
        mHandler = new Handler();

        mGroupPosition = -1;
        mChildPosition = -1;

        mIsTabletLandscape = false;

        menuItems = new ArrayList<>();
        menuChildItems = new ArrayList<>();
    }

    @Override
    protected void attachBaseContext(Context newBase)
    {
        // Wrapping the base context lets Calligraphy apply its fonts to every view this activity
        // inflates.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The theme has to be set before super.onCreate and setContentView, or the inflated layout
        // would not use it.
        setTheme(ThemeManager.getThemeResId(this));
        super.onCreate(savedInstanceState);
        setContentView(R.layout.base);
        // Back uses the drawer before the DB event has run initDrawer
        mDrawerLayout = (DrawerLayout)findViewById(R.id.drawer_layout);

        // Stays null until initDrawer runs, so onNetworkStatusEventBase ignores config events that
        // come before the drawer exists.
        mNavAdapter = null;

        // Only this object is registered on the bus; it passes each event to the activity's
        // handler of the same name.
        busSubscriber = new Object()
        {
            @Subscribe
            public final void onNetworkStatusEventBase(NetworkStatusEventBase event)
            {
                SharedBaseFragmentActivity.this.onNetworkStatusEventBase(event);
            }

            @Subscribe
            public final void onDbAndInitialisationDoneEvent(DbAndInitialisationDoneEvent event)
            {
                SharedBaseFragmentActivity.this.onDbAndInitialisationDoneEvent(event);
            }
        };
        bus = BusProvider.getBus();
        // Registered here and unregistered in onDestroy, so events reach the activity for its
        // whole created lifetime.
        bus.register(busSubscriber);

        Intent intent = new Intent(this, FoundationService.class);
        mFoundationConnection = new FoundationServiceConnection(this);
        // BIND_AUTO_CREATE starts the service if needed. The connection's progress reaches
        // onBindStateChanged through the application's listener.
        bindService(intent, mFoundationConnection, Context.BIND_AUTO_CREATE);

        // initDrawer runs now if the DB is already ready. Otherwise it runs from
        // onDbAndInitialisationDoneEvent, which finds mIsCreated true.
        mSavedInstanceState = savedInstanceState;

        if (mDbReady)
        {
            initDrawer();
        }
        // readLaunchIntent also runs from onStart and onResume. intentHandled and setIntent(null) make
        // sure a launch intent is acted on only once.
        if (!intentHandled)
        {
            readLaunchIntent();
        }

        // Set last, so a DB event that arrives after this point knows it must build the drawer
        // itself.
        mIsCreated = true;
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // register service lifecycle listener...
        ((SymetiaApp)getApplication()).addListener(this);

        if (!intentHandled)
        {
            readLaunchIntent();
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);

        if (mDbReady)
        {
            // syncState needs the toggle built by initDrawer. If the DB is not ready yet, the DB
            // handler calls it after checking mPostCreated.
            mDrawerToggle.syncState();
        }
        mPostCreated = true;

    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Starts lifecycle data collection; onPause pauses it.
        Config.collectLifecycleData();

        if (!intentHandled)
        {
            readLaunchIntent();
        }

        mResumed = true;

    }

    @Override
    protected void onPostResume()
    {
        super.onPostResume();

        if (mDbReady)
        {
            // Navigation needs the DB to be ready, the service bound and onPostResume to have run.
            // Whichever of onPostResume, onBindStateChanged and the DB handler comes last calls
            // the resume logic.
            resumeIfReady();
        }

        mPostResumed = true;

    }

    /**
     * Turns an OPEN_PANEL intent's panelID extra into a pending drawer position by matching
     * section contentTypes. For example, "news_world" contains "news_" and resolves to the index
     * of the section whose contentType is "config_newscategories". Each branch that matches sets
     * intentHandled and clears the activity's intent, so later calls find nothing to read. A
     * panelID that matches no branch leaves the intent in place, and it is read again on each
     * onStart and onResume.
     */
    private void readLaunchIntent()
    {

        Intent intent = getIntent();

        if (intent != null && !TextUtils.isEmpty(intent.getAction()) && intent.getAction()
                .equalsIgnoreCase("com.symetia.products.telstraone.OPEN_PANEL"))
        {
            String panelId = intent.getStringExtra("panelID");
            if (panelId == null)
            {
                // A missing panelID becomes empty, which matches no branch below.
                panelId = "";
            }
            // A panel is looked up among the config's sections, so until they are loaded (the
            // seeded ones have no contentType) the intent is left for the config's arrival to
            // read. The weather details need no section.
            if (!panelId.equalsIgnoreCase("weatherdata") && (menuItems.isEmpty() || menuItems.get(0).section.contentType == null))
            {
                return;
            }
            if (panelId.equalsIgnoreCase("myaccount"))
            {

                // Track in Omniture
                String omnitureSection =
                        intent.getStringExtra("omniture_section");
                String omnitureAction =
                        intent.getStringExtra("omniture_action");
                String omnitureDetail =
                        intent.getStringExtra("omniture_detail");
                // The three tracking extras are passed on as read and may be null.
                OmnitureTracker.trackAction(omnitureSection, omnitureAction, omnitureDetail);

                // findNavIndex matches exactly, case included, so this gives -1 when no section's
                // contentType equals the panelID as given; resumeAfterServiceReady ignores a -1
                // position.
                mLaunchNavDrawerPosition = findNavIndex(panelId);
                intentHandled = true;
                // Clearing the action and the activity's intent keeps onStart and onResume from
                // acting on this launch again.
                intent.setAction(null);
                setIntent(null);
            }
            if (panelId.contains("news_"))
            {

                // Track in Omniture
                String omnitureSection =
                        intent.getStringExtra("omniture_section");
                String omnitureAction =
                        intent.getStringExtra("omniture_action");
                String omnitureDetail =
                        intent.getStringExtra("omniture_detail");
                OmnitureTracker.trackAction(omnitureSection, omnitureAction, omnitureDetail);

                // Any news_ panel opens the news categories section itself, not one particular
                // category.
                mLaunchNavDrawerPosition = findNavIndex("config_newscategories");
                intentHandled = true;
                intent.setAction(null);
                setIntent(null);
            }

            if (panelId.contains("sports_"))
            {

                // Track in Omniture
                String omnitureSection =
                        intent.getStringExtra("omniture_section");
                String omnitureAction =
                        intent.getStringExtra("omniture_action");
                String omnitureDetail =
                        intent.getStringExtra("omniture_detail");
                OmnitureTracker.trackAction(omnitureSection, omnitureAction, omnitureDetail);

                mLaunchNavDrawerPosition = findNavIndex("config_sportscategories");
                intentHandled = true;
                intent.setAction(null);
                setIntent(null);
            }

            if (panelId.equalsIgnoreCase("weatherdata"))
            {

                // Track in Omniture
                String omnitureSection =
                        intent.getStringExtra("omniture_section");
                String omnitureAction =
                        intent.getStringExtra("omniture_action");
                String omnitureDetail =
                        intent.getStringExtra("omniture_detail");
                OmnitureTracker.trackAction(omnitureSection, omnitureAction, omnitureDetail);

                // launchType 401 makes the next showNavPanel show the weather fragment, whatever
                // position it is given.
                launchType = 401;
                // If no section has the contentType "weatherdata", this is -1. The details still
                // appear, because the default path in resumeAfterServiceReady calls showNavPanel,
                // which checks launchType before anything else.
                mLaunchNavDrawerPosition = findNavIndex(panelId);
                // The bundle becomes the WeatherBricksFragment's arguments in showNavPanel.
                weatherDetailBundle =
                        intent.getParcelableExtra("weatherdetail_bundle");
                intentHandled = true;
                setIntent(null);
            }
            if (panelId.equalsIgnoreCase("aboutPanel"))
            {

                mLaunchNavDrawerPosition = findNavIndex(panelId);
                intentHandled = true;
                intent.setAction(null);
                setIntent(null);
            }
        }

    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // The key, spelled as it is here, must match the one initDrawer reads back.
        outState.putInt("CurrentNavDrawerPostion", mCurrentNavDrawerPosition);
        // The title is always saved empty, so the restore path in resumeAfterServiceReady does not
        // call setTitle.
        outState.putString("CurrentNavDrawerTitle", "");
        // After a state save, resume work waits for the next onPostResume; a DB or bind event that
        // comes first will not start navigation.
        mPostResumed = false;
    }

    @Override
    public void onBackPressed()
    {
        // Back is offered first to a visible web view's history, then to the fragment back stack,
        // and only then to the drawer.
        boolean handled = false;

        // check for webviewpanel etc

        WebViewFragment fragWebView =
                (WebViewFragment)getSupportFragmentManager().findFragmentByTag("WebViewFragmentTag");

        if (fragWebView != null && fragWebView.isVisible())
        {
            if (fragWebView.goBack())
            {
                handled = true;
            }
        }

        if (!handled)
        {
            // At the root, a first Back opens the drawer and a second Back, with the drawer open,
            // finishes the activity.
            if (getSupportFragmentManager().getBackStackEntryCount() == 0)
            {
                // if the nav drawer is open then finish, else open it
                if (mDrawerLayout.isDrawerOpen(Gravity.LEFT))
                {
                    finish();
                }
                else
                {
                    mDrawerLayout.openDrawer(Gravity.LEFT);
                }
            }
            else
            {
                getSupportFragmentManager().popBackStack();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Recorded so the DB handler can invalidate the menu and have this method run again once
        // the drawer exists.
        mOptionsMenuPrepared = true;

        boolean isOpen = false;
        // Before the DB is ready this returns false, and Android then does not show the options
        // menu.
        if (mDbReady)
        {
            isOpen = mDrawerLayout.isDrawerOpen(mLeftFrame);
            return super.onPrepareOptionsMenu(menu);
        }
        return isOpen;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The action bar home/up action should open or close the drawer.
        if (item.getItemId() == android.R.id.home)
        {
            if (mDrawerLayout.isDrawerOpen(mLeftFrame))
            {
                mDrawerLayout.closeDrawer(mLeftFrame);
            }
            else
            {
                mDrawerLayout.openDrawer(mLeftFrame);
            }
        }
        switch (item.getItemId())
        {
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void setTitle(CharSequence title)
    {
        // Only stores the title. super is not called, so the window title itself is not changed
        // here.
        mTitle = title;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        // Pass any configuration change to the drawer toggle
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public void onPause()
    {
        super.onPause();

        Config.pauseCollectingLifecycleData();

    }

    @Override
    protected void onNewIntent(Intent intent) {
        // The following onResume reads this intent only if intentHandled is false.
        setIntent(intent);
        super.onNewIntent(intent);
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // unregister service lifecycle listener...
        ((SymetiaApp)getApplication()).removeListener(this);
    }

    @Override
    public void onDestroy()
    {
        // unbind from the service
        if (mFoundationConnection != null)
        {
            // mFoundationConnection is always set in onCreate before bindService.
            this.unbindService(mFoundationConnection);
        }

        // unregister with the Otto event bus
        bus.unregister(busSubscriber);

        super.onDestroy();
    }

    @Override
    public final void onLifecycleChanged(SymetiaApp.ServiceState newState, SymetiaApp.ServiceBindState bindState)
    {
        ServiceStateValidator.validateTransition(newState, bindState);
    }

    @Override
    public final void onBindStateChanged(SymetiaApp.ServiceBindState bindState)
    {
        // Only BOUND is acted on; any other bind state leaves mServiceBound as it was.
        if (SymetiaApp.ServiceBindState.BOUND.equals(bindState))
        {
            mServiceBound = true;

            // When the DB and onPostResume were already done, the bind is the last signal, so
            // navigation starts here.
            if (mDbReady && mPostResumed)
            {
                resumeAfterServiceReady();
            }
        }
    }

    /**
     * Builds the drawer: looks up its views, loads the sections, attaches the adapter, the click
     * listeners and the toggle, and reads back the saved position. It runs from onCreate when the
     * DB is ready, or from the DB handler.
     */
    private void initDrawer()
    {

        mIsTabletLandscape = getResources().getBoolean(R.bool.isTabletLandscape);

        try
        {
            mTitle = mDrawerTitle = getTitle();
            mFavoritesTitle = "Favorites";
            mDrawerLayout = (DrawerLayout)findViewById(R.id.drawer_layout);
            mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);

        }
        catch (Exception ex)
        {

        }

        mDrawerChildList = (ExpandableListView)findViewById(R.id.left_drawer);
        mLeftFrame = (LinearLayout)findViewById(R.id.left_frame);

        // The lists must be filled before the adapter is built on them; later reloads refill the
        // same list objects and then notify the adapter.
        loadNavItems();

        mLayoutInflater = getLayoutInflater();

        // Lets the adapter read the current selection and the list view whenever it draws, instead
        // of being handed them.
        NavDrawerState navState = new NavDrawerState()
        {
            @Override
            public final int getGroupPosition()
            {
                return mGroupPosition;
            }

            @Override
            public final int getChildPosition()
            {
                return mChildPosition;
            }

            @Override
            public final ExpandableListView getListView()
            {
                return mDrawerChildList;
            }
        };
        mNavAdapter = new SharedNavDrawerAdapter(this, menuItems, menuChildItems, navState);
        mNavAdapter.inflater = mLayoutInflater;
        mNavAdapter.notifyDataSetChanged();

        mDrawerChildList.setAdapter(mNavAdapter);
        mDrawerChildList.setOnGroupClickListener(new DrawerGroupClickListener());
        mDrawerChildList.setOnChildClickListener(new DrawerChildClickListener());

        // look up the menu icon theme attribute (the value is not used)
        @SuppressWarnings("unused") int menuIconId = UiHelper.getThemeAttribute(this.getBaseContext(), R.attr.menu_icon);

        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.string.drawer_open, R.string.drawer_close)
        {
            @Override
            public final void onDrawerClosed(View view)
            {
                super.onDrawerClosed(view);
            }

            @Override
            public final void onDrawerOpened(View view)
            {

                // Every opening of the drawer is tracked as a menu screen view.
                OmnitureTracker.trackScreenView(OmnitureTracker.menuScreen);
                super.onDrawerOpened(view);
            }
        };
        // The toggle receives the drawer's open and close events.
        mDrawerLayout.setDrawerListener(mDrawerToggle);

        if (mSavedInstanceState != null)
        {
            // This restored position is applied in resumeAfterServiceReady, and only when no
            // launch position is pending.
            mCurrentNavDrawerPosition = mSavedInstanceState.getInt("CurrentNavDrawerPostion");
            mCurrentNavDrawerTitle = mSavedInstanceState.getString("CurrentNavDrawerTitle");

        }

    }

    /**
     * Called from onPostResume and from the DB handler; navigation still waits here for the
     * service to be bound.
     */
    private void resumeIfReady()
    {
        if (mServiceBound)
        {
            resumeAfterServiceReady();
        }
    }

    /**
     * Chooses what to show first. For example, a launch for "myaccount" at index 2 selects group 2
     * and shows its panel. Without a launch, a restored position is highlighted, and otherwise the
     * account section is shown.
     */
    private void resumeAfterServiceReady()
    {

        // A pending launch takes priority over restoring the last position. Its value is a list
        // position, as findNavIndex gives.
        if (mLaunchNavDrawerPosition >= 0)
        {

            mSkipNavigation = false;

            setNavSelection(mLaunchNavDrawerPosition, -1);

            // Each entry loadNavItems adds is a non-null list, so this holds for any position in
            // range.
            if (menuChildItems.get(mLaunchNavDrawerPosition) != null)
            {
                showNavPanel(mLaunchNavDrawerPosition);
                mLaunchNavDrawerPosition = -1;
            }
        }
        else if (!mIsComingBack)
        {

            mIsComingBack = true;

            if (mCurrentNavDrawerTitle != null && !mCurrentNavDrawerTitle.equals(""))
            {
                setTitle(mCurrentNavDrawerTitle);
            }

            if (mCurrentNavDrawerPosition >= 0)
            {
                setNavSelection(mCurrentNavDrawerPosition, -1);

                showNavPanel(mCurrentNavDrawerPosition);
            }
            else
            {

                mSkipNavigation = false;

                // default to the account section, or the first one when it is not configured
                setNavSelection(Math.max(findNavIndex("myaccount"), 0), -1);

                showNavPanel(Math.max(findNavIndex("myaccount"), 0));
            }
        }
    }

    /**
     * Returns the list index of the first group with the given viewOrder. It returns 0 both for a
     * match at the start and for no match.
     */
    private int findNavIndexByOrder(int viewOrder)
    {
        int i = 0;
        for (DrawerGroupItem item : menuItems)
        {
            if (item.viewOrder == viewOrder)
            {
                return i;
            }
            i++;
        }
        return 0;
    }

    /**
     * Only updates the fields that NavDrawerState exposes; the notify makes the adapter redraw
     * with the new highlight.
     */
    private void setNavSelection(int groupPosition, int childPosition)
    {

        mChildPosition = childPosition;
        mGroupPosition = groupPosition;

        // set up click effects
        mNavAdapter.notifyDataSetChanged();
    }

    /**
     * Either shows a pending weather-details launch or opens the section at the given position. It
     * then clears all pending launch state, closes the drawer and sets mSkipNavigation again.
     */
    protected final void showNavPanel(int position)
    {

        Bundle args = new Bundle();
        Fragment fragment = null;

        FragmentManager fragmentManager = getSupportFragmentManager();

        if (launchType >= 0)
        {
            // Takes the launch position as the current one; this can be -1.
            mCurrentNavDrawerPosition = mLaunchNavDrawerPosition;
            switch (launchType)
            {
                case 401:

                    // Popping the first back stack entry inclusively empties the whole back stack.
                    if (fragmentManager.getBackStackEntryCount() > 0)
                    {
                        fragmentManager
                                .popBackStack(fragmentManager.getBackStackEntryAt(0).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    }

                    fragment = new WeatherBricksFragment();
                    fragment.setArguments(weatherDetailBundle);
                    // The "DETAILS" tag lets the section path tell that the weather details are on
                    // screen.
                    fragmentManager.beginTransaction().replace(R.id.content_frame, fragment, "DETAILS").commit();

                    setTitle("Weather");
                    // Highlights the "weather_details" section if there is one; otherwise the
                    // group position becomes -1 and no group is highlighted.
                    setNavSelection(findNavIndex("weather_details"), -1);

                    break;
            }
        }
        else
        {

            // The group click, the explicit launch (on resume or once the config arrives) and the
            // default-section path each clear mSkipNavigation before calling. Any other call, such as a restored position in
            // resumeAfterServiceReady, returns here without changing anything.
            if (mSkipNavigation)
            {
                return;
            }

            fragment = fragmentManager.findFragmentByTag("DETAILS");

            // are we trying to show what's already showing? if so, don't do it...
            if (mCurrentNavDrawerPosition == position && (fragment == null))
            {
                if (fragmentManager.getBackStackEntryCount() > 0)
                {
                    fragmentManager
                            .popBackStack(fragmentManager.getBackStackEntryAt(0).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
                }
            }
            else
            {

                mCurrentNavDrawerPosition = position;

                if (fragmentManager.getBackStackEntryCount() > 0)
                {
                    fragmentManager
                            .popBackStack(fragmentManager.getBackStackEntryAt(0).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
                }

                // With no sections loaded, the position is recorded but nothing is shown.
                if (menuItems.size() > 0)
                {

                    DrawerGroupItem groupItem = menuItems.get(position);

                    String category = groupItem.section.contentType;
                    String feedURL = groupItem.section.contentURL;
                    // a section with child categories opens its first child
                    int childCount = mNavAdapter.getChildrenCount(position);
                    if (childCount > 0)
                    {
                        DrawerChildItem dci = mNavAdapter.getChildItem(position, 0);
                        category = dci.category;
                        feedURL = dci.feedURL;
                    }
                    // The fragment gets the feed's category and URL, which may come from the first
                    // child, together with the section's own contentType and fragmentType.
                    fragment = ContentBricksFragment
                            .newInstance(category, feedURL, groupItem.section.contentType,
                                    groupItem.section.fragmentType);

                    fragmentManager.beginTransaction().replace(R.id.content_frame, fragment).commit();

                    setTitle(groupItem.label);

                }
            }

        }

        // Resets every pending launch field so that the next launch intent can be read.
        intentHandled = false;
        mLaunchNavDrawerPosition = -1;
        indexToFragment = -1;
        launchType = -1;
        weatherDetailBundle = null;
        mDrawerLayout.closeDrawer(mLeftFrame);

        // Set again so the next call navigates only if its caller clears the flag first.
        mSkipNavigation = true;
    }

    /**
     * Rebuilds the drawer when one of the three config feeds has been fetched, whether or not it
     * was cached before. It does nothing until initDrawer has created the adapter.
     */
    @Subscribe
    public void onNetworkStatusEventBase(final NetworkStatusEventBase event)
    {
        if (!TextUtils.isEmpty(event.contentType) && mNavAdapter != null)
        {
            if (event.contentType.equalsIgnoreCase("config") || event.contentType
                    .equalsIgnoreCase("config_newscategories") || event.contentType
                    .equalsIgnoreCase("config_sportscategories"))
            {
                if (event.getStatus().getStatus() == NetworkResponseStatus.STATUS_NOT_CACHED_AND_FETCHED
                        || event.getStatus().getStatus() == NetworkResponseStatus.STATUS_CACHED_AND_FETCHED)
                {
                    loadNavItems();
                    mNavAdapter.notifyDataSetChanged();
                    // The adapter is set on the list again after the lists were refilled.
                    mDrawerChildList.setAdapter(mNavAdapter);

                    // A launch intent left unread until the config's sections arrived is read and
                    // opened now
                    if (!intentHandled)
                    {
                        readLaunchIntent();
                        if (mPostResumed)
                        {
                            resumeIfReady();
                        }
                    }

                    // Reached with a position still pending when the launch could not be opened
                    // above, for example while the service is not bound yet. Sections with
                    // children are opened on a later main-thread pass.
                    if (mLaunchNavDrawerPosition >= 0)
                    {
                        if (mNavAdapter.getChildrenCount(mLaunchNavDrawerPosition) > 0)
                        {
                            new Handler(Looper.getMainLooper()).post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    // Checked again because another path may have opened the
                                    // launch and reset the position before this runs.
                                    if (mLaunchNavDrawerPosition >= 0)
                                    {
                                        mSkipNavigation = false;
                                        showNavPanel(mLaunchNavDrawerPosition);
                                    }
                                    mLaunchNavDrawerPosition = -1;
                                }

                            });
                        }
                    }
                }
            }
        }

    }

    /**
     * Marks the DB ready, then redoes, in lifecycle order, the work that the callbacks already run
     * had to skip: the drawer, the toggle sync, the options menu and the first navigation.
     */
    @Subscribe
    public void onDbAndInitialisationDoneEvent(DbAndInitialisationDoneEvent event)
    {
        this.mDbReady = true;

        if (this.mIsCreated)
        {
            initDrawer();
        }

        if (this.mPostCreated)
        {
            mDrawerToggle.syncState();
        }

        if (this.mOptionsMenuPrepared)
        {
            // Makes onPrepareOptionsMenu run again, this time with mDbReady true.
            this.getDelegate().invalidateOptionsMenu();
        }

        if (this.mPostResumed)
        {
            resumeIfReady();
        }
    }

    /**
     * Rebuilds the group and child lists from the "config" feed in ObjectStore; the first content
     * item must be the ConfigData. When that feed is missing or empty, the lists keep their
     * previous contents.
     */
    private void loadNavItems()
    {

        ContentFeed dashboardFeed = (ContentFeed)(ObjectStore.get("config"));

        if (dashboardFeed != null && dashboardFeed.content != null && dashboardFeed.content.size() != 0)
        {

            ContentFeed categoryFeed = null;
            ConfigData config = (ConfigData)dashboardFeed.content.get(0);

            menuItems.clear();
            menuChildItems.clear();

            for (ApplicationSections as : config.applicationSections)
            {

                // A section whose contentType is already listed is skipped, so the first one wins.
                // hasNavItem returns false for a null contentType, so every section with a null
                // type is added.
                if (!hasNavItem(as.contentType))
                {
                    menuItems.add(new DrawerGroupItem(as));

                    // Child entries come from the feed stored under the section's contentType;
                    // items that are not ContentCategory are skipped by the catch below.
                    categoryFeed = (ContentFeed)ObjectStore.get(as.contentType);

                    ArrayList<DrawerChildItem> categorychildItems = new ArrayList<>();
                    if (categoryFeed != null && categoryFeed.content != null)
                    {

                        ContentCategory category = null;

                        for (INetworkSupplied insp : categoryFeed.content)
                        {
                            try
                            {

                                category = (ContentCategory)insp;
                                categorychildItems
                                        .add(new DrawerChildItem(category.itemCategory, category.getFullUrl(),
                                                category.itemTitle, category.itemOrder));
                            }
                            catch (ClassCastException cce)
                            {
                            }
                        }
                    }
                    // Added for every group, even when empty, which keeps the two lists
                    // index-aligned.
                    menuChildItems.add(categorychildItems);
                }
            }

        }
    }

    /**
     * Returns the index of the first group whose contentType equals the argument exactly, or -1
     * when there is none or the argument is null.
     */
    private int findNavIndex(String contentType)
    {

        int i = -1;

        for (DrawerGroupItem item : menuItems)
        {
            if (contentType != null && contentType.equals(item.section.contentType))
            {
                i = menuItems.indexOf(item);
                break;
            }
        }

        return i;
    }

    /**
     * Same exact contentType match as findNavIndex, giving a boolean instead of an index.
     */
    private boolean hasNavItem(String contentType)
    {
        boolean b = false;
        for (DrawerGroupItem dgi : menuItems)
        {
            if (contentType != null && contentType.equals(dgi.section.contentType))
            {
                b = true;
                break;
            }
        }

        return b;
    }

    /**
     * One drawer group built from a config section. A null icon URL becomes an empty string.
     */
    public final class DrawerGroupItem
    {

        public String iconUrl;
        public String label;
        public OmnitureScreen omnitureScreen;
        ApplicationSections section;
        int viewOrder;

        public DrawerGroupItem(ApplicationSections section)
        {
            this.section = section;
            this.iconUrl = null != section.iconURL ? section.iconURL : "";
            this.label = section.title;
            this.viewOrder = section.viewOrder;
        }
    }

    /**
     * One child category under a drawer group. Its text and background colors are read from the
     * theme when it is built.
     */
    public final class DrawerChildItem
    {

        String feedURL;
        public String label;
        String category;
        private int textcolor;
        private int childBackgroundColor;
        private int itemOrder;

        public DrawerChildItem(String category, String feedURL, String label, int itemOrder)
        {

            textcolor = UiHelper.getThemeAttribute(SharedBaseFragmentActivity.this.getBaseContext(), R.attr.unselectedText);
            childBackgroundColor = UiHelper
                    .getThemeAttribute(SharedBaseFragmentActivity.this.getBaseContext(), R.attr.left_nav_child_background);
            this.category = category;
            if (feedURL != null)
            {
                this.feedURL = feedURL;
            }
            this.label = label;
            this.itemOrder = itemOrder;
        }

    }

    /**
     * Read-only view of the drawer selection that the adapter uses.
     */
    public interface NavDrawerState
    {

        int getGroupPosition();

        int getChildPosition();

        ExpandableListView getListView();
    }

    /**
     * Group taps go through showNavPanel, clearing mSkipNavigation first so the panel really
     * changes.
     */
    public final class DrawerGroupClickListener implements ExpandableListView.OnGroupClickListener
    {

        @Override
        public final boolean onGroupClick(ExpandableListView expandableListView, View view, int groupPosition, long id)
        {

            mSkipNavigation = false;

            setNavSelection(groupPosition, -1);

            showNavPanel(groupPosition);

            // return false below so panel view is auto expanded if children exist
            return false;
        }
    }

    /**
     * Child taps build the content fragment directly, without showNavPanel, and return true so the
     * list treats the click as handled.
     */
    public final class DrawerChildClickListener implements ExpandableListView.OnChildClickListener
    {

        @Override
        public final boolean onChildClick(ExpandableListView parent, View childView, int groupPosition, int childPosition,
                long id)
        {

            mCurrentNavDrawerPosition = groupPosition;

            setNavSelection(groupPosition, childPosition);

            DrawerGroupItem groupItem = mNavAdapter.getGroupItem(groupPosition);
            DrawerChildItem dci = mNavAdapter.getChildItem(groupPosition, childPosition);

            Fragment fragment = null;
            FragmentManager fragmentManager = getSupportFragmentManager();

            if (fragmentManager.getBackStackEntryCount() > 0)
            {
                fragmentManager
                        .popBackStack(fragmentManager.getBackStackEntryAt(0).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }

            fragment = ContentBricksFragment
                    .newInstance(dci.category, dci.feedURL, groupItem.section.contentType,
                            groupItem.section.fragmentType);

            fragmentManager.beginTransaction().replace(R.id.content_frame, fragment).commit();

            setTitle(dci.label);

            mDrawerLayout.closeDrawer(mLeftFrame);

            // Allows the next launch intent to be read.
            intentHandled = false;

            return true;

        }
    }

}

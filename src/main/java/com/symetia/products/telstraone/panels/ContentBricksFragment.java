/*
 * Shows one content feed as a grid or list of bricks, with swipe-to-refresh and an empty/error
 * state. newInstance picks a web view fragment for type 2 and otherwise this fragment, packing the
 * feed's type, URL, section and layout type into its arguments. onCreateView reads those
 * arguments, seeds the adapter from the feed cached in ObjectStore under the content type, derives
 * tracking tags from the matching config section and picks the layout. onViewCreated wires the
 * error view and posts a first update request; replies arrive on the event bus, which this
 * fragment listens to only between onResume and onPause, and matching status events push the
 * cached feed into the adapter.
 */
package com.symetia.products.telstraone.panels;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import au.com.boost.products.boostgo.R;

import com.android.volley.toolbox.ImageLoader;
import com.squareup.otto.Subscribe;
import com.symetia.products.telstraone.db.data.ApplicationSections;
import com.symetia.products.telstraone.db.data.ConfigData;
import com.symetia.products.telstraone.db.data.ContentFeed;
import com.symetia.products.telstraone.db.data.NetworkAvailability;
import com.symetia.products.telstraone.db.data.NetworkResponseStatus;
import com.symetia.products.telstraone.db.data.OmnitureScreen;
import com.symetia.products.telstraone.events.GeneralNetworkAvailabilityEvent;
import com.symetia.products.telstraone.events.NetworkStatusEventBase;
import com.symetia.products.telstraone.events.RequestNetworkCheckForUpdateEvent;
import com.symetia.products.telstraone.events.RequestNetworkNotifyUpdateEvent;
import com.symetia.products.telstraone.views.BrickView;
import com.symetia.products.telstraone.views.BrickViewAdapter;
import com.symetia.products.telstraone.views.GridSpacingItemDecoration;
import com.symetia.products.telstraone.util.BusProvider;
import com.symetia.products.telstraone.util.ContentManager;
import com.symetia.products.telstraone.util.NetworkErrorView;
import com.symetia.products.telstraone.util.ObjectStore;
import com.symetia.products.telstraone.util.OmnitureTracker;
import com.symetia.products.telstraone.util.StateCallback;
import com.symetia.products.telstraone.util.UiHelper;

public final class ContentBricksFragment extends BaseRefreshFragment
{
    private final String TAG = getClass().getSimpleName();

    /**
     * Value 1 gives a single-column linear list; any other value reaching this class gives the
     * spaced grid, since newInstance diverts 2 to WebViewFragment.
     */
    public int fragmentType;
    private String contentType;

    private String sectionType;

    /**
     * Armed by ErrorStateListener.onReady and consumed by the next network-available event, so
     * each error state triggers at most one automatic retry.
     */
    private boolean retryPending = false;

    /**
     * Created in onViewCreated, which runs before onResume registers for bus events, so it is set
     * whenever onNetworkStatusEvent runs.
     */
    private NetworkErrorView stateHandler;

    // Shown when the content list is empty: loading progress or an error message
    private LinearLayout emptyErrorLayout;
    private ProgressBar progressBar;
    private TextView errorTextView;
    private BrickViewAdapter adapter;
    private View rootView;
    private ImageLoader mImageLoader;

    /**
     * Its pending callbacks are dropped in onPause.
     */
    private Handler mHandler = new Handler();


    /**
     * Create a ContentBricksFragment using a specific data source and init arguments
     *
     * @return new ContentBricksFragment
     */
    public static Fragment newInstance(String contentType, String contentURL, String sectionType, int fragmentType)
    {
        Fragment fragment;
        Bundle args = new Bundle();

        // The web view branch stores only the URL, so the other three arguments are lost for type
        // 2.
        switch(fragmentType)
        {
            case 2:
                fragment = new WebViewFragment();
                args.putString("WebViewURLKey", contentURL);
            break;
            default:
                fragment = new ContentBricksFragment();

                // An absent section falls back to the content type, e.g. contentType "news" with a
                // null section stores appSectionType "news"; the two then match, so onCreateView
                // keeps the section's tracking tags unchanged.
                if (sectionType == null || sectionType.isEmpty())
                {
                    sectionType = contentType;
                }

                args.putString("contentType", contentType);
                args.putString("feedURL", contentURL);
                args.putString("appSectionType", sectionType);
                args.putInt("fragmentType", fragmentType);
                break;
        }
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState)
    {
        rootView = inflater.inflate(R.layout.fragment_bricksbase, container, false);
        Bundle bundle = getArguments();

        contentType = bundle.getString("contentType");
        feedUrl = bundle.getString("feedURL");
        sectionType = bundle.getString("appSectionType");
        fragmentType = bundle.getInt("fragmentType");

        // Missing arguments become "" so the equals calls below and in findSection cannot throw on
        // null.
        contentType = (contentType == null) ? "" : contentType;
        feedUrl = (feedUrl == null) ? "" : feedUrl;
        sectionType = (sectionType == null) ? "" : sectionType;

        // initialise the brick view adapter to display the bricks
        ContentFeed feed = (ContentFeed) ObjectStore.get(contentType);
        // With no cached feed the adapter starts with no data; onNetworkStatusEvent fills it later
        // through setData.
        if (feed == null)
        {
            adapter = new BrickViewAdapter(getActivity(), null);
        } else
        {
            adapter = new BrickViewAdapter(getActivity(), feed.content);
        }

        brickView = (BrickView) rootView.findViewById(R.id.brickView);

        mImageLoader = ContentManager.getImageLoader();

        // Column count comes from the device via UiHelper; the list type overrides it with 1
        // further down.
        adapter.layoutBricks(UiHelper.getGridColumns(container.getContext()));
        adapter.setImageLoader(mImageLoader);
        adapter.setPanel(this);

        ApplicationSections section = findSection(sectionType);

        OmnitureScreen omnitureScreen = (section != null) ? section.omnitureScreen : null;

        // When the content type differs from the section, append it to the section's tracking tags
        if (!sectionType.equals(contentType))
        {
            if (omnitureScreen != null)
            {
                // A copy, so the stored config's section keeps its own tags
                omnitureScreen = new OmnitureScreen(omnitureScreen.section, omnitureScreen.appSection, omnitureScreen.hierarchy, omnitureScreen.state);
                // Example: hierarchy "home|deals", state "home:deals" and contentType "phones"
                // become "home|deals|phones", "home:deals:phones" and appSection "phones".
                omnitureScreen.hierarchy += "|" + contentType;
                omnitureScreen.state += ":" + contentType;
                omnitureScreen.appSection = contentType;
            }
        }

        adapter.setOmnitureScreen(omnitureScreen);

        // Spacing is added only for grid layouts; the list layout keeps items flush.
        if (this.fragmentType != 1)
        {
            brickView.addItemDecoration(new GridSpacingItemDecoration((int) getResources().getDimension(R.dimen.dimen_8)));
        }

        brickView.setAdapter(adapter);

        // A two-span grid is set first and replaced with a linear manager when fragmentType is 1.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getActivity(), 2);
        brickView.setLayoutManager(gridLayoutManager);

        // Swipe down to refresh support
        refreshLayout = (SwipeRefreshLayout)rootView.findViewById(R.id.swipe_container);


        // The about panel also gets special handling in onNetworkStatusEvent, where its cached
        // feed is shown regardless of status.
        if (contentType.equals("aboutPanel"))
        {
            refreshLayout.setBackgroundColor(ContextCompat.getColor(container.getContext(), R.color.boost_about_background));
        }

        refreshLayout.setOnRefreshListener(this);

        refreshLayout.setColorSchemeResources(R.color.SymetiaBlue);

        // Fetched here, before onResume, because onViewCreated calls refresh, which posts on this
        // bus.
        bus = BusProvider.getBus();

        if (this.fragmentType == 1)
        {
            adapter.layoutBricks(1);

            brickView.setLayoutManager(new LinearLayoutManager(getActivity()));
            brickView.setItemAnimator(new DefaultItemAnimator());
        }

        // Tracked with the adjusted copy, so each view creation reports the content-specific tags.
        if (omnitureScreen != null)
        {

            OmnitureTracker.trackScreenView(omnitureScreen);
        }

        return rootView;
    }

    /**
     * Scans the cached "config" feed's sections and returns the first whose contentType equals
     * sectionType, or null when no config is cached or nothing matches.
     */
    private static ApplicationSections findSection(String sectionType)
    {
        ContentFeed feed = (ContentFeed) ObjectStore.get("config");
        if (feed != null)
        {
            // Expects the config feed's first item to be a ConfigData.
            ConfigData configData = (ConfigData) feed.content.get(0);
            for (ApplicationSections section : configData.applicationSections)
            {
                if (sectionType.equals(section.contentType))
                {
                    return section;
                }
            }
        }
        return null;
    }

    @Override
    public void onRefresh()
    {
        // A swipe requests a notifying update instead of the plain update check used on first
        // load.
        refresh(true);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        // Looked up again here because the click listener below captures it and needs a local,
        // effectively final reference.
        ApplicationSections section = findSection(sectionType);

        emptyErrorLayout = (LinearLayout) rootView.findViewById(R.id.emptyErrorStateLinearLayout);
        progressBar = (ProgressBar) emptyErrorLayout.findViewById(R.id.emptyStateProgressBar);
        errorTextView = (TextView) emptyErrorLayout.findViewById(R.id.errorStateTextView);

        // The section is null until the config has loaded
        if (section != null)
        {
        // Message and link come from the config section; without a loaded config the layout keeps
        // its own text and the error text has no click action.
        errorTextView.setText(section.errorMsg);
        errorTextView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The link is read from the section when clicked and opened in whatever app
                // handles ACTION_VIEW.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(section.errorURL));
                try
                {
                    getActivity().startActivity(browserIntent);
                } catch (ActivityNotFoundException e)
                {
                    // No app/browser installed to handle this intent.
                    Log.w(TAG, "No valid browser on the device");
                    Toast.makeText(getActivity(), "Browser required to view", Toast.LENGTH_SHORT).show();
                }
            }
        });
        }

        // NetworkErrorView toggles the progress bar and error text from network statuses and
        // reports back through ErrorStateListener.
        stateHandler = new NetworkErrorView(new ErrorStateListener(), emptyErrorLayout, progressBar, errorTextView);

        // First load asks for a cache check rather than a forced fetch.
        refresh(false);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        bus = BusProvider.getBus();
        bus.register(this);
    }

    @Override
    public void onPause()
    {
        // Unregistering stops status events from touching views while paused.
        bus.unregister(this);
        mHandler.removeCallbacksAndMessages(null);
        super.onPause();
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
    }

    /**
     * onReady and onFailed both stop the spinner and hide the bricks so only the error layout
     * shows, but only onReady arms a retry; onCleared reloads the feed.
     */
    private final class ErrorStateListener implements StateCallback
    {
        @Override
        public void onReady()
        {
            stopRefreshing();
            if (brickView != null)
            {
                brickView.setVisibility(View.GONE);
            }
            retryPending = true;
        }

        @Override
        public void onFailed()
        {
            stopRefreshing();
            if (brickView != null)
            {
                brickView.setVisibility(View.GONE);
            }
        }

        @Override
        public void onCleared()
        {
            refresh(false);
        }
    }

    @Override
    public void refresh(boolean fromSwipe)
    {
        // A swipe yields a notify-update request and other calls a check-for-update request, both
        // keyed by this fragment's content type and feed URL.
        Object event = (fromSwipe
                ?
                new RequestNetworkNotifyUpdateEvent(contentType, feedUrl, false, true)
                :
                new RequestNetworkCheckForUpdateEvent(contentType, feedUrl));

        bus.post(event);
    }

    @Subscribe
    public void onNetworkStatusEvent(NetworkStatusEventBase event)
    {
        new StringBuilder(".onNetworkStatusEvent()... contentType: ").append(event.contentType).append(", with event status: ").append(event.getStatus().getStatus());

        // Every instance receives all status events; only those for this content type, ignoring
        // case, are handled.
        if (event.contentType.equalsIgnoreCase(contentType))
        {
            stateHandler.updateView(event.getStatus());

            // These four statuses end the refresh spinner; any other status, such as
            // STATUS_CACHED_AND_FETCHING, leaves it running.
            if (event.getStatus().getStatus() == NetworkResponseStatus.STATUS_NOT_CACHED_AND_FETCHED
                    || event.getStatus().getStatus() == NetworkResponseStatus.STATUS_NOT_CACHED_CANT_FETCH
                    || event.getStatus().getStatus() == NetworkResponseStatus.STATUS_CACHED_AND_FETCHED
                    || event.getStatus().getStatus() == NetworkResponseStatus.STATUS_CACHED_IS_UP_TO_DATE)
            {
                stopRefreshing();
            }

            // The about panel is shown whenever its feed is cached, even if the status reports no
            // content.
            if (NetworkResponseStatus.isContentAvailable(event.getStatus().getStatus())
                    || ((contentType.equalsIgnoreCase("aboutPanel")) && ObjectStore.exist("aboutPanel")))
            {
                // Skip status 1000 while the empty/error state is showing
                if (event.getStatus().getStatus() != NetworkResponseStatus.STATUS_CACHED_AND_FETCHING
                        || emptyErrorLayout.getVisibility() != View.VISIBLE)
                {
                    // Data comes from ObjectStore, not from the event; if nothing is cached the
                    // views stay as they are.
                    ContentFeed feed = (ContentFeed) ObjectStore.get(contentType);
                    if (feed != null)
                    {
                        emptyErrorLayout.setVisibility(View.GONE);
                        brickView.setVisibility(View.VISIBLE);
                        adapter.setData(feed.content);
                    }
                }
            }
        }
    }

    @Subscribe
    public void onGeneralNetworkAvailabilityEvent(GeneralNetworkAvailabilityEvent event)
    {
        // Fires only once per armed error state, as the flag is cleared before refreshing.
        if (retryPending && NetworkAvailability.isNetworkAvailable(event.getAvailability().getAvailability()))
        {
            retryPending = false;
            refresh(false);
        }
    }
}

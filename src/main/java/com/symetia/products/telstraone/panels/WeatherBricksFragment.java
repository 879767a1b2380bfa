/*
 * Shows one location's weather as a grid of bricks and keeps it current through the event bus.
 * onCreate takes the WeatherData passed in the arguments, and loadWeatherData swaps it for a
 * stored row when the database holds a different one; onCreateView hands the result to the brick
 * adapter. Between onResume and onPause the fragment is registered on the bus and posts a silent
 * update check. On each matching network status event it reloads the data, updates the status view
 * and, when content is available, pushes the data into the adapter. BrickStatusCallback lets the
 * status view ask for refreshes, including one deferred until the network is available.
 */
package com.symetia.products.telstraone.panels;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import au.com.boost.products.boostgo.R;

import com.android.volley.toolbox.ImageLoader;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;
import com.symetia.products.telstraone.SymetiaApp;
import com.symetia.products.telstraone.db.data.NetworkAvailability;
import com.symetia.products.telstraone.db.data.NetworkResponseStatus;
import com.symetia.products.telstraone.db.data.WeatherData;
import com.symetia.products.telstraone.events.GeneralNetworkAvailabilityEvent;
import com.symetia.products.telstraone.events.NetworkStatusEventBase;
import com.symetia.products.telstraone.events.RequestNetworkCheckForUpdateEvent;
import com.symetia.products.telstraone.events.RequestNetworkNotifyUpdateEvent;
import com.symetia.products.telstraone.events.WeatherNetworkStatusEvent;
import com.symetia.products.telstraone.util.BusProvider;
import com.symetia.products.telstraone.util.ContentManager;
import com.symetia.products.telstraone.util.NetworkErrorView;
import com.symetia.products.telstraone.util.OmnitureTracker;
import com.symetia.products.telstraone.util.StateCallback;
import com.symetia.products.telstraone.util.UiHelper;
import com.symetia.products.telstraone.views.BrickView;
import com.symetia.products.telstraone.views.BrickViewLayoutManager;
import com.symetia.products.telstraone.views.WeatherBrickAdapter;

import nl.qbusict.cupboard.CupboardFactory;
import nl.qbusict.cupboard.DatabaseCompartment;

public final class WeatherBricksFragment extends BaseRefreshFragment
{
	/* ------------------------------------------------------------------------------------------
	 * constants
	 * ------------------------------------------------------------------------------------------
	 */
	private final String TAG = this.getClass().getSimpleName();

	/* ------------------------------------------------------------------------------------------
	 * object fields
	 * ------------------------------------------------------------------------------------------
	 */
	private static Bus eventBus;
	
	private NetworkErrorView statusHandler;

	private LinearLayout rootLayout;
	private LinearLayout emptyErrorLayout;
    
	private TextView errorTextView;
	private ProgressBar progressBar;

	private String contentType;
	private WeatherBrickAdapter brickAdapter;
    private ImageLoader mImageLoader;   // loads images for this controller to use

	/**
	 * Set by BrickStatusCallback.onReady and consumed by the next network-available event, which
	 * then runs one silent refresh.
	 */
	private boolean pendingRefresh = false;
	/**
	 * Database _id of the row currently shown; loadWeatherData compares against it to decide
	 * whether to switch rows.
	 */
	private long weatherDataId;
	private WeatherData weatherData;

	/* ------------------------------------------------------------------------------------------
     * overridden methods
     * ------------------------------------------------------------------------------------------
     */
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		// Both arguments must be present, because loadWeatherData immediately reads
		// weatherData.itemId.
		weatherDataId = getArguments().getLong("weatherData_id");
		weatherData = getArguments().getParcelable("WeatherData");

		loadWeatherData();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		rootLayout = (LinearLayout)inflater.inflate(R.layout.fragment_bricksbase, container, false);
		super.refreshLayout = (SwipeRefreshLayout)rootLayout.findViewById(R.id.swipe_container);
		super.refreshLayout.setColorSchemeResources(R.color.SymetiaBlue);

		Bundle bundle = getArguments();
		contentType = bundle.getString("contentType");
		feedUrl = bundle.getString("feedURL");

		// Missing arguments become empty strings, so the equalsIgnoreCase check and the event
		// constructors get a non-null value.
		if (contentType == null) contentType = "";
		if (feedUrl == null) feedUrl = "";

		super.refreshLayout.setOnRefreshListener(this);

        OmnitureTracker.trackScreenView(OmnitureTracker.weatherDetailScreen);

        // set brick view adapter to show content
        super.brickView = (BrickView)rootLayout.findViewById(R.id.brickView);
        // The same column count feeds the adapter's brick layout and the layout manager below, so
        // both lay out the same grid.
        brickAdapter = new WeatherBrickAdapter(getActivity(), weatherData.details);
        mImageLoader = ContentManager.getImageLoader();
        brickAdapter.layoutBricks(UiHelper.getGridColumns(getActivity()));
        brickAdapter.setImageLoader(mImageLoader);
        brickAdapter.setWeatherData(weatherData);
        brickAdapter.setPanel(this);
        brickAdapter.setOmnitureScreen(OmnitureTracker.weatherDetailScreen);

        brickView.setAdapter(brickAdapter);

        BrickViewLayoutManager brickLayoutManager = new BrickViewLayoutManager(getActivity(), UiHelper.getGridColumns(getActivity()));
        brickView.setLayoutManager(brickLayoutManager);
		
		return rootLayout;
	}

	@Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
		emptyErrorLayout = (LinearLayout)rootLayout.findViewById(R.id.emptyErrorStateLinearLayout);
		progressBar = (ProgressBar)emptyErrorLayout.findViewById(R.id.emptyStateProgressBar);
		errorTextView = (TextView)emptyErrorLayout.findViewById(R.id.errorStateTextView);
        // The status view drives the empty, progress and error states and reports back through
        // BrickStatusCallback.
        statusHandler = new NetworkErrorView(new BrickStatusCallback(), emptyErrorLayout, progressBar, errorTextView);
    }

	@Override
	public void onResume()
	{
		super.onResume();
        eventBus = BusProvider.getBus();
		// Registering before the silent refresh means the status events that the request triggers
		// reach this fragment's subscribers.
		eventBus.register(this);

		refresh(false);
	}

	@Override
	public void onPause()
	{
		// Unregistered here to balance onResume, so a paused fragment receives no events.
		eventBus.unregister(this);

		super.onPause();
	}

	@Override
	public void onDetach() 
	{
		super.onDetach();
	}

	/* ------------------------------------------------------------------------------------------
	 * internal methods
	 * ------------------------------------------------------------------------------------------
	 */
	@Override
    public void refresh(boolean showIndicator)
    {
    	Object refreshEvent;

    	// true posts an update request with the contentType and feed URL; false posts the
    	// check-for-update event, which is what onResume and the callbacks use.
    	if (showIndicator) 
    	{
    		refreshEvent = new RequestNetworkNotifyUpdateEvent(contentType, this.feedUrl, false, true);
    	}
    	else
    	{
    		// silent refresh
    		refreshEvent = new RequestNetworkCheckForUpdateEvent(contentType, this.feedUrl);
    	}

    	eventBus.post(refreshEvent);
    }

	private void loadWeatherData()
	{
		DatabaseCompartment session = CupboardFactory.getInstance()
				.withDatabase(((SymetiaApp)getActivity().getApplication()).database);

		// Looks up the stored row by itemId. If that row has a different _id, its details are read
		// and it replaces the current data; if the _id matches, nothing changes. For example,
		// argument id 5 with stored _id 9 switches to row 9.
		WeatherData storedData = session.query(WeatherData.class)
				.withSelection("itemId = ?", weatherData.itemId)
				.query()
				.get(true);

		if (storedData != null && storedData._id != weatherDataId)
		{
			// read the details
			storedData.doPostReadProcessing(session);
			weatherData = storedData;
			weatherDataId = storedData._id;

		} else if (storedData == null)
		{
			// the existing section is no longer present, show the general weather data
			storedData = session.query(WeatherData.class)
					.query()
					.get(true);

			// When no row has this itemId, the first WeatherData row the query returns is shown
			// instead; if the table is empty, the current data is kept.
			if (storedData != null)
			{
				// read the details
				storedData.doPostReadProcessing(session);
				weatherData = storedData;
				weatherDataId = storedData._id;
			}
		}
	}

	/* ------------------------------------------------------------------------------------------
	 * event handlers
	 * ------------------------------------------------------------------------------------------
	 */
	@Subscribe
	public void onNetworkStatusEventBase(NetworkStatusEventBase networkEvent)
	{
		// Events for other content types are ignored; the match ignores case, so "WeatherData"
		// matches "weatherdata".
		if (contentType.equalsIgnoreCase(networkEvent.contentType))
		{
			// Only these four statuses stop the pull-to-refresh spinner; any other status leaves
			// it running.
			if (networkEvent.getStatus().getStatus() == NetworkResponseStatus.STATUS_NOT_CACHED_AND_FETCHED ||
					networkEvent.getStatus().getStatus() == NetworkResponseStatus.STATUS_NOT_CACHED_CANT_FETCH ||
					networkEvent.getStatus().getStatus() == NetworkResponseStatus.STATUS_CACHED_AND_FETCHED ||
					networkEvent.getStatus().getStatus() == NetworkResponseStatus.STATUS_CACHED_IS_UP_TO_DATE)
			{
				super.stopRefreshing();
			}

			statusHandler.updateView(networkEvent.getStatus());

			// detach the previous weatherdata and load new one
			loadWeatherData();

			// The adapter receives the reloaded data only when the status says content exists;
			// otherwise the empty/error layout stays as updateView left it.
			if (NetworkResponseStatus.isContentAvailable(networkEvent.getStatus().getStatus()))
			{
			    emptyErrorLayout.setVisibility(View.GONE);
			    brickAdapter.setWeatherData(weatherData);
			}
		}
	}

	@Subscribe
	public void onWeatherNetworkStatusEvent(WeatherNetworkStatusEvent networkEvent) 
	{	
		// detach the previous weatherdata and load new one
		loadWeatherData();
		// Unlike the base-event handler, this one neither checks contentType nor updates the
		// adapter; it only reloads the data and updates the status view.
		statusHandler.updateView(networkEvent.getStatus());
	}

	@Subscribe
	public void onGeneralNetworkAvailabilityEvent(GeneralNetworkAvailabilityEvent event) 
	{
		if (pendingRefresh && NetworkAvailability.isNetworkAvailable(event.getAvailability().getAvailability())) 
	    {
	    	pendingRefresh = false;
	    	refresh(false);
	    }
	}
	
	private final class BrickStatusCallback implements StateCallback
	{
		@Override
		public void onReady() 
		{
			// Arms the one-shot refresh that onGeneralNetworkAvailabilityEvent runs once the
			// network is reported available.
			pendingRefresh = true;
            stopRefreshing();
		}
		
		@Override
		public void onFailed()
		{
            stopRefreshing();
            brickView.invalidate();
		}

		/**
		 * onCleared runs a silent refresh to fetch the content again.
		 */
		@Override
		public void onCleared() {
			// Trigger view refresh for new content
            refresh(false);
		}
	}
}

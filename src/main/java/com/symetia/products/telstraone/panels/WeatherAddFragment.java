/*
 * Lets the user type a place name or postcode, look up matching weather locations and pick one to
 * save. Typing drives LocationAdapter's Filter. Its performFiltering calls searchLocations on the
 * filter's worker thread, which blocks on a Volley request and, when a widget id was passed in,
 * also matches locations already stored in the content provider. publishResults swaps the
 * adapter's rows. Each row's LocationClickListener saves the choice, posts a weather refresh on
 * the bus and pops the screen. In widget mode the choice is also written to shared preferences and
 * returned as the activity result before the activity finishes.
 */
package com.symetia.products.telstraone.panels;

import android.annotation.TargetApi;
import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.LinearLayout;
import android.widget.TextView;

import au.com.boost.products.boostgo.R;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.toolbox.RequestFuture;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.symetia.products.telstraone.db.data.WeatherLocation;
import com.symetia.products.telstraone.events.RequestNetworkNotifyUpdateEvent;
import com.symetia.products.telstraone.util.BusProvider;
import com.symetia.products.telstraone.util.ContentManager;
import com.symetia.products.telstraone.util.KeyboardUtils;
import com.symetia.products.telstraone.util.OmnitureTracker;
import com.symetia.products.telstraone.util.ZipJsonRequest;

import nl.qbusict.cupboard.CupboardFactory;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.concurrent.ExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Full screen panel displayed when adding a new location
 */
public final class WeatherAddFragment extends Fragment 
{
    /* ------------------------------------------------------------------------------------------
     * object fields
     * ------------------------------------------------------------------------------------------
     */
    private final String TAG = this.getClass().getSimpleName();
    private LinearLayout rootLayout;
    private TextView titleText;
    private TextView bodyText;
    private AutoCompleteTextView locationEntry;
    /**
     * Every stored location, read once in onCreateView; searchLocations scans this list only in
     * widget mode.
     */
    private ArrayList<WeatherLocation> locations;
    /**
     * -1 means no widget id was passed in; any other value turns on widget mode for both the
     * search and the click handling.
     */
    private int widgetId = -1;

    /* ------------------------------------------------------------------------------------------
     * overridden methods
     * ------------------------------------------------------------------------------------------
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
    {
        rootLayout = (LinearLayout)inflater.inflate(R.layout.fragment_weather_add, container, false);

        titleText = (TextView)rootLayout.findViewById(R.id.title);
        bodyText = (TextView)rootLayout.findViewById(R.id.body);
        
        locationEntry = (AutoCompleteTextView)rootLayout.findViewById(R.id.weatherAddLocationEntry);

        // The rows are copied into a plain list here, on the UI thread, and searchLocations later
        // reads that list from the filter's worker thread.
        locations = new ArrayList<>();

        for (WeatherLocation wl : CupboardFactory.getInstance().withContext(getActivity())
                .query(WeatherLocation.CONTENT_URI, WeatherLocation.class)
                .query())
            locations.add(wl);

        OmnitureTracker.trackScreenView(OmnitureTracker.weatherAddScreen);

        return rootLayout;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) 
    {
        super.onViewCreated(view, savedInstanceState);
        Bundle args = getArguments();

        // Arguments without widgetId, or no arguments at all, leave the default of -1.
        if (args != null) widgetId = args.getInt("widgetId", -1);

        // Only in widget mode does the adapter add locally stored matches ahead of the remote
        // results.
        boolean filterLocations = widgetId != -1;

        // set the locations adapter
        LocationAdapter adapter = new LocationAdapter(getActivity(), filterLocations);
        locationEntry.setAdapter(adapter);

        // on text changed listener to hide/show headings
        locationEntry.addTextChangedListener(new TextWatcher() 
        {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) { }
            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) 
            {
                // Any non-empty text hides the title and body, and clearing the field back to
                // empty shows them again; the setText call in LocationClickListener also passes
                // through here.
                if (charSequence.length() > 0)
                {
                    titleText.setVisibility(View.GONE);
                    bodyText.setVisibility(View.GONE);
                } 
                else 
                {
                    titleText.setVisibility(View.VISIBLE);
                    bodyText.setVisibility(View.VISIBLE);
                }
            }
            @Override
            public void afterTextChanged(Editable s) { }
        });

        if (args != null)
        {
            // The saved entry text is restored only on Lollipop and later; on earlier versions the
            // field starts empty even when the argument is present.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) 
            {
                locationEntry.setText(args.getString("weatherAddLocationEntry", ""));
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onPause()
    {
        // Hides the soft keyboard whenever the screen leaves the foreground, so it does not stay
        // open over the next screen.
        KeyboardUtils.hideKeyboard(getActivity());

        super.onPause();
    }

    @Override
    public void onDetach() 
    {
        super.onDetach();
    }
 
    /* ------------------------------------------------------------------------------------------
     * private inner classes
     * ------------------------------------------------------------------------------------------
     */
    private final class LocationAdapter extends ArrayAdapter implements Filterable 
    {
        private LayoutInflater inflater;
        /**
         * Assigned only by publishResults, on the UI thread. It holds the rows shown in the
         * dropdown.
         */
        private ArrayList<WeatherLocation> filteredLocations;
        /**
         * Copied from the fragment's widget mode and passed to searchLocations on each filter
         * pass.
         */
        private boolean widgetMode =  false;

        /**
         * The base ArrayAdapter gets the row layout but no data; rows come only from
         * filteredLocations, which getCount, getItem and getView all read.
         */
        public LocationAdapter(Context context, boolean widgetMode) 
        {
            super(context, R.layout.fragment_weather_list_item);
            inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.widgetMode = widgetMode;
        }
        @Override
        public int getCount() 
        {
            return filteredLocations.size();
        }
        @Override
        public Object getItem(int i) 
        {
            return getLocation(i);
        }

        private WeatherLocation getLocation(int i) 
        {
            return filteredLocations.get(i);
        }

        @Override
        public View getView(int i, View convertView, ViewGroup parent) 
        {
            View rowView;

            // Reuses the recycled row when the list offers one; its text and listeners are all
            // overwritten below, so nothing carries over from its previous position.
            if (convertView == null) 
                rowView = inflater.inflate(R.layout.fragment_weather_list_item, parent, false);
            else
                rowView = convertView;

            TextView location = (TextView) rowView.findViewById(R.id.location);
            TextView postcode = (TextView) rowView.findViewById(R.id.postcode);
            Button rowButton = (Button)rowView.findViewById(R.id.locationItemButton);

            WeatherLocation loc = getLocation(i);
            location.setText(loc.location);
            postcode.setText(loc.postcode);

            // The button and the whole row both get fresh listeners bound to this position's
            // location, so a tap on either saves the same item.
            rowButton.setOnClickListener(new LocationClickListener(getLocation(i)));
            rowView.setOnClickListener(new LocationClickListener(getLocation(i)));

            // The touch listeners only mirror the pressed state onto both views; they return
            // false, so the click listeners still fire.
            rowButton.setOnTouchListener(new RowTouchListener(rowView, rowButton));
            rowView.setOnTouchListener(new RowTouchListener(rowView, rowButton));

            return rowView;
        }

        // filter on string location
        @Override
        public Filter getFilter() 
        {
            return new Filter() 
            {
                @Override
                protected FilterResults performFiltering(CharSequence charSequence) 
                {
                    // A null constraint leaves values null and count 0, which publishResults
                    // treats as no results.
                    FilterResults filterResults = new FilterResults();

                    if (charSequence != null) 
                    {
                        // Runs on the Filter's background thread, which is why searchLocations can
                        // block on the network call.
                        ArrayList<WeatherLocation> found = searchLocations(charSequence.toString(), widgetMode);
                        filterResults.values = found;
                        filterResults.count = found.size();
                    }

                    return filterResults;
                }

                @Override
                protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                    // Rows are replaced whenever a list came back, even an empty one; with count 0
                    // the adapter is invalidated instead of refreshed.
                    if (filterResults != null && filterResults.values != null) filteredLocations = (ArrayList<WeatherLocation>) filterResults.values;
                    if (filterResults != null && filterResults.count > 0) notifyDataSetChanged();
                    else
                        notifyDataSetInvalidated();
                }
            };
        }
    }

    // do the search for matching locations and return arraylist
    private ArrayList<WeatherLocation> searchLocations(String search, boolean widgetMode)
    {
        JSONObject response = null;
        JSONArray postcodes = null;
        ArrayList<WeatherLocation>list = new ArrayList<>();
        String url;
        String query;
        com.android.volley.RequestQueue queue;
        ZipJsonRequest gzipJsonRequest;

        // Stored locations whose name or postcode contains the text are listed first; the match is
        // case-sensitive, so "melb" does not match "Melbourne".
        if (widgetMode)
            for (WeatherLocation wl : locations)
                if (wl.location.contains(search) || wl.postcode.contains(search)) list.add(wl);

        // encode the search text so it stays inside the query parameter
        try
        {
            // URLEncoder turns spaces into "+", which is then swapped for "%20", so "Port
            // Melbourne" becomes "Port%20Melbourne".
            query = URLEncoder.encode(search, "UTF-8").replace("+", "%20");
        }
        catch (UnsupportedEncodingException e)
        {
            // UTF-8 is a charset every Java platform must support, so this fallback, which only
            // escapes spaces, is not expected to run.
            query = search.replaceAll(" ", "%20");
        }

        url = "http://api.example/packagegrab/ztransform?transformId=jsonpostcodelocation&" +
                "ctype=application%2Foctet%2Dstream&c=none&os=java&t=xor&" +
                "transform.postcodeLocation.postcodeLocation=" + query;

        // perform the request  & pass zipped response
        queue = ContentManager.getRequestQueue();

        // The future serves as both the success and the error listener, so get() below returns the
        // parsed object or throws ExecutionException wrapping the Volley error.
        RequestFuture<JSONObject>future = RequestFuture.newFuture();

        gzipJsonRequest = new ZipJsonRequest(com.android.volley.Request.Method.GET, url, null, future, future);

        // Timeout of 5000 ms, one retry and a backoff multiplier of 1.0, in Volley's
        // DefaultRetryPolicy argument order.
        gzipJsonRequest.setRetryPolicy(
                new DefaultRetryPolicy(5000, 1, 1.0f));
        gzipJsonRequest.setShouldCache(false); // force no cache
        queue.add(gzipJsonRequest);

        try 
        {
            response = future.get(); // this will block
        }
        catch (InterruptedException e) 
        {
            // On interruption or a failed request the error is only printed. response stays null,
            // and the method returns just the local matches, or an empty list outside widget mode.
            e.printStackTrace();
        } 
        catch (ExecutionException e) 
        {
            e.printStackTrace();
        }

        if (response != null) 
        {
            try 
            {
                // A response without a "results" array leaves postcodes null, so again only the
                // local matches are returned.
                postcodes = response.getJSONArray("results");
            }
            catch (JSONException ex) 
            {
                ex.printStackTrace();
            }

            GsonBuilder gsonBuilder = new GsonBuilder();
            // Only WeatherLocation fields marked @Expose are filled from the JSON; other fields
            // keep their defaults.
            gsonBuilder.excludeFieldsWithoutExposeAnnotation();
            Gson gson = gsonBuilder.create();

            if (postcodes != null) 
            {
                for (int i = 0; i < postcodes.length(); i++) 
                {
                    try 
                    {
                        // Each array element is turned back into a string and parsed by Gson; an
                        // element that cannot be read is skipped and the loop goes on.
                        list.add(gson.fromJson(postcodes.getJSONObject(i).toString(), WeatherLocation.class));
                    }
                    catch (JSONException ex) 
                    {
                        ex.printStackTrace();
                    }
                }
            }
        }

        return list;
    }

    // handler for list view click - add the selected item
    private final class LocationClickListener implements View.OnClickListener
    {
        private WeatherLocation locationDetails;

        public LocationClickListener(WeatherLocation locationDetails) 
        {
            this.locationDetails = locationDetails;
        }

        @Override
        public void onClick(View v)
        {
            // The headings are made visible here, but the setText below puts non-empty text in the
            // field, and the TextWatcher then hides them again.
            titleText.setVisibility(View.VISIBLE);
            bodyText.setVisibility(View.VISIBLE);
            WeatherLocation found = null;
            boolean success = false;

            // save to the database, if not already present (i.e. widget mode)
            found = CupboardFactory.getInstance().withContext(getActivity())
                    .query(WeatherLocation.CONTENT_URI, WeatherLocation.class)
                    .withSelection("id=?", String.valueOf(locationDetails.id))
                    .query()
                    .get(true);

            // Stored rows are matched on the location's id, not the database _id. A new location
            // is inserted. An existing one in normal mode is put again with the stored _id, so
            // Cupboard updates that row and marks it shown in the panel. In widget mode an
            // existing row is left as it is.
            if (found == null)
            {
                CupboardFactory.getInstance().withContext(getActivity()).put(WeatherLocation.CONTENT_URI, locationDetails);
            }
            else if (widgetId == -1)
            {
                // must be shown in panel
                locationDetails._id = found._id;
                locationDetails.isShownInPanel = true;
                CupboardFactory.getInstance().withContext(getActivity()).put(WeatherLocation.CONTENT_URI, locationDetails);
            }

            locationEntry.setText(this.locationDetails.location);
            locationEntry.dismissDropDown();
            success = true;

            // update content
            // Asks for a refresh of the "weatherdata" content. success is always true at this
            // point.
            RequestNetworkNotifyUpdateEvent refreshEvent = new RequestNetworkNotifyUpdateEvent(
                    "weatherdata", null, true, success);
            BusProvider.getBus().post(refreshEvent);

            // popBackStack is asynchronous, so the fragment is still attached when getActivity()
            // is used further down.
            getActivity().getSupportFragmentManager().popBackStack();

            KeyboardUtils.hideKeyboard(getActivity());

            if (widgetId != -1)
            {
                SharedPreferences prefs = getActivity().getSharedPreferences(
                        "Symetia", Context.MODE_PRIVATE);

                SharedPreferences.Editor editor = prefs.edit();
                // Maps the widget to the chosen location id: widget 42 with location id 7 stores
                // WIDGET_TYPE42 = 7. commit writes synchronously before the activity finishes.
                editor.putInt("WIDGET_TYPE" + widgetId, locationDetails.id);
                editor.commit();

                Intent resultValue = new Intent();
                // RESULT_OK carrying the widget id is what Android's app widget configuration flow
                // expects before it adds the widget.
                resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);

                getActivity().setResult(Activity.RESULT_OK, resultValue);

                getActivity().finish();
            }
        }
    }

    // handler for list view touch - darkens/restores item
    private final class RowTouchListener implements View.OnTouchListener {
        private View rowView;
        private Button rowButton;

        public RowTouchListener(View rowView, Button rowButton)
        {
            this.rowView = rowView;
            this.rowButton = rowButton;
        }

        @Override
        public boolean onTouch(View view, MotionEvent motionEvent)
        {
            // ACTION_DOWN marks the row and the button selected and ACTION_UP clears both, so they
            // darken together whichever one was touched.
            switch (motionEvent.getActionMasked()) 
            {
                case MotionEvent.ACTION_DOWN:
                    rowView.setSelected(true);
                    rowButton.setSelected(true);
                    break;

                case MotionEvent.ACTION_UP:
                    rowView.setSelected(false);
                    rowButton.setSelected(false);
                    break;

                default:
                    break;
            }
            return false;
        }
    }
}

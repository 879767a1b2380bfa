/*
 * Lists the weather warnings carried by the WeatherData passed in the arguments. onCreateView
 * inflates one row per warning into the warnings container and fills it with the location name,
 * the warning type and the warning text; the other lifecycle methods add nothing.
 */
package com.symetia.products.telstraone.panels;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import au.com.boost.products.boostgo.R;

import com.symetia.products.telstraone.db.data.WeatherData;
import com.symetia.products.telstraone.db.data.WeatherWarning;

public final class WeatherWarningsFragment extends Fragment 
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

	private LinearLayout rootLayout;
    private LinearLayout warningsLayout;

	private WeatherData weatherData;

	/* ------------------------------------------------------------------------------------------
     * overridden methods
     * ------------------------------------------------------------------------------------------
     */
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		// The parcelled WeatherData must be present; onCreateView reads its warnings and its name.
		weatherData = getArguments().getParcelable("WeatherData");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		rootLayout = (LinearLayout)inflater.inflate(R.layout.fragment_warnings, container, false);
        warningsLayout = (LinearLayout)rootLayout.findViewById(R.id.warningsList);

        // The arrays are sized to the warning count and filled by index i in step with the loop;
        // an empty list gives no rows.
        LinearLayout[] warningLayouts = new LinearLayout[weatherData.warnings.size()];
        TextView[] warningLocations = new TextView[warningLayouts.length];
        TextView[] warningTitles = new TextView[warningLayouts.length];
        TextView[] warningTexts = new TextView[warningLayouts.length];

        int i = 0;
        for (WeatherWarning warning : weatherData.warnings) 
        {
            // Inflated with attachToRoot false so the container supplies the layout params, then
            // attached explicitly by addView below.
            warningLayouts[i] = (LinearLayout) 
                inflater.inflate(R.layout.weather_warning_list_item, warningsLayout, false);

            warningLocations[i] = (TextView) warningLayouts[i].findViewById(R.id.warningLocation);
            warningTitles[i] = (TextView) warningLayouts[i].findViewById(R.id.warningTitle);
            warningTexts[i] = (TextView) warningLayouts[i].findViewById(R.id.warningText);

            // Every row shows the same location name, taken from the WeatherData rather than from
            // the warning.
            warningLocations[i].setText(weatherData.name);
            warningTitles[i].setText(warning.type);
            warningTexts[i].setText(warning.text);

            warningsLayout.addView(warningLayouts[i]);

            i++;
        }

		return rootLayout;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}

	@Override
	public void onDetach() 
	{
		super.onDetach();
	}
}

/*
 * Resolves a tap on a shortcut widget item. The launching intent's data, as a string, is compared
 * with the filter of every entry in the shortcuts.json asset. A matching entry starts an installed
 * app by package name, opens a URL, or opens the store listing for a package that is not
 * installed. onCreate reads the asset with readShortcutsJson, parses the content array and passes
 * each entry to processShortcut, which returns true once it has started or attempted a launch.
 * Each launch path tags analytics through OmnitureTracker, and onCreate always ends by calling
 * finish().
 */
package com.symetia.products.telstraone.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
    This is a proxy activity that sits between the shortcuts widget and the launch of the app associated
    with the shortcut. It performs a series of checks against the currently passed string and launches the intent
    associated with it.
 */
public class LaunchShortcutHandler extends Activity
{
    public static final String TAG = LaunchShortcutHandler.class.getSimpleName();

    /**
     * Asset name opened through getAssets(); the file must hold an object whose content array
     * lists the shortcut entries.
     */
    private static final String FILE_SHORTCUTS_JSON = "shortcuts.json";
    private static final String KEY_SHORTCUTS_JSON_ROOT_CONTENT = "content";
    /**
     * Per-entry keys: processShortcut reads all four with getString, so an entry missing any one
     * of them throws JSONException there and is treated as not matching.
     */
    private static final String KEY_SHORTCUTS_JSON_LAUNCH_ACTIVITY = "launchActivity";
    private static final String KEY_SHORTCUTS_JSON_LAUNCH_APP = "launchApp";
    private static final String KEY_SHORTCUTS_JSON_LAUNCH_URL = "launchURL";
    private static final String KEY_SHORTCUTS_JSON_FILTER = "filter";

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Intent intent = this.getIntent();
        // The data URI string is the lookup key; it must equal an entry's filter exactly, case
        // included.
        String data = intent.getData().toString();

        if (data != null)
        {
            // Open the JSON object and read the list of shortcuts
            String jsonStr = readShortcutsJson();
            JSONArray jsonArray;

            try
            {
                jsonArray = new JSONObject(jsonStr).getJSONArray(KEY_SHORTCUTS_JSON_ROOT_CONTENT);
            }
            catch (JSONException e)
            {
                Log.w(TAG, "Unable to process list of shortcuts - returning to the home screen.");
                e.printStackTrace();
                // finish() only marks the activity to close; execution continues, and the null
                // array routes to the logging branch below.
                finish();
                jsonArray = null;
            }

            if (jsonArray == null)
            {
                Log.w(TAG, "No valid shortcuts to process - returning to the home screen.");
            }
            else
            {
                // Loop through the array of shortcuts from the JSON parse
                for (int i = 0; i < jsonArray.length(); i++)
                {
                    // A bad entry is logged and skipped, and the loop goes on to the next index.
                    // Every entry is tested even after a match, so two entries with the same
                    // filter would both launch.
                    try
                    {
                        // Retrieve the array object
                        JSONObject jsonObject = jsonArray.getJSONObject(i);

                        // Process the shortcut based on data
                        if (processShortcut(data, jsonObject))
                            finish();
                    }
                    catch (JSONException e)
                    {
                        Log.w(TAG, "There was an issue processing the shortcuts - unable to continue. Returning to the home screen.");
                        e.printStackTrace();
                    }
                }

                // Reached after the whole array has been walked, whether or not anything matched,
                // so this line is logged either way.
                Log.w(TAG, "No valid action found for the clicked shortcut.");
                finish();
            }
        }

        finish();
    }

    /**
     * Returns the asset's text, or null when it cannot be opened or read, leaving onCreate with no
     * text to parse.
     */
    private String readShortcutsJson()
    {
        String json = null;
        try
        {
            InputStream is = getAssets().open(FILE_SHORTCUTS_JSON);

            // The buffer is sized from available() and filled by a single read() call; the decoded
            // string holds exactly those bytes.
            int size = is.available();

            byte[] buffer = new byte[size];

            is.read(buffer);

            is.close();

            json = new String(buffer, "UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
            // UnsupportedEncodingException is a subclass of IOException, so its catch must come
            // first for this to compile.
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        return json;
    }

    private Boolean processShortcut(String passedData, JSONObject jsonObject)
    {
        String filter;
        String launchApp;
        String launchActivity;
        String launchURL;
        Boolean valid = false;

        try
        {
            filter = jsonObject.getString(KEY_SHORTCUTS_JSON_FILTER);
            launchApp = jsonObject.getString(KEY_SHORTCUTS_JSON_LAUNCH_APP);
            launchActivity = jsonObject.getString(KEY_SHORTCUTS_JSON_LAUNCH_ACTIVITY);
            launchURL = jsonObject.getString(KEY_SHORTCUTS_JSON_LAUNCH_URL);

            // Determine if this is a valid shortcut - app or URL to open included
            if (!TextUtils.isEmpty(launchApp) || !TextUtils.isEmpty(launchURL))
            {
                if (passedData.equals(filter))
                {
                    // We perform an omniture tag here, then pass either the package or URL through
                    String omnitureDetail;

                    // If we have an application to launch, we set the package otherwise the URL
                    if (!TextUtils.isEmpty(launchApp))
                        omnitureDetail = launchApp;
                    else
                        omnitureDetail = launchURL;

                    // The app path is taken whenever launchApp is set; the URL is used there only
                    // as a fallback when the package has no launch intent.
                    if (!TextUtils.isEmpty(launchApp))
                    {
                        // Handles application tied to the option
                        Intent launchIntent = this.getPackageManager().getLaunchIntentForPackage(launchApp);
                        // getLaunchIntentForPackage returns null when the package is not installed
                        // or has no launcher activity.
                        if (launchIntent != null)
                        {
                            // NEW_TASK starts the app in a task of its own rather than in this
                            // proxy activity's task.
                            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            try
                            {
                                startActivity(launchIntent);

                                // Tag the interaction
                                OmnitureTracker.trackWidgetClick(OmnitureTracker.widgetShortcutScreen,
                                        OmnitureTracker.AnalyticsAction.CLICK_SHORTCUT_WIDGET, omnitureDetail);

                                valid = true;
                            }
                            catch (Exception e)
                            {
                                // Any failure to start leaves valid false, so this entry counts as
                                // not handled and onCreate does not call finish() for it.
                                Log.e(TAG, "Can't launch activity ", e);
                            }
                        }
                        else if (!TextUtils.isEmpty(launchURL))
                        {
                            // Handles a URL tied to the option
                            Intent urlIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(launchURL));

                            // Tag the interaction
                            OmnitureTracker.trackWidgetClick(OmnitureTracker.widgetShortcutScreen,
                                    OmnitureTracker.AnalyticsAction.CLICK_SHORTCUT_WIDGET, launchURL);

                            try
                            {
                                startActivity(urlIntent);
                            }
                            catch (ActivityNotFoundException e)
                            {
                                Log.w(TAG, "No valid browser on the device");
                                Toast.makeText(this, "Browser required to view", Toast.LENGTH_SHORT).show();
                            }

                            // Counts as handled even when no browser is found; the toast is then
                            // the only feedback.
                            valid = true;
                        }
                        else
                        {
                            // Attempt to launch Play store
                            Intent playIntent = new Intent(Intent.ACTION_VIEW);
                            playIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            // The store listing is addressed by package name through the market
                            // scheme.
                            playIntent.setData(Uri.parse("market://details?id=" + launchApp));

                            // Tag the interaction
                            OmnitureTracker.trackWidgetClick(OmnitureTracker.widgetShortcutScreen,
                                    OmnitureTracker.AnalyticsAction.CLICK_SHORTCUT_WIDGET, launchURL);

                            try
                            {
                                startActivity(playIntent);
                            }
                            catch (ActivityNotFoundException e)
                            {
                                // Without a store app the failure is only logged and no toast is
                                // shown, yet the entry still counts as handled.
                                Log.w(TAG, "No store app on the device");
                            }

                            valid = true;
                        }
                    }
                    else if (!TextUtils.isEmpty(launchURL))
                    {
                        // Handles a URL tied to the option
                        Intent urlIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(launchURL));

                        // Tag the interaction
                        OmnitureTracker.trackWidgetClick(OmnitureTracker.widgetShortcutScreen,
                                OmnitureTracker.AnalyticsAction.CLICK_SHORTCUT_WIDGET, omnitureDetail);

                        try
                        {
                            startActivity(urlIntent);
                        }
                        catch (ActivityNotFoundException e)
                        {
                            Log.w(TAG, "No valid browser on the device");
                            Toast.makeText(this, "Browser required to view", Toast.LENGTH_SHORT).show();
                        }

                        valid = true;
                    }
                    else
                    {
                        // We have no actions to broadcast on
                        Log.w(TAG, "No actions associated with this item. Unable to launch application, URL or Google Play package installer.");

                        valid = false;
                    }

                }
            }
            else
            {
                // An entry naming neither an app nor a URL is rejected before its filter is
                // compared.
                valid = false;
            }
        }
        catch (JSONException e1)
        {
            // A missing key lands here, so one malformed entry returns false instead of aborting
            // the loop in onCreate.
            e1.printStackTrace();
            valid = false;
        }

        return valid;
    }
}

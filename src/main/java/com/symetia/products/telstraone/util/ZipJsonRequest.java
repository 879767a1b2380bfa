/*
 * Fetches JSON over Volley, unpacks a zipped body when the response says so, and follows 301, 302
 * and 303 redirects by queueing a fresh copy of itself. One header map is static and shared by
 * every instance. getHeaders builds it on first use with device and display details, the Context
 * constructor then adds network, tablet and app version entries to it, and clearHeaders drops it
 * so it is rebuilt. parseNetworkResponse turns either kind of body into one JSONObject, adding a
 * timestamp entry read from the archive.
 */
package com.symetia.products.telstraone.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import au.com.boost.products.boostgo.R;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonObjectRequest;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Permit to retrieve and parse  zip file.
 */
public class ZipJsonRequest extends JsonObjectRequest {
    private final String TAG = ZipJsonRequest.class.getSimpleName();
    /**
     * Kept so deliverError can build the redirected request with the same success listener.
     */
    private final Response.Listener mListener;
    /**
     * Null when built through the first constructor; getHeaders then falls back to the application
     * context, and a redirect passes the null on.
     */
    private Context mContext;
    /**
     * Shared by all requests; null until the first getHeaders call and again after clearHeaders.
     */
    private static Map<String, String> headers;

    /**
     * Make a Request with, url, listener and error listener.
     *
     * @param method        - the request method
     * @param url           - the url to get
     * @param jsonRequest   - the json to send
     * @param listener      - the listener for a success
     * @param errorListener - the listener for an error
     */
    public ZipJsonRequest(int method,
                          String url,
                          JSONObject jsonRequest,
                          Response.Listener<JSONObject> listener,
                          Response.ErrorListener errorListener) {
        super(method, url, jsonRequest, listener, errorListener);
        this.mListener = listener;
    }

    /**
     * Make a Request with, url, listener and error listener.
     *
     * @param context       - the context value
     * @param method        - the method passed
     * @param url           - the url, passed
     * @param listener      - the listener for a success
     * @param errorListener - the listener for an error
     */
    public ZipJsonRequest(Context context,
                          int method,
                          String url,
                          Response.Listener<JSONObject> listener,
                          Response.ErrorListener errorListener) {
        super(method, url, null, listener, errorListener);
        this.mContext = context;
        this.mListener = listener;
        // Entries are added only once the map exists, so a request built before the first
        // getHeaders call adds nothing, and a rebuilt map lacks these keys until another request
        // is built this way.
        if (headers != null) {
            if (context != null) {
                TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                headers.put("NETWORK", manager.getSimOperator());
                headers.put("TABLET", Boolean.toString(context.getResources().getBoolean(R.bool.isTabletLandscape) || context.getResources().getBoolean(R.bool.isTabletPortrait)));
                try {
                    headers.put("APP_VERSION", String.valueOf(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode));
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * The next getHeaders call rebuilds the map from scratch, without the Context entries.
     */
    public static void clearHeaders() {
        headers = null;
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        String result;
        // A missing header, or one without "zip", is read as a plain body in the declared charset.
        if ((response.headers.get("Content-Disposition") != null) && response.headers.get("Content-Disposition").contains("zip")) {
            ZipInputStream zipStream = new ZipInputStream(new ByteArrayInputStream(response.data));
            String resultData = null;
            String timeStampData = null;
            try {
                // An entry overwrites any earlier one that matched the same test; entries matching
                // neither test are skipped.
                for (ZipEntry zipEntry = zipStream.getNextEntry(); zipEntry != null; zipEntry = zipStream.getNextEntry()) {
                    // Checked first, so a name such as timestamp.json fills the timestamp, not the
                    // result.
                    if (zipEntry.getName().contains("timestamp")) {
                        timeStampData = readStream(zipStream);
                    } else if (zipEntry.getName().contains("xml") || zipEntry.getName().contains("json")){
                        resultData = readStream(zipStream);
                    }
                }
            } catch (IOException e) {
                // A broken archive still falls through with whatever entries were read before the
                // failure.
                Log.w(TAG, "Zip file is not valid");
                e.printStackTrace();
            }

            try {
                // Example: a json entry {"a":1} and a timestamp entry 123 give
                // {"a":1,"timestamp":"123"}.
                result = new JSONObject(resultData).put("timestamp", timeStampData).toString();
            } catch (JSONException e) {
                Log.e(TAG, "JSON Exception", e);
                e.printStackTrace();
                // The raw text is kept, so the final parse below reports it as a ParseError if it
                // is not JSON.
                result = resultData;
            }

        } else {
            try {
                result = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                return Response.error(new ParseError(e));
            }
        }

        try {
            // Cache headers come from the HTTP response, whichever branch produced the text.
            return Response.success(new JSONObject(result), HttpHeaderParser.parseCacheHeaders(response));
        } catch (JSONException je) {
            return Response.error(new ParseError(je));
        }
    }

    @Override
    public void deliverError(VolleyError error) {
        // Checking if a redirect is necessary or not.
        if (error.networkResponse != null){
            int statusCode = error.networkResponse.statusCode;
            // Only these three codes redirect; any other error reaches the error listener
            // unchanged.
            if (HttpURLConnection.HTTP_MOVED_PERM == statusCode || statusCode == HttpURLConnection.HTTP_MOVED_TEMP || statusCode == HttpURLConnection.HTTP_SEE_OTHER){
                // calling the redirected URL.
                String redirectURL = error.networkResponse.headers.get("Location");
                // The copy keeps the method, both listeners, the retry policy and the caching
                // flag.
                ZipJsonRequest request = new ZipJsonRequest(mContext, getMethod(), redirectURL, mListener, getErrorListener());
                request.setRetryPolicy(getRetryPolicy());
                request.setShouldCache(shouldCache());

                // Returning here keeps the original error from the error listener; the outcome
                // comes from the new request.
                ContentManager.getRequestQueue().add(request);
                return;
            }
        }
        super.deliverError(error);
    }

    /**
     * Read the zip file.
     *
     * @param zipStream input stream
     * @return the zipped file.
     * @throws IOException if the zip file is not valid.
     */
    private static String readStream(ZipInputStream zipStream) throws IOException {
        // Reads only the current entry, as ZipInputStream stops at its end; lines are joined with
        // no separator and decoded in the platform default charset.
        StringBuilder sb = new StringBuilder();
        String line;
        // The readers are not closed, because closing them would close the zip stream the caller's
        // loop still reads.
        InputStreamReader input = new InputStreamReader(zipStream);
        BufferedReader reader = new BufferedReader(input);
        line = reader.readLine();
        while (line != null) {
            sb.append(line);
            line = reader.readLine();
        }
        return sb.toString();
    }

    @Override
    public Map<String, String> getHeaders() {
        // Built once per map; every later request gets this same instance, including the entries
        // the constructor added.
        if (headers == null) {
            headers = new ConcurrentHashMap<>();
            // String.valueOf turns a null Build field into the text "null", which matters because
            // ConcurrentHashMap rejects null values.
            headers.put("API_LEVEL", String.valueOf(Build.VERSION.SDK_INT));
            headers.put("DEVICE", String.valueOf(Build.DEVICE));
            headers.put("DISPLAY", String.valueOf(Build.DISPLAY));
            headers.put("MODEL", String.valueOf(Build.MODEL));
            headers.put("THEME", ThemeManager.getCurrentTheme());
            headers.put("MANUFACTURER", String.valueOf(Build.MANUFACTURER));
            headers.put("x-calling-application", "Example-App");
            headers.put("x-requested-with", "com.example.products.app");

            headers.put("Accept", "application/json");
            try {
                // Without a SHA1 algorithm this entry is left out and the rest of the map is still
                // built.
                headers.put("HIDN", sha1Hex(Build.SERIAL));
            } catch (NoSuchAlgorithmException e) {
                Log.e(TAG, "Unable to create an appropriate algorithm - skipping");
            }
            headers.put("PIXEL_DENSITY", String.valueOf(Resources.getSystem().getDisplayMetrics().densityDpi));
            headers.put("SCREEN_WIDTH", String.valueOf(Resources.getSystem().getDisplayMetrics().widthPixels));
            headers.put("SCREEN_HEIGHT", String.valueOf(Resources.getSystem().getDisplayMetrics().heightPixels));
            // A request built without a Context reads the application's.
            boolean accountExists = (mContext != null ? mContext : ContentManager.getInstance().appContext).getSharedPreferences("Symetia", Context.MODE_PRIVATE).getBoolean("GoogleAccountFound", false);
            // Taken from the "GoogleAccountFound" preference, false when it was never set.
            headers.put("GACCOUNT", String.valueOf(accountExists));
        }
        return headers;
    }

    private static String sha1Hex(String clearString)
            throws NoSuchAlgorithmException {
        // Hashes the string's bytes in the platform default charset; the result has two lowercase
        // hex digits per byte, 40 in all for SHA-1.
        MessageDigest messageDigest = MessageDigest.getInstance("SHA1");
        messageDigest.reset();
        messageDigest.update(clearString.getBytes());
        byte[] buffer = messageDigest.digest();

        String digestString = "";
        for (int i = 0; i < buffer.length; i++) {
            // Adding 0x100 forces three hex digits and substring drops the leading 1, keeping a
            // zero pad: byte 0x0a gives 266, "10a", then "0a"; byte -1 gives 511, "1ff", then
            // "ff".
            digestString += Integer.toString((buffer[i] & 0xff) + 0x100, 16)
                    .substring(1);
        }
        return digestString;
    }
}

/*
 * Probes connectivity and returns three flags: index 0 is true only when the active network is
 * connected, not roaming, and a ping request answers 200 or 404 within the timeouts; index 1 says
 * whether the active network is mobile; index 2 is the roaming flag. The probe is a blocking HTTP
 * call, so Android rejects it on the main thread.
 */
package com.symetia.products.telstraone.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/** Checks network availability; returns {available, mobile data connection, roaming}. */
public final class NetworkAvailabilityChecker {

    @SuppressLint("LongLogTag")
    public static boolean[] isNetworkAvailable(Context ctx) {

    	ConnectivityManager connectivityManager
                = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();

        // without an active network: no data connection, treated as roaming
        boolean isDataConn = false;
        boolean isRoaming = true;

        if (activeNetworkInfo != null) {
            isDataConn = (activeNetworkInfo.getType() == ConnectivityManager.TYPE_MOBILE);
            TelephonyManager tmgr = (TelephonyManager)ctx.getSystemService(Context.TELEPHONY_SERVICE);
            isRoaming = tmgr.isNetworkRoaming();
            // When roaming, the probe is skipped and availability is reported as false even on a
            // connected network.
            if (activeNetworkInfo.isConnected() && !isRoaming) {
                try {
                    URL url = new URL("http://content.example/foundation/boost/v3/android/ping");
                    HttpURLConnection urlc = (HttpURLConnection) url.openConnection();
                    // Each timeout is 1000 ms, so a slow server counts as unavailable after about
                    // a second per phase.
                    urlc.setConnectTimeout(1000);
                    urlc.setReadTimeout(1000);
                    urlc.connect();
                    // A 404 also counts as reachable, since any reply shows the server was
                    // reached; other codes and exceptions fall through to the false result.
                    if (urlc.getResponseCode() == 200 || urlc.getResponseCode() == 404) {
                        return new boolean[] {true, isDataConn, isRoaming};
                    }
                } catch (MalformedURLException e1) {
                    Log.e("NetworkAvailabilityChecker", "Malformed url used for availability test!");
                } catch (IOException e) {
                    Log.e("NetworkAvailabilityChecker", "Error testing internet connection!");
                }
            }
        }
        return new boolean[] {false, isDataConn, isRoaming};
    }
}

/*
 * Builds a connectivity snapshot and posts it as a GeneralNetworkAvailabilityEvent on the Otto
 * bus. The snapshot holds one availability code plus a count of Wi-Fi and mobile links that are
 * connected or connecting. onReceive does this for every broadcast it gets, using the shared bus
 * from BusProvider. postAvailability lets other code post the same snapshot on a bus it supplies,
 * and both paths go through buildAvailabilityEvent.
 */
package com.symetia.products.telstraone.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.squareup.otto.Bus;
import com.symetia.products.telstraone.db.data.NetworkAvailability;
import com.symetia.products.telstraone.events.GeneralNetworkAvailabilityEvent;

public class NetworkAvailabilityReceiver extends BroadcastReceiver
{
    private final static String TAG = NetworkAvailabilityReceiver.class.getSimpleName();

    // Set up the bus
    private Bus bus = BusProvider.getBus();

    @Override
    public void onReceive(Context context, Intent intent)
    {
        bus.register(this);
        bus.post(buildAvailabilityEvent(context));
        bus.unregister(this);
    }

    public static void postAvailability(Bus bus, Context context)
    {
        bus.post(buildAvailabilityEvent(context));
    }

    public static GeneralNetworkAvailabilityEvent buildAvailabilityEvent(Context context)
    {
        int availability;
        // Wi-Fi and mobile are counted independently, so the count ranges from 0 to 2 whatever the
        // active network is.
        int activeCount = 0;
        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeInfo = connMgr.getActiveNetworkInfo();
        NetworkInfo cellInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // The roaming flag comes from telephony and is applied at every stage below. Even a
        // connected Wi-Fi network reports CONNECTED_ON_ROAMING while the phone is roaming.
        boolean isRoaming = telephonyManager.isNetworkRoaming();

        NetworkInfo wifiInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        if (wifiInfo != null && wifiInfo.isConnectedOrConnecting())
            activeCount++;

        NetworkInfo mobInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

        if (mobInfo != null && mobInfo.isConnectedOrConnecting())
            activeCount++;

        // With no active network the code is NOT_CONNECTED_NOR_CONNECTING, even if a link was
        // still counted above.
        if (activeInfo == null)
        {
            availability = NetworkAvailability.AVAILABILITY_NOT_CONNECTED_NOR_CONNECTING;
        }
        else
        {
            // Later checks overwrite earlier ones in this order: connecting, connected, mobile
            // connecting, mobile connected. Example: Wi-Fi active and connected, mobile
            // connecting, not roaming. This gives CONNECTING_NOT_MOBILE, then
            // CONNECTED_NOT_MOBILE, then CONNECTING_ON_MOBILE as the final code, with activeCount
            // 2.
            availability = NetworkAvailability.AVAILABILITY_UNKNOWN;

            if (activeInfo.isConnectedOrConnecting())
            {
                availability = NetworkAvailability.AVAILABILITY_CONNECTING_NOT_MOBILE;

                if (isRoaming)
                    availability = NetworkAvailability.AVAILABILITY_CONNECTING_ON_ROAMING;
            }

            if (activeInfo.isConnected())
            {
                availability = NetworkAvailability.AVAILABILITY_CONNECTED_NOT_MOBILE;

                if (isRoaming)
                    availability = NetworkAvailability.AVAILABILITY_CONNECTED_ON_ROAMING;
            }

            // The mobile network's state takes priority over the active network's, even when the
            // active network is Wi-Fi.
            if (cellInfo != null)
            {
                if (cellInfo.isConnectedOrConnecting())
                {
                    availability = NetworkAvailability.AVAILABILITY_CONNECTING_ON_MOBILE;

                    if (isRoaming)
                        availability = NetworkAvailability.AVAILABILITY_CONNECTING_ON_ROAMING;
                }

                if (cellInfo.isConnected())
                {
                    availability = NetworkAvailability.AVAILABILITY_CONNECTED_ON_MOBILE;

                    if (isRoaming)
                        availability = NetworkAvailability.AVAILABILITY_CONNECTED_ON_ROAMING;
                }
            }
        }

        GeneralNetworkAvailabilityEvent networkEvent = new GeneralNetworkAvailabilityEvent();

        NetworkAvailability result = new NetworkAvailability();

        result.setAvailability(availability);
        result.setNumberOfActiveConnections(activeCount);

        networkEvent.setAvailability(result);

        return networkEvent;
    }
}

/*
 * Records a connection state as an integer code plus a count of active connections, and classifies
 * codes through the static isNetworkAvailable. Codes rise with the state: 10 for no connection,
 * 500 to 700 while connecting, 1000 to 3000 once connected.
 */
package com.symetia.products.telstraone.db.data;

public final class NetworkAvailability {

    public static final int AVAILABILITY_UNKNOWN = 0;

    public static final int AVAILABILITY_NOT_CONNECTED_NOR_CONNECTING = 10;

    public static final int AVAILABILITY_CONNECTING_NOT_MOBILE = 500;
    public static final int AVAILABILITY_CONNECTING_ON_MOBILE = 600;
    public static final int AVAILABILITY_CONNECTING_ON_ROAMING = 700;

    public static final int AVAILABILITY_CONNECTED_NOT_MOBILE = 1000;
    public static final int AVAILABILITY_CONNECTED_ON_MOBILE = 2000;
    public static final int AVAILABILITY_CONNECTED_ON_ROAMING = 3000;

    /**
     * Shares the value 0 with AVAILABILITY_UNKNOWN but applies to the connection count, not the
     * state code.
     */
    public static final int NO_CONNECTIONS = 0;

    /**
     * True only for the connected codes 1000 and 2000; roaming (3000), every connecting code and
     * unknown (0) give false, so isNetworkAvailable(700) is false.
     */
    public static boolean isNetworkAvailable(int networkAvailabilityStatus) {
        return
                networkAvailabilityStatus == NetworkAvailability.AVAILABILITY_CONNECTED_NOT_MOBILE ||
                networkAvailabilityStatus == NetworkAvailability.AVAILABILITY_CONNECTED_ON_MOBILE;
    }

    private int mAvailability = AVAILABILITY_UNKNOWN;

    private int numberOfActiveConnections = NO_CONNECTIONS;

    public NetworkAvailability() {

    }

    /**
     * Stores the code as given, without checking it against the constants above.
     */
    public NetworkAvailability(int availability) {
        mAvailability = availability;
    }

    public final void setAvailability(final int availability) {
        mAvailability = availability;
    }

    public final int getAvailability() {
        return mAvailability;
    }

    public final int getNumberOfConnections() {
        return numberOfActiveConnections;
    }

    public final void setNumberOfActiveConnections(final int number) {
        numberOfActiveConnections = number;
    }

}

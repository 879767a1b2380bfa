/*
 * Holds one response status code and groups codes through the static isContentAvailable. The 1000
 * to 4000 codes combine cached or not with fetching or unable to fetch, and the 8100 to 9100 codes
 * mark finished outcomes.
 */
package com.symetia.products.telstraone.db.data;

public final class NetworkResponseStatus {

    public static final int STATUS_UNKNOWN = 0;

    public static final int STATUS_CACHED_AND_FETCHING = 1000;
    public static final int STATUS_CACHED_CANT_FETCH = 2000;

    public static final int STATUS_NOT_CACHED_AND_FETCHING = 3000;
    public static final int STATUS_NOT_CACHED_CANT_FETCH = 4000;

    public static final int STATUS_CACHED_AND_FETCHED = 8100;
    public static final int STATUS_FETCH_FAILED = 9100;
    public static final int STATUS_CACHED_IS_UP_TO_DATE = 8300;
    public static final int STATUS_NOT_CACHED_AND_FETCHED = 8200;

    /**
     * True for 8300, 8200, 1000 and 8100; STATUS_CACHED_CANT_FETCH (2000), both not-cached waiting
     * codes, 9100 and 0 give false, so isContentAvailable(2000) is false.
     */
    public static boolean isContentAvailable(int networkResponseStatus) {
        return
                        networkResponseStatus == NetworkResponseStatus.STATUS_CACHED_IS_UP_TO_DATE ||
                        networkResponseStatus == NetworkResponseStatus.STATUS_NOT_CACHED_AND_FETCHED ||
                        networkResponseStatus == NetworkResponseStatus.STATUS_CACHED_AND_FETCHING ||
                        networkResponseStatus == NetworkResponseStatus.STATUS_CACHED_AND_FETCHED;
    }

    

    /**
     * Starts at STATUS_UNKNOWN (0) when built with the no-argument constructor.
     */
    private int mStatus = STATUS_UNKNOWN;

    public NetworkResponseStatus() {

    }

    public NetworkResponseStatus(int status) {
        mStatus = status;
    }

    public final void setStatus(final int status) {
        mStatus = status;
    }

    public final int getStatus() {
        return mStatus;
    }

}

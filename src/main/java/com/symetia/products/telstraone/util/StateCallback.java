package com.symetia.products.telstraone.util;

/**
 * Class to handle the different states.
 */
public interface StateCallback {

    /**
     * When the content is ready stated in Callback
     */
    void onReady();

    /**
     * When the content is not ready stated in Callback.
     */
    void onFailed();

    /**
     * When the content is cleared stated in Callback.
     */
    void onCleared();
}

/*
 * Callback through which ContentManager hands a caller the same status events it posts on the bus.
 */
package com.symetia.products.telstraone.util;

import com.symetia.products.telstraone.events.NetworkStatusEventBase;

/** Used to send callback events for any component that implements NetworkStatusListener */
public interface NetworkStatusListener {
    void onNetworkStatus(NetworkStatusEventBase eventBased);
}

package com.symetia.products.telstraone.service;

import com.symetia.products.telstraone.SymetiaApp;

/**
 * Receives lifecycle and bind-state changes of the foundation service. FoundationServiceConnection
 * calls onBindStateChanged from its bind callbacks.
 */
public interface ServiceStateListener
{
    /**
     * Check compliance with state and response to handling as required
     *
     * @param state     New lifecycle state
     * @param bindState New binding state
     */
    void onLifecycleChanged(SymetiaApp.ServiceState state, SymetiaApp.ServiceBindState bindState);

    /**
     * Check compliance with state and response to handling as required
     *
     * @param bindState New binding state
     */
    void onBindStateChanged(SymetiaApp.ServiceBindState bindState);
}

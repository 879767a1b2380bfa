/*
 * Matches a lifecycle state and binding state pair against the four STARTED/STOPPED by
 * BOUND/UNBOUND combinations using nested negated tests. Each deeper block is entered only when
 * the pair is not the combination tested just above it.
 */
package com.symetia.products.telstraone.service;

import com.symetia.products.telstraone.SymetiaApp;

public final class ServiceStateValidator
{
    /**
     * Walks through every combination of lifecycle and binding state; no combination has any effect.
     */
    public static void validateTransition(SymetiaApp.ServiceState state, SymetiaApp.ServiceBindState bindState)
    {
        if (!(SymetiaApp.ServiceState.STARTED.equals(state) && SymetiaApp.ServiceBindState.BOUND.equals(bindState)))
        {
            if (!(SymetiaApp.ServiceState.STARTED.equals(state) && SymetiaApp.ServiceBindState.UNBOUND.equals(bindState)))
            {
                if (!(SymetiaApp.ServiceState.STOPPED.equals(state) && SymetiaApp.ServiceBindState.BOUND.equals(bindState)))
                {
                    // This block is reached only for a pair outside all four combinations, for
                    // example a null state.
                    if (!(SymetiaApp.ServiceState.STOPPED.equals(state) && SymetiaApp.ServiceBindState.UNBOUND.equals(bindState)))
                    {
                        // Null transition
                    }
                }
            }
        }
    }
}

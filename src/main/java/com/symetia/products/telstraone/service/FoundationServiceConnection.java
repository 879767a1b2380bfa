/*
 * Acts as the ServiceConnection for FoundationService. On connect it takes the service instance
 * out of the binder and reports BOUND, and on disconnect it reports UNBOUND. Both reports go to a
 * listener held only through a weak reference, so this connection never keeps that listener
 * reachable.
 */
package com.symetia.products.telstraone.service;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.symetia.products.telstraone.SymetiaApp;

import java.lang.ref.WeakReference;

final public class FoundationServiceConnection implements ServiceConnection
{
    private FoundationService boundService;
    private final WeakReference<ServiceStateListener> listenerRef;

    public FoundationServiceConnection(ServiceStateListener listener)
    {
        listenerRef = new WeakReference<>(listener);
    }

    // Unbinding might be triggered by the system.
    @Override
    final public void onServiceDisconnected(ComponentName notificationName)
    {
        if (listenerRef.get() != null)
            listenerRef.get().onBindStateChanged(SymetiaApp.ServiceBindState.UNBOUND);
    }

    @Override
    final public void onServiceConnected(ComponentName className, IBinder iBinder)
    {
        // The cast requires the binder to be a FoundationService.LocalBinder; any other IBinder
        // throws ClassCastException here.
        boundService = ((FoundationService.LocalBinder) iBinder).getService();

        if (listenerRef.get() != null)
            listenerRef.get().onBindStateChanged(SymetiaApp.ServiceBindState.BOUND);
    }
}

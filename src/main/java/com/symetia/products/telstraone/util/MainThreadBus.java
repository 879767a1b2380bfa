/*
 * Wraps an Otto bus so that post always hands the event to the main thread's handler, even when
 * called on the main thread. postDirect posts at once on the caller's thread. register runs at
 * once on the main thread and is otherwise re-posted there.
 */
package com.symetia.products.telstraone.util;

import android.os.Handler;
import android.os.Looper;

import com.squareup.otto.Bus;

public final class MainThreadBus extends Bus {

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * To post immediately without a runnable
     */
    public void postDirect(Object event) {
        super.post(event);
    }

    @Override
    public void post(final Object event) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                postDirect(event);
            }
        });
    }

    @Override
    public void register(final Object object) {

        if (Looper.myLooper() == Looper.getMainLooper()) {
            super.register(object);
        } else {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Re-enters this method on the main thread, which now registers directly.
                    register(object);
                }
            });
        }
    }
}

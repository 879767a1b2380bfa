/*
 * LinearLayout that reports its own window attach and detach to one optional listener, calling it
 * after the platform handling in both directions.
 */
package com.symetia.products.telstraone.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class V2004_data_usage_linear_layout extends LinearLayout {
    public interface AttachListener {
        public void onAttachedToWindow();

        public void onDetachedFromWindow();
    }

    /**
     * Public and unguarded; null means no callbacks, and assigning replaces any earlier listener,
     * since only one is held.
     */
    public AttachListener listener;

    public V2004_data_usage_linear_layout(Context context) {
        super(context);
    }

    public V2004_data_usage_linear_layout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (listener != null)
            listener.onDetachedFromWindow();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (listener != null)
            listener.onAttachedToWindow();
    }
}

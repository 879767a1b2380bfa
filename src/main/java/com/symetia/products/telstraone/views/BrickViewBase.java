package com.symetia.products.telstraone.views;

import android.view.View;

/**
 * Base for brick views: holds the brick's view and its ViewHolder.
 */
public abstract class BrickViewBase {

    // local View reference
    protected View view;
    protected BrickViewHolder holder;

    /**
     * Tags the view with this brick's holder.
     * @return The ViewHolder of this brick.
     */
    public final BrickViewHolder attachHolder() {

        // Subclasses must have set view and holder before this is called.
        this.view.setTag(this.holder);
        return holder;
    }
}

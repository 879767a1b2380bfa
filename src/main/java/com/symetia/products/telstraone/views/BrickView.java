/*
 * RecyclerView whose upward scroll check also answers true while the first attached child's top is
 * above the view's top edge, even when the default check says no. Downward checks are unchanged.
 */
package com.symetia.products.telstraone.views;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * RecyclerView that also reports it can scroll up while its first child
 * is partly above the top edge.
 */
public class BrickView extends RecyclerView
{
    public BrickView(Context context)
    {
        super(context);
    }

    public BrickView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public BrickView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean canScrollVertically(int direction)
    {
        // Direction 0 also takes this branch, so it gets the same first-child test.
        if (direction <= 0)
        {
            boolean could = super.canScrollVertically(direction);
            // getChildAt(0) is the first attached child, which need not be adapter position 0.
            if (!could && getChildAt(0) != null && getChildAt(0).getTop() < 0)
            {
                could = true;
            }
            return could;
        } else
        {
            return super.canScrollVertically(direction);
        }
    }
}

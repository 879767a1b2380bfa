/*
 * Lays out adapter items as bricks on a grid of square cells, shifted up by scrollOffset. Each
 * item's view carries a BrickViewHolder tag giving its row, column and span in cells.
 * onLayoutChildren scraps everything and refills from position 0. A scroll adds views ahead of the
 * motion with fillForward or fillBackward, drops views past the cull limits with recycleOffscreen,
 * then lays every child out again. firstPosition and lastPosition track the attached range, with
 * children kept in adapter order. The fills stop at the first item outside the limits, so rows
 * must not fall as position rises.
 */
package com.symetia.products.telstraone.views;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

public class BrickViewLayoutManager extends RecyclerView.LayoutManager
{
    public static final String TAG = BrickViewLayoutManager.class.getSimpleName();
    /**
     * Static, so every instance shares these limits. They are pixel distances from the scrolled
     * top within which children stay attached, and addAndLayoutView only ever widens them.
     */
    private static int topCullLimit = -100;
    private static int bottomCullLimit = 1000;

    /**
     * Grid width in cells, set by the constructor and used as the divisor for cell size, so it
     * must not be zero.
     */
    int columnCount = 8;
    /**
     * contentWidth and rowHeight are recomputed at the start of each layout; rowHeight equals one
     * column's width, so cells are square.
     */
    private int contentWidth = 65;
    private int rowHeight = 65;

    /**
     * maxScrollOffset is the largest scroll allowed so far, taken from the bottom edges of bricks
     * added; scrollOffset is the current distance scrolled from the top, in pixels.
     */
    private int maxScrollOffset = 0;
    private int scrollOffset = 0;

    /**
     * Adapter positions of the first and last attached children; lastPosition -1 means none have
     * been added.
     */
    private int firstPosition = 0;
    private int lastPosition = -1;
    // Set by scrollToPosition, so that the next layout brings firstPosition's row to the top.
    private boolean scrollToFirstPosition = false;

    public BrickViewLayoutManager(Context context, int numColumns)
    {
        columnCount = numColumns;
    }

    @Override
    public final void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state)
    {
        // Example: width 800 with no padding and 8 columns gives rowHeight 100, so a brick at
        // column 3 spanning 2 starts at x 300 and is 200 wide.
        contentWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        rowHeight = contentWidth / columnCount;
        final int itemCount = getItemCount();
        if (itemCount == 0)
        {
            detachAndScrapAttachedViews(recycler);
        } else
        {
            detachAndScrapAttachedViews(recycler);
            // The target's view is fetched only to read its row from the tag and is handed
            // straight back; the offset puts that row at the top.
            if (scrollToFirstPosition && firstPosition < itemCount)
            {
                View target = recycler.getViewForPosition(firstPosition);
                scrollOffset = ((BrickViewHolder) target.getTag()).row * rowHeight;
                recycler.recycleView(target);
            }
            // With all children scrapped, recycleOffscreen finds nothing, fillForward adds every
            // item up to the first one starting past bottomCullLimit, including those above the
            // viewport, and fillBackward returns at once because firstPosition is 0.
            lastPosition = -1;
            firstPosition = 0;
            recycleOffscreen(recycler);
            fillForward(recycler);
            fillBackward(recycler);
            if (scrollOffset > maxScrollOffset)
            {
                // A target near the end is clamped as a scroll is.
                scrollVerticallyBy(0, recycler, state);
            }
        }
        // Cleared on every pass, the empty case included, so a later layout does not jump to the
        // target again.
        scrollToFirstPosition = false;
    }

    @Override
    public final boolean canScrollVertically()
    {
        return true;
    }

    @Override
    public final int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state)
    {
        // The offset moves before filling, so the fill sees the requested position; the clamp
        // follows and cuts the returned dy by the overshoot. Example: max 500, offset 480 and dy
        // 50 give 530, so dy becomes 20 and the offset 500. Scrolling up from 10 by -30 gives -20,
        // so dy becomes -10 and the offset 0.
        scrollOffset += dy;
        if (dy >= 0)
        {
            fillForward(recycler);
            if (scrollOffset > maxScrollOffset)
            {
                dy -= (scrollOffset - maxScrollOffset);
                scrollOffset = maxScrollOffset;
            }
        } else
        {
            fillBackward(recycler);
            if (scrollOffset < 0)
            {
                dy -= scrollOffset;
                scrollOffset = 0;
            }
        }
        // Every attached child is then placed again from its cells and the new offset; the
        // returned dy tells RecyclerView how much of the scroll was used.
        recycleOffscreen(recycler);
        if (getChildCount() > 0)
        {
            for (int i = 0; i < getChildCount(); i++)
            {
                View child = getChildAt(i);
                BrickViewHolder holder = (BrickViewHolder) child.getTag();
                final RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) child.getLayoutParams();
                // Multiplying before dividing makes each edge round on its own; margins come out
                // of the cell box.
                final int rw = holder.width * contentWidth / columnCount - (lp.leftMargin + lp.rightMargin);
                final int rh = holder.height * rowHeight - (lp.topMargin + lp.bottomMargin);
                final int cl = holder.col * contentWidth / columnCount + lp.leftMargin + getPaddingLeft();
                final int ct = holder.row * rowHeight + lp.topMargin + getPaddingTop();
                int span = holder.width <= columnCount ? holder.width : columnCount;
                layoutDecorated(child, cl, ct - scrollOffset, cl + rw, ct + rh - scrollOffset);
            }
        }
        return dy;
    }

    @Override
    public final int computeVerticalScrollOffset(RecyclerView.State state)
    {
        return scrollOffset;
    }

    @Override
    public final int computeVerticalScrollRange(RecyclerView.State state)
    {
        // The range only covers bricks added so far, so it grows as the fill reaches further down.
        return maxScrollOffset;
    }

    @Override
    public final void onAdapterChanged(RecyclerView.Adapter oldAdapter, RecyclerView.Adapter newAdapter)
    {
        super.onAdapterChanged(oldAdapter, newAdapter);
        // Last index first, so the remaining indices stay valid while removing.
        for (int i = getChildCount() - 1; i >= 0; i--)
        {
            removeViewAt(i);
        }
    }

    @Override
    public final void scrollToPosition(int position)
    {
        if (position >= getItemCount())
        {
            Log.e(TAG, "Can not scroll as this position does not exist");
            return;
        }
        // Records the target and requests a layout, which scrolls to it. Positions at or past the
        // item count are logged and ignored.
        firstPosition = position;
        scrollToFirstPosition = true;
        requestLayout();
    }

    @Override
    public final RecyclerView.LayoutParams generateDefaultLayoutParams()
    {
        return new RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    private void fillForward(RecyclerView.Recycler recycler)
    {
        // Appends from lastPosition + 1 to the end of the child list; returns when every item is
        // already attached.
        int itemCount = getItemCount();
        int nextPosition = lastPosition + 1;
        if (itemCount == 0 || itemCount == nextPosition)
        {
            return;
        }
        View child = recycler.getViewForPosition(nextPosition);
        if (child != null)
        {
            BrickViewHolder holder = (BrickViewHolder) child.getTag();
            do
            {
                // Adds while the row starts above bottomCullLimit relative to the scroll; the
                // first row past it ends the fill and its fetched view goes back to the recycler
                // unused.
                if (holder.row * rowHeight - scrollOffset < bottomCullLimit)
                {
                    addAndLayoutView(child, -1);
                    lastPosition = nextPosition;
                    nextPosition++;
                    if (nextPosition >= itemCount)
                    {
                        break;
                    }
                    child = recycler.getViewForPosition(nextPosition);
                    holder = (BrickViewHolder) child.getTag();
                } else
                {
                    recycler.recycleView(child);
                    break;
                }
            } while (true);
        } else
        {
            Log.e(TAG, "We were not able to create this view.");
        }
    }

    private void fillBackward(RecyclerView.Recycler recycler)
    {
        // Prepends items before firstPosition at child index 0 while row top minus scrollOffset is
        // above topCullLimit, stopping at position 0.
        if (firstPosition <= 0)
        {
            return;
        }
        int precedingPosition = firstPosition - 1;
        View child = recycler.getViewForPosition(precedingPosition);
        BrickViewHolder holder = (BrickViewHolder) child.getTag();
        int ct;
        do
        {
            ct = holder.row * rowHeight;

            if (ct - scrollOffset > topCullLimit)
            {
                firstPosition = precedingPosition;
                addAndLayoutView(child, 0);
                if (firstPosition <= 0 || firstPosition > getItemCount())
                {
                    break;
                }
                precedingPosition = firstPosition - 1;
                child = recycler.getViewForPosition(precedingPosition);
                holder = (BrickViewHolder) child.getTag();
            } else
            {
                recycler.recycleView(child);
                break;
            }
        } while (true);
    }

    private void recycleOffscreen(RecyclerView.Recycler recycler)
    {
        // Drops children from the front while the first child's row top lies further above the
        // viewport than -topCullLimit, then from the back while the last child's row top lies
        // further below it than bottomCullLimit.
        final View firstChild = getChildAt(0);
        if (firstChild != null)
        {
            int rowTop;
            BrickViewHolder holder = (BrickViewHolder) firstChild.getTag();
            View child;

            outer:
            do
            {
                rowTop = holder.row * rowHeight;
                child = getChildAt(0);
                while (child != null &&
                        (rowTop - scrollOffset) < topCullLimit)
                {
                    // holder still belongs to this removed child, so its pending image request is
                    // cancelled; continue outer then reads the row of the new first child.
                    removeAndRecycleView(child, recycler);
                    if (holder.imageContainer != null)
                    {
                        holder.imageContainer.cancelRequest();
                    }
                    firstPosition++;
                    child = getChildAt(0);
                    if (child != null)
                    {
                        holder = (BrickViewHolder) child.getTag();
                        continue outer;
                    }
                }
                break;
            } while (true);

            child = getChildAt(getChildCount() - 1);
            if (child != null)
            {
                holder = (BrickViewHolder) child.getTag();
                rowTop = holder.row * rowHeight;
            }
            while (child != null &&
                    (rowTop - scrollOffset) > bottomCullLimit)
            {
                // Back children are detached and scrapped rather than recycled; lastPosition drops
                // by one for each.
                detachAndScrapView(child, recycler);
                lastPosition--;
                child = getChildAt(getChildCount() - 1);
                if (child != null)
                {
                    holder = (BrickViewHolder) child.getTag();
                    rowTop = holder.row * rowHeight;
                }
            }
        }
    }

    private void addAndLayoutView(View child, int index)

    {
        BrickViewHolder holder = (BrickViewHolder) child.getTag();
        // Copies the child's margins into fresh params sized to its cells.
        final RecyclerView.LayoutParams lp = new RecyclerView.LayoutParams(((ViewGroup.MarginLayoutParams) child.getLayoutParams()));
        lp.width = holder.width * contentWidth / columnCount;
        lp.height = holder.height * rowHeight;
        final int rw = holder.width * contentWidth / columnCount - (lp.leftMargin + lp.rightMargin);
        final int rh = holder.height * rowHeight - (lp.topMargin + lp.bottomMargin);
        final int cl = holder.col * contentWidth / columnCount + lp.leftMargin + getPaddingLeft();
        final int ct = holder.row * rowHeight + lp.topMargin + getPaddingTop();

        // Widen the cull limits so that a brick of this height is not culled too early.
        if (-rh * 1.2 < topCullLimit)
        {
            // Example: a 500 px brick gives -600, so topCullLimit becomes -601 when that is below
            // the current value.
            topCullLimit = (int) (-rh * 1.2) - 1;
        }
        if (rh * 1.2 + getHeight() > bottomCullLimit)
        {
            // Example: a 500 px brick raises the limit to 600 + getHeight() + 1 when that exceeds the
            // current value.
            bottomCullLimit = (int) (rh * 1.2 + getHeight()) + 1;
        }

        // Index -1 appends and 0 prepends, which keeps children in adapter order for firstPosition
        // and lastPosition.
        addView(child, index);

        // Measured at exactly the cell box less margins, so the view's own size request does not
        // change its size.
        child.measure(
                View.MeasureSpec.makeMeasureSpec(rw, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(rh, View.MeasureSpec.EXACTLY));
        layoutDecorated(child, cl, ct - scrollOffset, cl + rw, ct + rh - scrollOffset);
        // Example: row 9 with rowHeight 100, no margins or padding, rh 100 and a view 800 tall
        // gives 900 + 100 - 800 = 200.
        final int bottomEdge = ct + rh - getHeight();
        // maxScrollOffset only rises: it tracks the largest bottom edge seen minus getHeight(), and nothing
        // in this class lowers it.
        maxScrollOffset = maxScrollOffset < bottomEdge ? bottomEdge : maxScrollOffset;
    }

    /**
     * Holds one boolean per index, all true on creation; size 0 gives an empty array and a
     * negative size makes the allocation throw.
     */
    public static final class VisibilityFlags
    {
        public boolean[] flags;

        public VisibilityFlags(int size)
        {
            flags = new boolean[size];
            for (int i = 0; i < size; i++)
            {
                flags[i] = true;
            }
        }
    }
}

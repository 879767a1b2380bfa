/*
 * Gives items of a two-column grid equal gaps: the constructor enables both flags, so the outer
 * edges and the gap between columns are each one spacing wide, the first row gets top spacing and
 * every item gets bottom spacing.
 */
package com.symetia.products.telstraone.views;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public final class GridSpacingItemDecoration extends RecyclerView.ItemDecoration {

    private int spacing;
    private boolean includeEdge;
    private boolean startsLeft;

    private int spanCount = 2;

    public GridSpacingItemDecoration(int spacing) {
        this.spacing = spacing;
        this.startsLeft = true;
        this.includeEdge = true;
    }

    @Override
    public final void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {

        int position = parent.getChildAdapterPosition(view);
        int column = position % spanCount;

        if (this.startsLeft) {

            // Integer math with spacing 10: column 0 gets left 10 and right 5, column 1 gets left
            // 5 and right 10, so the middle gap is 10 like the edges.
            outRect.left = spacing - column * spacing / spanCount;
            outRect.right = (column + 1) * spacing / spanCount;

        } else {

            outRect.left = column * spacing / spanCount;
            outRect.right = spacing - (column + 1) * spacing / spanCount;
        }

        if (this.includeEdge) {

            if (position < spanCount) {
                outRect.top = spacing;
            }

            outRect.bottom = spacing;
        } else {

            if (position >= spanCount) {
                outRect.top = spacing;
            }
        }
    }
}

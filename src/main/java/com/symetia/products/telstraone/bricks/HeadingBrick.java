/*
 * Creates a full-width heading brick: the constructor inflates the heading layout and wraps it in
 * a holder, whose bindData puts the data's text into the single heading view.
 */
package com.symetia.products.telstraone.bricks;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import au.com.boost.products.boostgo.R;

import com.symetia.products.telstraone.db.data.BaseBrickViewData;
import com.symetia.products.telstraone.views.BrickViewBase;
import com.symetia.products.telstraone.views.BrickViewHolder;

public final class HeadingBrick extends BrickViewBase {

    public HeadingBrick(ViewGroup parent) {
        // Create views for a full width heading.
        LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        view = (LinearLayout) inflater.inflate(R.layout.v2000_heading, parent, false);
        view.setClickable(true);
        holder = new HeadingHolder(view);
    }

    public static final class HeadingHolder extends BrickViewHolder {
        public TextView headingText;

        public HeadingHolder(View itemView){
            super(itemView);
            headingText = ((TextView) itemView.findViewById(R.id.panel_heading));
        }

        @Override
        public void bindData(BaseBrickViewData data, boolean last) {
            // The base bindData is not called, so only the text is applied; title, colours and
            // image fields of the data are ignored here.
            headingText.setText(data.text);
        }
    }
}

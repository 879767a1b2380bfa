/*
 * Builds an expandable drawer brick from the v5001_about_drawer layout, whose holder shows a
 * heading, a detail text and a divider. The holder switches the heading to a semi-bold font when
 * expanded and a light font when collapsed, then hands off to the inherited expand and collapse
 * behaviour. Binding fills the heading and detail from the brick's title and text and keeps its
 * action URL.
 */
package com.symetia.products.telstraone.bricks;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import au.com.boost.products.boostgo.R;

import com.symetia.products.telstraone.db.data.BaseBrickViewData;

import uk.co.chrisjenx.calligraphy.TypefaceUtils;

public final class AboutDrawerView extends ExpandableBrick {

    public AboutDrawerView(ViewGroup parent){
        LayoutInflater inflater = (LayoutInflater) parent.getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with attachToRoot false, so the layout takes the parent's layout params but the
        // parent adds the view itself.
        view = (LinearLayout) inflater.inflate(R.layout.v5001_about_drawer,
                parent, false);

        holder = new AboutDrawerHolder(view);
    }

    public final static class AboutDrawerHolder extends ExpandableViewHolder {

        private TextView headingText;
        private View divider;

        public AboutDrawerHolder(View itemView) {
            super(itemView);
            headingText = (TextView) itemView.findViewById(R.id.about_heading);
            divider = itemView.findViewById(R.id.divider);
        }

        @Override
        public void expand(View view) {
            // change typeface to be bold
            Typeface boldFont = TypefaceUtils.load(mContext.getAssets(),
                    "fonts/Montserrat-SemiBold.otf");
            headingText.setTypeface(boldFont);

            // do the standard expansion
            super.expand(view);
        }

        @Override
        public void collapse(View view) {
            // change typeface to normal
            Typeface normalFont = TypefaceUtils.load(mContext.getAssets(),
                "fonts/Montserrat-Light.otf");
            headingText.setTypeface(normalFont);

            // do the standard collapse
            super.collapse(view);
        }

        @Override
        public void bindData(BaseBrickViewData data, boolean last) {
            super.bindData(data, last);
            headingText.setText(data.title);
            ((TextView) detailView).setText(data.text);
            // Stored in the inherited actionURL field for use outside this method.
            actionURL = data.actionUrl;
            // The divider is hidden for the last brick.
            if(last){
                divider.setVisibility(View.GONE);
            }


        }
    }
}

/*
 * Builds the about-panel row that shows a heading, body text and the app version inside an
 * expandable drawer. Expanding and collapsing swap the heading font before the base class animates
 * the detail area, and binding fills the text fields from the panel data.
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

import com.symetia.products.telstraone.db.data.AboutPanel;
import com.symetia.products.telstraone.db.data.BaseBrickViewData;

import uk.co.chrisjenx.calligraphy.TypefaceUtils;

public final class AboutVersionBrick extends ExpandableBrick {

    public static final class AboutVersionViewHolder extends ExpandableViewHolder {

        private TextView heading;
        private TextView text;
        private TextView versionNumber;
        private TextView buildDate;
        private View divider;
        private AboutPanel panel;


        public AboutVersionViewHolder(View view) {
            super(view);
            heading = (TextView) view.findViewById(R.id.about_heading);
            text = (TextView) view.findViewById(R.id.about_text);
            versionNumber = (TextView) view.findViewById(R.id.about_version_number);
            buildDate = (TextView) view.findViewById(R.id.about_build_date);
            divider = view.findViewById(R.id.divider);
        }

        @Override
        public final void expand(View view) {
            // The heading font follows the drawer state: SemiBold while open and Light after
            // collapse. Both fonts are loaded from the app assets by path, so the files must exist
            // there.
            final Typeface myTypeface = TypefaceUtils.load(mContext.getAssets(),
                    "fonts/Montserrat-SemiBold.otf");
            heading.setTypeface(myTypeface);
            super.expand(view);
        }

        @Override
        public final void collapse(View view) {
            final Typeface myTypeface = TypefaceUtils.load(mContext.getAssets(),
                    "fonts/Montserrat-Light.otf");

            heading.setTypeface(myTypeface);
            super.collapse(view);
        }

        @Override
        public final void bindData(BaseBrickViewData data, boolean last) {

            super.bindData(data, last);


            heading.setText(data.title);
            text.setText(data.text);
            // The version text comes from this literal rather than from the bound data, and the
            // build date row is always hidden.
            String ver = "5.1.7";
            versionNumber.setText(String.format("Version: %s", ver));
            buildDate.setVisibility(View.GONE);
            // The action URL goes into the inherited actionURL field. The data must be an
            // AboutPanel, otherwise this cast throws after the texts are already set.
            actionURL = data.actionUrl;
            panel = (AboutPanel)data;

            // The last row in the list drops its divider.
            if (last){
                divider.setVisibility(View.GONE);
            }

        }


    }

    private LinearLayout rootLayout;

    public AboutVersionBrick(ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        rootLayout = (LinearLayout) inflater.inflate(R.layout.v5002_about_version_drawer, parent, false);
        view = rootLayout;

        holder = new AboutVersionViewHolder(view);
    }
}

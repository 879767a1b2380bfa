/*
 * Builds the large icon-with-text button brick: the v2008 layout's root is a CardView that the
 * holder wraps. bindData sets the title and HTML-rendered text in d.textcolor, paints the card
 * with d.bgcolor, and shows whichever of two overlays matches how dark that colour is. An icon is
 * loaded with Picasso into the image view when the inherited imageURL is non-empty.
 */
package com.symetia.products.telstraone.bricks;

import android.content.Context;
import android.support.v7.widget.CardView;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import au.com.boost.products.boostgo.R;

import com.squareup.picasso.Picasso;
import com.symetia.products.telstraone.db.data.BaseBrickViewData;
import com.symetia.products.telstraone.util.ColorUtils;
import com.symetia.products.telstraone.views.BrickViewBase;
import com.symetia.products.telstraone.views.BrickViewHolder;

/**
 * Brick V2008: icon_with_text_button_large
 */
public final class IconTextButtonBrick extends BrickViewBase {
    public IconTextButtonBrick(ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater)parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View inflate = inflater.inflate(R.layout.v2008_icon_with_text_button_large, parent, false);
        // The root is made clickable, and the holder later attaches a BrickClickListener to the
        // same view.
        inflate.setClickable(true);
        view = inflate;
        holder = new IconTextButtonViewHolder(inflate);
    }

    public static final class IconTextButtonViewHolder extends BrickViewHolder {
        private CardView cardView;

        public TextView buttonTitle;
        public TextView buttonText;
        public ImageView buttonImage;

        private View lightOverlay;
        private View darkOverlay;


        public IconTextButtonViewHolder(View v) {
            super(v);
            // The cast needs the v2008 layout root to be a CardView.
            cardView = (CardView)v;
            buttonTitle = (TextView)v.findViewById(R.id.button_title);
            buttonText = (TextView)v.findViewById(R.id.button_text);
            buttonImage = (ImageView)v.findViewById(R.id.button_image);
            lightOverlay = v.findViewById(R.id.light_background_overlay);
            darkOverlay = v.findViewById(R.id.dark_background_overlay);

            mContext = v.getContext();
            // The whole card is the tap target.
            cardView.setOnClickListener(new BrickClickListener());
        }

        @Override
        public final void bindData(BaseBrickViewData d, boolean last) {
            super.bindData(d, last);

            buttonTitle.setText(d.title);
            buttonTitle.setTextColor(d.textcolor);

            buttonText.setText(Html.fromHtml(d.text));
            buttonText.setTextColor(d.textcolor);
            cardView.setCardBackgroundColor(d.bgcolor);
            // Exactly one overlay is visible after each bind, chosen by ColorUtils.isDarkColor on
            // the same colour the card was painted with.
            boolean dark = ColorUtils.isDarkColor(d.bgcolor);
            if (dark) {
                darkOverlay.setVisibility(View.VISIBLE);
                lightOverlay.setVisibility(View.GONE);
            } else {
                lightOverlay.setVisibility(View.VISIBLE);
                darkOverlay.setVisibility(View.GONE);
            }

            // An empty or null imageURL skips the load, and the image view keeps whatever it
            // showed before. The null argument means no success or error callback is used.
            if (!TextUtils.isEmpty(imageURL)) {
                Picasso.with(mContext)
                   .load(imageURL)
                   .into(buttonImage, null);
            }
        }
    }
}

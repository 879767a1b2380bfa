/*
 * Shows a card button with a title, body text, an icon and an optional pressed icon. The
 * constructor inflates the layout and creates an IconButtonViewHolder. The holder's bindData fills
 * text, colours and both icons from BaseBrickViewData and picks a light or dark overlay from the
 * background colour. A touch listener swaps the icons on press and release without consuming the
 * event, so the shared brick click listener still receives the click.
 */
package com.symetia.products.telstraone.bricks;

import android.content.Context;
import android.support.v7.widget.CardView;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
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
 *
 * A button with a icon and text
 *
 */
public final class IconButtonBrick extends BrickViewBase {
    public IconButtonBrick(ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater)parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The holder casts this root to CardView, so the layout's root must be a CardView.
        View brickView = inflater.inflate(R.layout.v2005_icon_with_text_button, parent, false);
        brickView.setClickable(true);
        view = brickView;
        // The holder receives the same view that is stored in the inherited view field.
        holder = new IconButtonViewHolder(view);
    }

    public static final class IconButtonViewHolder extends BrickViewHolder {

        private CardView cardView;
        public TextView titleText, bodyText;
        public ImageView iconImage, pressedIconImage;
        private View lightBackgroundOverlay;
        private View darkBackgroundOverlay;

        public IconButtonViewHolder(View itemView) {
            super(itemView);
            cardView = (CardView)itemView;
            titleText = (TextView) itemView.findViewById(R.id.button_title);
            bodyText = (TextView) itemView.findViewById(R.id.button_text);
            iconImage = (ImageView) itemView.findViewById(R.id.button_image);
            pressedIconImage = (ImageView) itemView.findViewById(R.id.button_image_pressed);
            lightBackgroundOverlay = itemView.findViewById(R.id.light_background_overlay);
            darkBackgroundOverlay = itemView.findViewById(R.id.dark_background_overlay);
            mContext = itemView.getContext();
            cardView.setOnClickListener(new BrickClickListener());
            // The touch listener runs before click handling; because it returns false, the click
            // listener still fires.
            cardView.setOnTouchListener(new TouchFeedbackListener());
        }

        final class TouchFeedbackListener implements View.OnTouchListener {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        Log.w(TAG, ">>> down " + event.getAction());
                        // The pressed icon replaces the normal one only when a pressed-icon URL is
                        // set; otherwise a press leaves the icon as it is.
                        if (imageURLTouched != null) {
                            Log.w(TAG, ">>> iconpressed ");
                            pressedIconImage.setVisibility(View.VISIBLE);
                            iconImage.setVisibility(View.GONE);
                        }
                        break;
                    }
                    case MotionEvent.ACTION_UP:
                    // Cancel is handled like release, so dragging off the card also restores the
                    // normal icon.
                    case MotionEvent.ACTION_CANCEL: {
                        Log.w(TAG, ">>> up/cancel " + event.getAction());
                        if (imageURL != null) {
                            Log.w(TAG, ">>> icon ");
                            iconImage.setVisibility(View.VISIBLE);
                            pressedIconImage.setVisibility(View.GONE);
                        }

                        break;
                    }
                }
                // Returning false leaves the event unconsumed, so the card keeps its own pressed
                // state and click handling.
                return false;
            }
        }

        @Override
        public void bindData(BaseBrickViewData bvd, boolean last) {
            super.bindData(bvd, last);
            titleText.setText(bvd.title);
            titleText.setTextColor(bvd.textcolor);
            // Body text may contain HTML markup, which is rendered into styled text.
            bodyText.setText(Html.fromHtml(bvd.text));
            bodyText.setTextColor(bvd.textcolor);

            cardView.setCardBackgroundColor(bvd.bgcolor);

            // Pick the overlay that suits the background colour
            if (ColorUtils.isDarkColor(bvd.bgcolor)) {
                darkBackgroundOverlay.setVisibility(View.VISIBLE);
                lightBackgroundOverlay.setVisibility(View.GONE);
            } else {
                lightBackgroundOverlay.setVisibility(View.VISIBLE);
                darkBackgroundOverlay.setVisibility(View.GONE);
            }

            // Each icon loads only when its URL is non-empty; with an empty URL the image view
            // keeps whatever it showed before, including an image from an earlier bind.
            if (!TextUtils.isEmpty(imageURL)) {
                Picasso.with(mContext)
                        .load(imageURL)
                        .into(iconImage, null);
            }

            if (!TextUtils.isEmpty(imageURLTouched)) {
                Picasso.with(mContext)
                        .load(imageURLTouched)
                        .into(pressedIconImage, null);
            }
        }
    }

}

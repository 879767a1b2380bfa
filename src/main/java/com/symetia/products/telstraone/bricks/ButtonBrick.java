/*
 * Builds and fills a button-style brick: the constructor inflates its layout, makes it clickable
 * and hands it to a holder along with a Volley ImageLoader built on the request queue from
 * ContentManager and the cache from BitmapLruCache. On each bindData the holder copies the title,
 * text and colours from the data. When an image address is present, it asks the loader for a
 * picture no larger than the brick's cells.
 */
package com.symetia.products.telstraone.bricks;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import au.com.boost.products.boostgo.R;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.symetia.products.telstraone.db.data.BaseBrickViewData;
import com.symetia.products.telstraone.util.BitmapLruCache;
import com.symetia.products.telstraone.util.ContentManager;
import com.symetia.products.telstraone.util.UiHelper;
import com.symetia.products.telstraone.views.BrickViewBase;
import com.symetia.products.telstraone.views.BrickViewHolder;

//*****************************************************************************
// Button Panel:
// Views for a button brick.
//
//*****************************************************************************

public final class ButtonBrick extends BrickViewBase {

    public ButtonBrick(ViewGroup parent) {
        super();

        // Create the views for the Button brick.
        LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        // The inflated root must be a LinearLayout or the cast fails; passing parent with false
        // gives it the parent's layout parameters without attaching it yet.
        view = (LinearLayout) inflater.inflate(R.layout.v2002_button, parent, false);
        view.setClickable(true);

        RequestQueue rq = ContentManager.getRequestQueue();
        // Each ButtonBrick creates its own ImageLoader, but the queue and cache come from the
        // shared providers rather than being built here.
        ImageLoader il = new ImageLoader(rq, BitmapLruCache.getInstance(parent.getContext()));
        holder = new ButtonHolder(view, il);
    }

    //************************************************
    // Brick View Holder:
    // Identifers for a button view.
    //************************************************

    public static final class ButtonHolder extends BrickViewHolder {
        public TextView titleText;
        public TextView bodyText;
        public ImageView buttonImage;
        public View rootView;
        private FrameLayout contentFrame;

        public ButtonHolder(View rootView, ImageLoader imageLoader){
            super(rootView);

            // Find child views.
            this.rootView = rootView;
            // The loader is kept on the holder because bindData reads it on every bind and skips
            // image loading when it is null.
            this.imageLoader = imageLoader;
            titleText = (TextView) rootView.findViewById(R.id.button_title);
            bodyText = (TextView) rootView.findViewById(R.id.button_text);
            buttonImage = (ImageView) rootView.findViewById(R.id.button_image);
            contentFrame = (FrameLayout) rootView.findViewById(R.id.data_content_frame);

            // Add clickListener to the content panel.
            rootView.setOnClickListener(new BrickClickListener());
        }


        /**
         * The base binding runs first; imageURL and mContext, which this method reads below, are
         * not set in this method.
         */
        @Override
        public void bindData(BaseBrickViewData data, boolean last) {
            super.bindData(data, last);

            // Set the contents of this button...
            titleText.setText(data.title);
            titleText.setTextColor(data.textcolor);
            bodyText.setText(data.text);
            bodyText.setTextColor(data.textcolor);
            // Kept in a local because the same colour paints the frame and fills both colour
            // arguments of the image listener.
            int bgColor = data.bgcolor;
            contentFrame.setBackgroundColor(bgColor);
            // Clearing the image first means that if bindData runs again on this holder, a picture
            // from earlier data does not stay visible while a new one loads or when there is no
            // address.
            buttonImage.setImageDrawable(null);

            if (!TextUtils.isEmpty(imageURL) && imageLoader != null) {

                // The requested size is the column width times the brick's span in cells: with a
                // 180 px column, wallWidth 2 and wallHeight 1, the loader is asked for at most 360
                // by 180.
                int columnWidth = UiHelper.getColumnWidth(mContext);
                imageLoader.get(imageURL,
                        UiHelper.getImageListener(buttonImage, bgColor, bgColor),
                        columnWidth * (data.wallWidth), columnWidth * (data.wallHeight));
            }
        }

    }
}

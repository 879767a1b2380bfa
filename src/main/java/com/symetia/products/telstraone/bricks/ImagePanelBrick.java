package com.symetia.products.telstraone.bricks;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import au.com.boost.products.boostgo.R;

import com.android.volley.toolbox.ImageLoader;
import com.symetia.products.telstraone.db.data.BaseBrickViewData;
import com.symetia.products.telstraone.util.ContentManager;
import com.symetia.products.telstraone.util.UiHelper;
import com.symetia.products.telstraone.views.BrickViewBase;
import com.symetia.products.telstraone.views.BrickViewHolder;

//*****************************************************************************
// Photo/Imager Panel Brick:
// Views for a single width cell brick.
//
//*****************************************************************************

public final class ImagePanelBrick extends BrickViewBase {
    /**
     * Inflates the 1x1 panel layout and binds a holder to it; the holder keeps the view it was
     * given.
     */
    public ImagePanelBrick(ViewGroup parent) {

        // Create the views for the Photo-Panel-1x1 bricks!
        // ...and set up the clickListener and the data binders.
        LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        // attachToRoot is false, so the parent only supplies layout params and the caller adds the
        // view.
        view = inflater.inflate(R.layout.v1001_panel_1x1, parent, false);
        view.setClickable(true);

        holder = new ImagePanelHolder(view);
    }


    //************************************************
    // Brick View Holder:
    // Identifers for a single width image panel view.
    //************************************************

    public static final class ImagePanelHolder extends BrickViewHolder {

        public ImagePanelHolder(View itemView) {
            super(itemView);

            mContext = itemView.getContext();

            // Find the child views.
            imageView = (ImageView) itemView.findViewById(R.id.panelImage);

            // Set up the content view as clickable.
            itemView.setOnClickListener(new BrickClickListener());
        }

        @Override
        public void bindData(BaseBrickViewData data, boolean last) {
            super.bindData(data, last);

            // First, sort out the content for this image panel brick.
            imageURL = data.imageURL;
            int imageColor = data.bgcolor;
            // The background colour is shown first, so a recycled holder shows a plain colour
            // rather than the previous brick's image while the new one loads.
            imageView.setImageDrawable(new ColorDrawable(imageColor));

            // Cancel any current loadings!
            if (imageContainer != null) imageContainer.cancelRequest();

            // Load in an image for this brick...
            if (imageURL != null && imageLoader != null) {
                // Choose the installed-app image when available, else the panel's image...
                String actionPkg = data.actionPkg;
                String loadURL = data.imageInstalledURL;
                // The installed-app image is used only when its URL is non-empty and actionPkg
                // names an installed package; otherwise the panel's own image is loaded.
                if (TextUtils.isEmpty(loadURL) || !isPackageInstalled(actionPkg)) {
                    loadURL = imageURL;
                }

                ImageLoader.ImageListener retryingListener = UiHelper.getRetryingImageListener(imageView, imageColor, imageColor, imageURL, ContentManager.getImageLoader());
                // The container is kept so the next bind can cancel this request.
                imageContainer = imageLoader.get(loadURL, retryingListener);
            }

        }


        // Determine whether a given app is installed on the system.
        private boolean isPackageInstalled(String packagename) {
            // An empty or null name returns false without asking PackageManager; only
            // NameNotFoundException counts as not installed.
            boolean found = true;
            if (TextUtils.isEmpty(packagename)) {
                found = false;
            } else {
                PackageManager pm = mContext.getPackageManager();
                try {
                    pm.getPackageInfo(packagename, PackageManager.GET_META_DATA);
                } catch (PackageManager.NameNotFoundException e) {
                    found = false;
                }
            }
            return found;
        }


    }
}

/*
 * Answers an icon request for one drawer row: a loaded bitmap is shown as is, otherwise the file
 * name in the request URL names a bundled drawable, and failing that a generic icon is used, in
 * its selected form for highlighted rows.
 */
package com.symetia.products.telstraone.adapters;

import android.graphics.Bitmap;
import android.util.Log;
import android.widget.ImageView;

import au.com.boost.products.boostgo.R;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;

final class SharedNavDrawerIconListener implements ImageLoader.ImageListener {
    final ImageView view;
    final SharedNavDrawerAdapter adapter;
    final boolean highlighted;

    SharedNavDrawerIconListener(SharedNavDrawerAdapter adapter, ImageView view, boolean highlight) {
        this.adapter = adapter;
        this.view = view;
        this.highlighted = highlight;
    }

    @Override
    public final void onResponse(ImageLoader.ImageContainer imageContainer, boolean isImmediate) {
        Bitmap bitmap = imageContainer.getBitmap();
        if (bitmap != null) {
            this.view.setImageBitmap(bitmap);
        } else {
            // No bitmap: fall back to a bundled drawable named after the image file.
            int resourceId = 0;
            // For "icons/home_selected.png" the last path segment minus its extension gives
            // "home_selected"; a name without a dot is used whole. Any exception, such as from a
            // null request URL, is logged and leaves resourceId 0.
            try {
                String imageUrl = imageContainer.getRequestUrl();
                String[] urlParts = imageUrl.split("/");
                String fileName = urlParts[urlParts.length - 1];
                int lastIndexOf = fileName.lastIndexOf(".");
                int end = lastIndexOf < 0 ? fileName.length() : lastIndexOf;
                String resourceName = fileName.substring(0, end);
                resourceId = adapter.mContext.getResources().getIdentifier(resourceName, "drawable", adapter.mContext.getPackageName());
            } catch (Exception e) {
                Log.e(adapter.TAG, "Image could not be loaded: " + e.getMessage());
            }
            // getIdentifier returns 0 when no drawable has that name, which selects the generic
            // icon.
            if (resourceId != 0) {
                this.view.setImageResource(resourceId);
            } else if (this.highlighted) {
                this.view.setImageResource(R.drawable.navicon_generic_selected);
            } else {
                this.view.setImageResource(R.drawable.navicon_generic);
            }
        }
        this.view.invalidate();
    }

    @Override
    public final void onErrorResponse(VolleyError volleyError) {
    }
}

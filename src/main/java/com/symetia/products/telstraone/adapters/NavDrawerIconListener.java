package com.symetia.products.telstraone.adapters;

import android.graphics.Bitmap;
import android.util.Log;
import android.widget.ImageView;

import au.com.boost.products.boostgo.R;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;

/**
 * Sets a drawer icon from the loaded bitmap, else from a bundled drawable named after the file,
 * else from the generic icon, or the generic selected icon when highlighted.
 */
final class NavDrawerIconListener implements ImageLoader.ImageListener {
    final ImageView view;
    final NavDrawerAdapter adapter;
    final boolean highlighted;

    /**
     * highlighted picks the generic fallback: the selected one for the highlighted group.
     */
    NavDrawerIconListener(NavDrawerAdapter adapter, ImageView view, boolean highlight) {
        this.adapter = adapter;
        this.view = view;
        this.highlighted = highlight;
    }

    @Override
    public final void onResponse(ImageLoader.ImageContainer imageContainer, boolean isImmediate) {
        Bitmap bitmap = imageContainer.getBitmap();
        // Volley's ImageLoader first calls back with a null bitmap when the image is not cached,
        // so the fallback shows until a later call brings the bitmap.
        if (bitmap != null) {
            this.view.setImageBitmap(bitmap);
        } else {
            // No bitmap: fall back to a bundled drawable named after the image file.
            int resourceId = 0;
            try {
                String imageUrl = imageContainer.getRequestUrl();
                String[] urlParts = imageUrl.split("/");
                // E.g. ".../icons/home_selected.png" yields "home_selected"; getIdentifier returns
                // 0 if no drawable has that name.
                String fileName = urlParts[urlParts.length - 1];
                int lastIndexOf = fileName.lastIndexOf(".");
                int end = lastIndexOf < 0 ? fileName.length() : lastIndexOf;
                String resourceName = fileName.substring(0, end);
                resourceId = adapter.mContext.getResources().getIdentifier(resourceName, "drawable", adapter.mContext.getPackageName());
            } catch (Exception e) {
                Log.e(adapter.TAG, "Image could not be loaded: " + e.getMessage());
            }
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

    /**
     * On error the last icon set stays in place.
     */
    @Override
    public final void onErrorResponse(VolleyError volleyError) {
    }
}

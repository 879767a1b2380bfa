package com.symetia.products.telstraone.util;

import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.support.v4.util.LruCache;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.widget.ImageView;

import au.com.boost.products.boostgo.R;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class UiHelper {

    public static final String TAG = UiHelper.class.getSimpleName();

    /**
     * Uses the system display metrics and truncates. At density 1.5, 10dp gives 15 and 3dp gives
     * 4, since 4.5 is cut down.
     */
    public static int dpToPx(int dp) {
        DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
        return (int) (dp * displayMetrics.density);
    }

    /**
     * Gets an attribute value from the current theme by ID.
     *
     * @param context for the resource.
     * @param attrId  the ID of the attribute to resolve.
     * @return the resource id that was resolved, or 0 if it could not be resolved.
     */
    public static int getThemeAttribute(Context context, int attrId) {
        Resources.Theme theme = context.getTheme();
        return resolveThemeAttribute(theme, attrId);
    }

    /**
     * Gets an attribute value from the current theme by ID.
     *
     * @param theme  the theme from which to obtain the attribute.
     * @param attrId the ID of the attribute to resolve.
     * @return the resource id that was resolved, or 0 if it could not be resolved.
     */
    public static int resolveThemeAttribute(Resources.Theme theme, int attrId) {
        TypedValue outValue = new TypedValue();
        theme.resolveAttribute(attrId, outValue, true);

        // resourceId is 0 both when the attribute is not found and when it resolves to a plain
        // value rather than a resource reference.
        return outValue.resourceId;
    }
    public static int getGridColumns(Context context) {
        return context.getResources().getInteger(R.integer.grid_view_columns);
    }

    /**
     * grid_view_columns must be non-zero. The width is floored, so 1080 px over 7 columns gives
     * 154 each, leaving 2 px unused.
     */
    public static int getColumnWidth(Context context) {
        int numGridColumns = UiHelper.getGridColumns(context);
        return context.getResources().getDisplayMetrics().widthPixels / numGridColumns;
    }

    /**
     * To retrieve the image
     *
     * @param imgView         the imageView
     * @param defaultImageId  the image id
     * @param errorImageId    the error id
     *
     * @return  the imageListener
     */
    public static ImageLoader.ImageListener getImageListener(
            final ImageView imgView, final int defaultImageId, final int errorImageId) {
        return new ImageLoader.ImageListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.w(TAG, "Error getting the image to load " + error);
                if (errorImageId != 0) {
                    imgView.setImageDrawable(new ColorDrawable(errorImageId));
                }
            }

            @Override
            public void onResponse(ImageLoader.ImageContainer response, boolean immediate) {
                if (response.getBitmap() != null) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        // start our animation
                        imgView.setAlpha(0.0f);

                        // The view was made fully transparent just above, so the new bitmap fades
                        // in over 300 ms instead of appearing at full opacity first.
                        ObjectAnimator fadeAnim = ObjectAnimator.ofFloat(imgView, "alpha", 0.0f, 1.0f);
                        fadeAnim.setDuration(300);
                        fadeAnim.start();
                    }
                    imgView.setImageBitmap(response.getBitmap());
                    imgView.invalidate();
                } else {
                    // A null bitmap also arrives on the immediate callback while the image is not
                    // yet cached, so the default shows during loading.
                    if (defaultImageId != 0) {
                        imgView.setImageDrawable(new ColorDrawable(defaultImageId));
                    }
                }
            }

        };
    }

    /**
     * To retrieve an imageListener that loads the image once more on error
     *
     * @param imgView         the imageView
     * @param defaultImageId  the image id
     * @param errorImageId    the error id
     * @param imageURL        the image url
     * @param imageLoader     the imageLoader
     * @return  the imageListener
     */
    public static ImageLoader.ImageListener getRetryingImageListener(
            final ImageView imgView, final int defaultImageId, final int errorImageId, final String imageURL, final ImageLoader imageLoader) {
        return new ImageLoader.ImageListener() {


            @Override
            public void onErrorResponse(VolleyError error) {
                Log.w(TAG, "Error getting the image to load " + error);
                if (errorImageId != 0) {
                    // Retries only once, using the plain listener, so a second failure ends there.
                    // With no error image, no retry is made and the view is left as it is. The retry
                    // is posted: Volley is still delivering this batch, which a new get would join.
                    imgView.post(new Runnable() {
                        @Override
                        public void run() {
                            imageLoader.get(imageURL, UiHelper.getImageListener(imgView,defaultImageId,errorImageId));
                        }
                    });
                }
            }


            @Override
            public void onResponse(ImageLoader.ImageContainer response, boolean immediate) {
                if (response.getBitmap() != null) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        // start our animation
                        imgView.setAlpha(0.0f);

                        ObjectAnimator fadeAnim = ObjectAnimator.ofFloat(imgView, "alpha", 0.0f, 1.0f);
                        fadeAnim.setDuration(300);
                        fadeAnim.start();
                    }
                    imgView.setImageBitmap(response.getBitmap());
                    imgView.invalidate();
                } else {
                    if (defaultImageId != 0) {
                        Log.w(TAG, "Could not load imageURL");
                        imgView.setImageDrawable(new ColorDrawable(defaultImageId));

                    }
                }
            }


        };
    }

    /**
     * Both the limit and the entry sizes are in kilobytes. The limit is one eighth of the max
     * heap, so a 256 MB heap gives 32768 KB.
     */
    public static final class BitmapLruCache extends LruCache<String, Bitmap> implements ImageLoader.ImageCache {
        public BitmapLruCache() {
            this((int) (Runtime.getRuntime().maxMemory() / 1024) / 8);
        }

        private BitmapLruCache(int sizeInKiloBytes) {
            super(sizeInKiloBytes);
        }

        @Override
        protected int sizeOf(String key, Bitmap value) {
            // This must use the same unit as the limit. A 100x100 ARGB_8888 bitmap counts 400 ×
            // 100 / 1024 = 39 KB, and bitmaps under 1 KB count as 0.
            return value.getRowBytes() * value.getHeight() / 1024;
        }

        @Override
        public Bitmap getBitmap(String url) {
            return get(url);
        }

        @Override
        public void putBitmap(String url, Bitmap bitmap) {
            put(url, bitmap);
        }
    }

}

/*
 * Builds a clickable text-button brick from the v4010_text_button layout, labelled with the bound
 * brick's title. A click anywhere on the brick first records an analytics click. It then replaces
 * the content frame with a new WeatherAddFragment under the tag "addLocation" and pushes that step
 * on the back stack. The holder keeps the item view's context so it can reach the support fragment
 * manager.
 */
package com.symetia.products.telstraone.bricks;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import au.com.boost.products.boostgo.R;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.symetia.products.telstraone.db.data.BaseBrickViewData;
import com.symetia.products.telstraone.panels.WeatherAddFragment;
import com.symetia.products.telstraone.util.BitmapLruCache;
import com.symetia.products.telstraone.util.ContentManager;
import com.symetia.products.telstraone.util.OmnitureTracker;
import com.symetia.products.telstraone.views.BrickViewBase;
import com.symetia.products.telstraone.views.BrickViewHolder;

public final class TextButtonView extends BrickViewBase {


    public TextButtonView(ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) parent.getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout layout =
                (LinearLayout) inflater.inflate(R.layout.v4010_text_button,
                        parent, false);
        // Marks the root as clickable; the holder attaches its click listener to this same view.
        layout.setClickable(true);
        view = layout;

        // get volley request
        RequestQueue requestQueue = ContentManager.getRequestQueue();
        // An ImageLoader over the shared Volley request queue, backed by the BitmapLruCache
        // instance for this context; the holder keeps it in its inherited imageLoader field.
        ImageLoader imageLoader = new ImageLoader(requestQueue, BitmapLruCache.getInstance(parent
                .getContext()));

        holder = new TextButtonHolder(view, imageLoader);
    }

    /**
     * Holder for the text button brick that opens the add location screen
     */
    public static final class TextButtonHolder extends BrickViewHolder {

        public TextView buttonText;
        public Context mContext;

        public TextButtonHolder(final View itemView, ImageLoader imageLoader) {
            super(itemView);
            this.imageLoader = imageLoader;
            // The item view's context must be a FragmentActivity, since the click handler casts it
            // to reach getSupportFragmentManager.
            mContext = itemView.getContext();
            // ---- description text view ----
            buttonText =
                    (TextView) itemView.findViewById(R.id.button_text);

            // Entire view click
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tracks with the screen, action and detail values held by the base holder,
                    // before the fragment is shown.
                    OmnitureTracker.trackClick(getOmnitureScreen(), omnitureAction, omnitureDetail);

                    FragmentManager manager = ((FragmentActivity) mContext).getSupportFragmentManager();

                    // Execute a transaction, showing this fragment inside the frame.
                    WeatherAddFragment addLocationFragment = new WeatherAddFragment();
                    FragmentTransaction transaction = manager.beginTransaction();
                    // A fresh WeatherAddFragment is created on each click, and replace removes
                    // whatever fragment currently sits in content_frame.
                    transaction.replace(R.id.content_frame, addLocationFragment, "addLocation");

                    // Add the transaction to the back stack so the user can navigate back
                    transaction.addToBackStack(null);
                    transaction.commit();

                }
            });
        }

        @Override
        public void bindData(BaseBrickViewData data, boolean last) {
            super.bindData(data, last);

            // description
            buttonText.setText(data.title);
        }
    }

}

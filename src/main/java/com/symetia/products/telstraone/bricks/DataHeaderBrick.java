/*
 * Builds the data-header card from a MyAccount record. The constructor inflates the layout and
 * hands its root to a DataHeaderViewHolder, which caches the child views and fills them in
 * bindData. The top bar text depends on whether the package named by topBarPkg has a launch intent
 * on this device. The same check runs again at tap time to choose between launching that app,
 * opening topBarAction or opening the store listing. Every tap ends with a tracking call,
 * whichever branch ran.
 */
package com.symetia.products.telstraone.bricks;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import au.com.boost.products.boostgo.R;

import com.symetia.products.telstraone.db.data.BaseBrickViewData;
import com.symetia.products.telstraone.db.data.MyAccount;
import com.symetia.products.telstraone.util.UiHelper;
import com.symetia.products.telstraone.util.OmnitureTracker;
import com.symetia.products.telstraone.views.BrickViewBase;
import com.symetia.products.telstraone.views.BrickViewHolder;

/**
 *
 * My Data Header.
 *
 */
public final class DataHeaderBrick extends BrickViewBase {
    /**
     * Root of the inflated layout; it is also stored in the inherited view field and passed to the
     * holder.
     */
    private LinearLayout headerLayout;
    public final String TAG = getClass().getSimpleName();

    public DataHeaderBrick(ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater)parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With attachToRoot false, inflate returns the layout root itself and the parent only
        // supplies layout parameters, so the cast needs the layout's root to be a LinearLayout.
        headerLayout = (LinearLayout) inflater.inflate(R.layout.v2006_data_header, parent, false);
        headerLayout.setClickable(true);
        view = headerLayout;
        // The holder is created after view is set and is given that same view.
        holder = new DataHeaderViewHolder(view);
    }

    /**
     * Keeps references to the header's child views so that binding does not search the view tree
     * again.
     */
    public static final class DataHeaderViewHolder extends BrickViewHolder {

        TextView titleText, topBarText;
        LinearLayout downloadLayout, contentSection;
        TextView bodyText;
        ImageView topBarIcon;


        public DataHeaderViewHolder(View itemView) {
            super(itemView);
            // Kept for the package checks, activity starts and toasts made later from the click
            // listener.
            mContext = itemView.getContext();
            downloadLayout = (LinearLayout) itemView.findViewById(R.id.symetia_download);
            topBarText = (TextView) itemView.findViewById(R.id.top_bar_text);
            topBarIcon = (ImageView) itemView.findViewById(R.id.top_bar_icon);
            titleText = (TextView) itemView.findViewById(R.id.data_title);
            bodyText = (TextView) itemView.findViewById(R.id.data_text);
            contentSection = (LinearLayout) itemView.findViewById(R.id.data_content_section);
            // Only the content section gets the shared brick click listener; the top bar gets its
            // own listener in bindData.
            contentSection.setOnClickListener(new BrickClickListener());
        }

        @Override
        public void bindData(final BaseBrickViewData bvd, boolean last) {
            super.bindData(bvd, last);
            // The cast assumes that every item bound here is a MyAccount; any other subtype throws
            // ClassCastException.
            final MyAccount myAccount = (MyAccount) bvd;
            // Title and body are replaced only when non-empty, so a null or empty value leaves the
            // text from an earlier bind of a reused holder in place.
            if(!TextUtils.isEmpty(myAccount.title)){
                titleText.setText(Html.fromHtml(myAccount.title));
            }
            if(!TextUtils.isEmpty(myAccount.text)){
                bodyText.setText(Html.fromHtml(myAccount.text));
            }
            // An app counts as installed only when the package manager returns a launch intent for
            // it; for example, an installed package with no launcher activity still shows
            // topBarText.
            if (myAccount.topBarPkg != null && mContext.getPackageManager().getLaunchIntentForPackage(myAccount.topBarPkg) != null) {
                topBarText.setText(myAccount.topBarTextInstalled);
            } else {
                topBarText.setText(myAccount.topBarText);
            }
            topBarText.setTextColor(myAccount.topBarTextColor);
            // The bar background is a plain ColorDrawable in the account's top bar colour.
            downloadLayout.setBackgroundDrawable(new ColorDrawable(myAccount.topBarBgColor));

            // clear the top bar icon and load its asset
            topBarIcon.setImageDrawable(null);
            imageURL = myAccount.topBarAsset;
            // With no asset URL or no image loader the icon stays cleared; otherwise
            // imageContainer keeps the request returned by the loader.
            if (!TextUtils.isEmpty(imageURL) && imageLoader != null) {
                imageContainer = imageLoader.get(imageURL,
                        UiHelper.getImageListener(topBarIcon,
                                myAccount.topBarBgColor, myAccount.topBarBgColor));
            }


            // Click order: launch the installed app, else open topBarAction, else open the store
            // listing for topBarPkg. Each link attempt catches a missing browser or store and shows
            // a toast.
            downloadLayout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                    // A non-empty topBarPkg takes precedence, and topBarAction is only tried when
                    // that package has no launch intent.
                    if(!TextUtils.isEmpty(myAccount.topBarPkg)) {
                        Intent launchIntent = mContext.getPackageManager().getLaunchIntentForPackage(myAccount.topBarPkg);
                        if (launchIntent != null) {
                            // FLAG_ACTIVITY_NEW_TASK lets the start succeed even when mContext is
                            // not an Activity context.
                            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            mContext.startActivity(launchIntent);
                        } else {
                            // package is in this case wrong or not installed
                            if(!TextUtils.isEmpty(myAccount.topBarAction)) {
                                // Uri.parse accepts any string; if no installed app can handle it,
                                // the failure surfaces as ActivityNotFoundException.
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(myAccount.topBarAction));
                                try {
                                    mContext.startActivity(intent);
                                } catch (ActivityNotFoundException fe) {
                                    Log.w(TAG, "No valid browser on the device");
                                    Toast.makeText(mContext, "Browser required to view", Toast.LENGTH_SHORT).show();
                                }
                            }
                            else
                            {
                                Intent goToMarket = new Intent(Intent.ACTION_VIEW);
                                goToMarket.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                goToMarket.setData(Uri.parse("market://details?id="+myAccount.topBarPkg));
                                try {
                                    mContext.startActivity(goToMarket);
                                } catch (ActivityNotFoundException fe) {
                                    Log.w(TAG, "No valid store on the device");
                                    Toast.makeText(mContext, "Store required to view", Toast.LENGTH_SHORT).show();
                                }
                            }
                        }
                    }
                    else
                    {
                        // otherwise just a link?
                        if(!TextUtils.isEmpty(myAccount.topBarAction)) {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(myAccount.topBarAction));
                            try {
                                mContext.startActivity(intent);
                            } catch (ActivityNotFoundException fe) {
                                Log.w(TAG, "No valid browser on the device");
                                Toast.makeText(mContext, "Browser required to view", Toast.LENGTH_SHORT).show();
                            }
                        }
                        else
                        {
                            // Nothing is started here, only a warning is logged; the tracking call
                            // below still runs.
                            Log.w(TAG, "No actions associated with this item. Unable to launch application, URL or Google Play package installer.");
                        }
                    }
                    // Runs after every branch, including the ones that only showed a toast or
                    // logged a warning, and reports the inherited omnitureAction and
                    // omnitureDetail.
                    OmnitureTracker.trackClick(getOmnitureScreen(), omnitureAction, omnitureDetail);
                }

            });
        }
    }


}

/*
 * Shows an account alert as a brick with a heading, a collapsible detail line, a toggle arrow and
 * an optional image. bindData casts the data to MyAccount, reads the stored AlertSettings and uses
 * account.wallHeight to choose whether the detail starts collapsed or expanded. Tapping the arrow
 * flips the visible state, saves it under ALERT_IN_APP_IS_EXPANDED in the "Symetia" preferences
 * and posts a "myaccount" status event on the shared bus. The account field links the two:
 * bindData sets it and the arrow listener reads it.
 */
package com.symetia.products.telstraone.bricks;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import au.com.boost.products.boostgo.R;

import com.symetia.products.telstraone.db.data.AlertSettings;
import com.symetia.products.telstraone.db.data.BaseBrickViewData;
import com.symetia.products.telstraone.db.data.MyAccount;
import com.symetia.products.telstraone.db.data.NetworkResponseStatus;
import com.symetia.products.telstraone.events.NetworkStatusEventBase;
import com.symetia.products.telstraone.util.BusProvider;
import com.symetia.products.telstraone.util.UiHelper;
import com.symetia.products.telstraone.views.BrickViewBase;
import com.symetia.products.telstraone.views.BrickViewHolder;

// A notification element
public final class NotificationBrick extends BrickViewBase {

    /**
     * Refers to the same object as view, kept with its LinearLayout type.
     */
    private LinearLayout layout;

    public NotificationBrick(ViewGroup parent) {
        super();

        LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        layout = (LinearLayout) inflater.inflate(R.layout.v2003_notification, parent, false);

        view = layout;
        holder = new NotificationHolder(view);
    }

    public static final class NotificationHolder extends BrickViewHolder {
        private FrameLayout layoutFrame;
        private TextView headingText;
        TextView detailText;
        ImageView toggleArrow;

        /**
         * Context of the item view, used by the arrow listener for preferences and by bindData for
         * the settings query.
         */
        Context mContext;
        private ImageView notificationImage;

        /**
         * Set only in bindData and dereferenced by the arrow listener, so bindData must have run
         * before the arrow is tapped.
         */
        private MyAccount account;

        public NotificationHolder(View itemView) {
            super(itemView);
            mContext = itemView.getContext();

            //find views
            layoutFrame = (FrameLayout) itemView.findViewById(R.id.notification_layout);
            headingText = (TextView) itemView.findViewById(R.id.notification_heading);
            detailText = (TextView) itemView.findViewById(R.id.notification_detail);
            toggleArrow = (ImageView) itemView.findViewById(R.id.notification_togglearrow);
            notificationImage = (ImageView) itemView.findViewById(R.id.notification_image);

            // Add clickListener to the content panel.
            layoutFrame.setOnClickListener(new BrickClickListener());
            toggleArrow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // wallHeight 1 means collapsed. The listener does not change wallHeight; its
                    // only outputs besides the two views are the saved flag and the posted event.
                    if (account.wallHeight == 1) {
                        //it's collapsed, so expand it
                        toggleArrow.setImageResource(R.drawable.nav_arrowup);
                        detailText.setVisibility(View.VISIBLE);

                        SharedPreferences sharedPreferences = mContext.getSharedPreferences("Symetia", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putBoolean("ALERT_IN_APP_IS_EXPANDED", true);
                        // commit writes synchronously, so the flag is stored before the event
                        // below is posted and any handler that rereads it sees the new value.
                        editor.commit();

                        // Dispatch an UI update event.
                        NetworkStatusEventBase uiUpdateEvent = new NetworkStatusEventBase();
                        uiUpdateEvent.contentType = "myaccount";
                        // Bus subscribers receive this as if cached account data were current; no
                        // network request is made here.
                        uiUpdateEvent.setStatus(new NetworkResponseStatus(NetworkResponseStatus.STATUS_CACHED_IS_UP_TO_DATE));
                        BusProvider.getBus().post(uiUpdateEvent);
                    } else {
                        //it's expanded, so collapse it
                        toggleArrow.setImageResource(R.drawable.nav_arrowdown);
                        detailText.setVisibility(View.GONE);

                        // Mirrors the expand branch, storing false instead of true.
                        SharedPreferences sharedPreferences = mContext.getSharedPreferences("Symetia", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putBoolean("ALERT_IN_APP_IS_EXPANDED", false);
                        editor.commit();

                        // Dispatch an UI update event.
                        NetworkStatusEventBase uiUpdateEvent = new NetworkStatusEventBase();
                        uiUpdateEvent.contentType = "myaccount";
                        uiUpdateEvent.setStatus(new NetworkResponseStatus(NetworkResponseStatus.STATUS_CACHED_IS_UP_TO_DATE));
                        BusProvider.getBus().post(uiUpdateEvent);
                    }
                }
            });
        }

        @Override
        public void bindData(BaseBrickViewData data, boolean last) {
            super.bindData(data, last);
            headingText.setText(data.title);
            detailText.setText(data.text);

            actionURL = data.actionUrl;
            imageURL = data.imageURL;
            // MyAccount data is a precondition: any other BaseBrickViewData subtype throws
            // ClassCastException here.
            this.account = (MyAccount) data;
            // Queried on every bind, so a change to the stored settings takes effect the next time
            // the brick is bound.
            AlertSettings alertSettings = nl.qbusict.cupboard.CupboardFactory.cupboard().withContext(mContext).query(AlertSettings.CONTENT_URI, AlertSettings.class).query().get(true);
            // With no stored row, a default AlertSettings object is used, so the flag check below
            // never sees null.
            if (alertSettings == null) {
                alertSettings = new AlertSettings();
            }
            alertSettings.doPostPopulatedProcessing(mContext);
            // This writes into the data object itself. Since 0 is not 1, the code below then takes
            // the expanded branch and shows the detail line.
            if (!alertSettings.willNotifyInApp) {
                account.wallHeight = 0;
            }
            // handle account notifications
            if (account.wallHeight == 1) {
                //show it collapsed
                toggleArrow.setImageResource(R.drawable.whitearrow_down);
                // Only wallHeight 1 collapses; any other value, such as 0 or 2, shows the detail.
                // Binding uses the white arrow drawables, while the listener uses the nav arrows.
                detailText.setVisibility(View.GONE);
            } else {
                //show it expanded
                toggleArrow.setImageResource(R.drawable.whitearrow_up);
                detailText.setVisibility(View.VISIBLE);
            }

            layoutFrame.setBackgroundDrawable(new ColorDrawable(data.bgcolor));
            // Cleared first so an image from earlier data is not left showing when there is no
            // address.
            notificationImage.setImageDrawable(null);

            // No maximum size is passed, unlike ButtonBrick, so the loader returns the image at
            // full size; the returned handle is kept in imageContainer.
            if (!TextUtils.isEmpty(imageURL) && imageLoader != null) {
                imageContainer = imageLoader.get(imageURL,
                        UiHelper.getImageListener(notificationImage, data.bgcolor, data.bgcolor));
            }
        }
    }
}

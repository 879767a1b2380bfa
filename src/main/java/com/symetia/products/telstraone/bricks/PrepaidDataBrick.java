/*
 * Builds the prepaid balance brick from the v2007_data_prepaid layout. Its holder uses the Otto
 * bus to request and receive the balance. Each bindData posts a GetPrepaidEvent while eventPosted
 * is false, its starting value. A PrepaidResponseEvent then fills the talk, data, expiry and
 * last-updated fields. Responses reach a holder only while it is registered, which is between its
 * view's attach and detach callbacks, so the attach must happen for the answer to be shown.
 */
package com.symetia.products.telstraone.bricks;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import au.com.boost.products.boostgo.R;

import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;
import com.symetia.products.telstraone.db.data.BaseBrickViewData;
import com.symetia.products.telstraone.db.data.PrePaidUsage;
import com.symetia.products.telstraone.events.DataUsageEvent;
import com.symetia.products.telstraone.events.GetPrepaidEvent;
import com.symetia.products.telstraone.events.PrepaidResponseEvent;
import com.symetia.products.telstraone.util.BusProvider;
import com.symetia.products.telstraone.views.BrickViewBase;
import com.symetia.products.telstraone.views.BrickViewHolder;
import com.symetia.products.telstraone.views.V2004_data_usage_linear_layout;

import java.text.SimpleDateFormat;
import java.util.Date;

public final class PrepaidDataBrick extends BrickViewBase {
    public final String TAG = getClass().getSimpleName();

    /**
     * Leaves view and holder unset; only the ViewGroup constructor builds a usable brick.
     */
    public PrepaidDataBrick() {

    }

    public PrepaidDataBrick(ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater)parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The root is stored as the brick's view and also handed to the holder, which casts it to
        // V2004_data_usage_linear_layout. The layout root must be of that type.
        view = (LinearLayout)inflater.inflate(R.layout.v2007_data_prepaid, parent, false);
        view.setClickable(true);
        holder = new PrepaidDataViewHolder(view);
    }

    public static final class PrepaidDataViewHolder extends BrickViewHolder {
        /**
         * Both fields are static, so every holder shares them. mContext holds the context of the
         * most recently built holder.
         */
        private static Bus bus;
        private static Context mContext;
        public TextView talkValueView;
        public TextView dataValueView;
        public TextView expiryValueView;
        public TextView updatedValueView;
        protected boolean eventPosted = false;

        public PrepaidDataViewHolder(View itemView) {
            super(itemView);
            mContext = itemView.getContext();
            talkValueView = (TextView)itemView.findViewById(R.id.talkValue);
            dataValueView = (TextView)itemView.findViewById(R.id.dataValue);
            expiryValueView = (TextView)itemView.findViewById(R.id.expiryValue);
            updatedValueView = (TextView)itemView.findViewById(R.id.updatedValue);
            itemView.setOnClickListener(new BrickClickListener());
            // A final local lets the anonymous attach listener register and unregister this
            // holder.
            final PrepaidDataViewHolder viewHolder = this;
            bus = BusProvider.getBus();
            // register with the bus only while the view is attached to a window
            ((V2004_data_usage_linear_layout)itemView).listener = new V2004_data_usage_linear_layout.AttachListener() {
                @Override
                public final void onAttachedToWindow() {
                    bus.register(viewHolder);
                }

                @Override
                public final void onDetachedFromWindow() {
                    bus.unregister(viewHolder);
                }
            };
        }

        @Override
        public final void bindData(BaseBrickViewData d, boolean last) {
            super.bindData(d, last);
            // The request goes out through the bus as a GetPrepaidEvent. Its answer arrives later
            // as a PrepaidResponseEvent, and only if this holder is registered by then.
            if (eventPosted == false) {
                GetPrepaidEvent event = new GetPrepaidEvent();
                BusProvider.getBus().post(event);
            }
        }

        /**
         * Subscribed so the holder receives DataUsageEvent posts while registered; the body does
         * nothing with them.
         */
        @Subscribe
        public final void onDataUsageEvent(DataUsageEvent e) {

        }

        /**
         * Fills the values from the carrier's answer as MyAccount.updatePrepaidWidgets does; an
         * error answer leaves them as they are.
         */
        @Subscribe
        public final void onPrepaidResponseEvent(PrepaidResponseEvent e) {
            if (e.isInError()) {
                return;
            }
            PrePaidUsage usage = e.getPrePaidUsage();
            // Addons count only when the list is non-null and non-empty. The first addon then
            // supplies both the data amount and the expiry.
            boolean hasAddon = usage.addons != null && usage.addons.size() > 0;
            // With at least one bundle, the plan's commercial offer name is parsed as HTML.
            // Otherwise the talk field shows a prompt to add a bundle.
            talkValueView.setText(usage.bundles != null && usage.bundles.size() > 0 ? Html.fromHtml(e.getPrePaidPlanInfo().commercialOfferName) : "Tap to Add Bundle");
            dataValueView.setText(hasAddon ? usage.addons.get(0).bundleQuantity : "Tap to Add Data");
            expiryValueView.setText(hasAddon ? usage.addons.get(0).bundleExpiryDate : "");
            // The stamp is the device's local time when the response is handled, formatted as
            // 24-hour time followed by day, month and four-digit year.
            updatedValueView.setText("Last updated " + new SimpleDateFormat("HH:mm dd/MM/yyyy").format(new Date()));
        }
    }
}

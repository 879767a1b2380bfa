/*
 * Shows the data usage card. The constructor inflates the layout and creates a
 * DataUsageViewHolder. Its bindData stores the MyAccount, fills the disclaimers and top bar, and
 * wires the top bar click. onDataUsageEvent, delivered over the Otto bus, fills the meter, days
 * left, quota, excess charges and last-updated text from the event's MdumData. The holder
 * registers on the bus when its root view attaches to a window and unregisters on detach. The
 * event handler reads the account stored by bindData, so binding has to happen before the first
 * event arrives.
 */
package com.symetia.products.telstraone.bricks;

import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import au.com.boost.products.boostgo.R;

import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;
import com.symetia.products.telstraone.db.data.BaseBrickViewData;
import com.symetia.products.telstraone.db.data.DataUsage;
import com.symetia.products.telstraone.db.data.MdumBalance;
import com.symetia.products.telstraone.db.data.MdumData;
import com.symetia.products.telstraone.db.data.MyAccount;
import com.symetia.products.telstraone.events.DataUsageEvent;
import com.symetia.products.telstraone.util.AnimationInterpolators;
import com.symetia.products.telstraone.util.BusProvider;
import com.symetia.products.telstraone.util.UiHelper;
import com.symetia.products.telstraone.util.OmnitureTracker;
import com.symetia.products.telstraone.util.traffic.DataUsageMonitor;
import com.symetia.products.telstraone.views.BrickViewBase;
import com.symetia.products.telstraone.views.BrickViewHolder;
import com.symetia.products.telstraone.views.V2004_data_usage_linear_layout;

import java.util.Date;

/**
 *
 * My Data Usage View
 *
 */
public final class DataUsageBrick extends BrickViewBase {
    /**
     * Inflated root, also assigned to the inherited view field.
     */
    private LinearLayout dataUsageLayout;
    public final String TAG = getClass().getSimpleName();

    /**
     * This constructor leaves view, holder and dataUsageLayout unset.
     */
    public DataUsageBrick() {
    }

    public DataUsageBrick(ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater)parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With attachToRoot false this returns the layout root, which the holder later casts to
        // V2004_data_usage_linear_layout, so the layout's root must be of that type.
        dataUsageLayout = (LinearLayout) inflater.inflate(R.layout.v2004_data_usage, parent, false);
        dataUsageLayout.setClickable(true);
        view = dataUsageLayout;
        holder = new DataUsageViewHolder(view);
    }

    /**
     * Caches the card's child views and updates them both from bindData and from bus events.
     */
    public static final class DataUsageViewHolder extends BrickViewHolder {

        TextView titleText, lastUpdatedText, daysLeftText;
        TextView updateDisclaimerText, downloadText, topBarText;
        TextView shareDisclaimerText, gbUsedText, percentText, quotaText, excessText;
        TextView safetyNetText, safetyNetDetailText, additionalText;
        TextView additionalEstimatedText;
        LinearLayout downloadLayout, meterContainer, dataUsageFrame, excessContainer, safetyNetDetails;
        ProgressBar usageProgress, daysProgress;
        ImageView topBarIcon, downloadIcon;

        /**
         * These two fields are static, so all holders of this class share them, and each new
         * holder overwrites mContext with its own view's context.
         */
        private static Context mContext;
        private static Bus eventBus;

        /**
         * Set in bindData; onDataUsageEvent reads it for the bar colours and the top bar text.
         */
        private MyAccount account;

        /**
         * One animator per bar. Once an animator is stored, animateProgress no longer animates
         * that bar and only sets its progress.
         */
        private ObjectAnimator usageAnimator = null, daysAnimator = null;




        public DataUsageViewHolder(View itemView) {
            super(itemView);
            mContext = itemView.getContext();
            dataUsageFrame = (LinearLayout) itemView.findViewById(R.id.data_usage_frame);
            meterContainer = (LinearLayout) itemView.findViewById(R.id.native_data_meter_container);
            percentText = (TextView) itemView.findViewById(R.id.data_percent);
            gbUsedText = (TextView) itemView.findViewById(R.id.data_gb_used);
            daysLeftText = (TextView) itemView.findViewById(R.id.data_daysleft);
            additionalText = (TextView) itemView.findViewById(R.id.additional_data);
            additionalEstimatedText = (TextView) itemView.findViewById(R.id.additional_estimated);
            usageProgress = (ProgressBar) itemView.findViewById(R.id.progressBar);
            quotaText = (TextView) itemView.findViewById(R.id.data_gb_quota);
            lastUpdatedText = (TextView) itemView.findViewById(R.id.lastUpdatedText);
            updateDisclaimerText = (TextView) itemView.findViewById(R.id.lastUpdatedDisclaimer);
            downloadLayout = (LinearLayout) itemView.findViewById(R.id.symetia_download);
            topBarText = (TextView) itemView.findViewById(R.id.top_bar_text);
            topBarIcon = (ImageView) itemView.findViewById(R.id.top_bar_icon);
            shareDisclaimerText = (TextView) itemView.findViewById(R.id.shareDisclaimer);
            daysProgress = (ProgressBar) itemView.findViewById(R.id.progressBar_days);
            excessText = (TextView) itemView.findViewById(R.id.excess_msg);
            excessContainer = (LinearLayout) itemView.findViewById(R.id.excess_ctr);
            safetyNetText = (TextView) itemView.findViewById(R.id.safety_net_msg);
            safetyNetDetails = (LinearLayout) itemView.findViewById(R.id.safetyNetDetails);
            safetyNetDetailText = (TextView) itemView.findViewById(R.id.safetNetDetailMsg);
            downloadIcon = (ImageView) itemView.findViewById(R.id.downloadIcon);
            downloadText = (TextView) itemView.findViewById(R.id.downloadText);
            titleText = (TextView) itemView.findViewById(R.id.data_title);
            // The whole card uses the shared brick click listener; the meter container and the top
            // bar get their own listeners.
            itemView.setOnClickListener(new BrickClickListener());
            eventBus = BusProvider.getBus();
            // Captured so that the anonymous listener registers this holder on the bus, not the
            // listener itself.
            final DataUsageViewHolder viewHolder = this;
            ((V2004_data_usage_linear_layout) itemView).listener = new V2004_data_usage_linear_layout.AttachListener() {
                @Override
                public void onAttachedToWindow() {
                    eventBus.register(viewHolder);
                }

                @Override
                public void onDetachedFromWindow() {
                    eventBus.unregister(viewHolder);
                }
            };
            // Below Ice Cream Sandwich the meter container is hidden instead of being given a
            // click action.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                meterContainer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        OmnitureTracker.trackClick(getOmnitureScreen(), "mydevice.deviceest", "CustomWidgetClick");
                        PackageManager pm = v.getContext().getPackageManager();
                        // The settings package's launch intent serves as a check that the package
                        // exists and as a base intent; its component is then replaced with the
                        // data usage screen.
                        Intent launchIntent = pm.getLaunchIntentForPackage("com.android.settings");
                        if (launchIntent != null) {
                            launchIntent.setComponent(new ComponentName("com.android.settings", "com.android.settings.Settings$DataUsageSummaryActivity"));
                            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            // The explicit component may not exist on every device, so any
                            // exception from starting it is caught and logged, not thrown.
                            try {
                                v.getContext().startActivity(launchIntent);
                            } catch (Exception e) {
                                Log.e(TAG, "Can't launch activity ", e);
                            }
                        }
                    }
                });
            } else {
                meterContainer.setVisibility(View.GONE);
            }
        }

        // Populates the meter when new data usage arrives
        @Subscribe
        public void onDataUsageEvent(DataUsageEvent event) {
            DataUsage dataUsed = event.getCurrentDataValue();
            // With no MdumData in the event, nothing on screen changes.
            MdumData mdumData = event.getmMdumData();
            if (mdumData != null) {

                if (mdumData.isShared) {
                    titleText.setText("Shared Data");
                } else {
                    titleText.setText("Data");
                }

                // we don't need to show the % if there is no quota
                if (mdumData.hasQuota) {
                    percentText.setVisibility(View.VISIBLE);
                } else {
                    percentText.setVisibility(View.GONE);
                }

                // if we have overrun our quota the % won't look so good here
                if (mdumData.usedPercent > 100) {
                    percentText.setText("(100%+)");
                } else {
                    percentText.setText("(" + String.valueOf(mdumData.usedPercent) + "%)");
                }

                // The bar gets the raw percentage; ProgressBar clamps values above its max.
                animateProgress(usageProgress, mdumData.usedPercent);



                // If we have no valid days in period then we will function off the 30 day assumption
                if (mdumData.daysInPeriod == 0) {
                    // This writes back into the event's MdumData, so other readers of the same
                    // object also see 30. It also keeps the division on the next line from
                    // dividing by zero.
                    mdumData.daysInPeriod = 30;
                }

                // percentage of the billing period that has passed
                int daysPercent = ((mdumData.daysInPeriod - mdumData.daysleft) * 100) / mdumData.daysInPeriod;
                int usagePercent = mdumData.usedPercent;

                // add a warning colour once 85% of the quota is used
                int warningLimit = 85;

                animateProgress(daysProgress, daysPercent);
                // colour the progress bars if Honeycomb or later.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    // A non-zero account colour takes precedence over the usage thresholds. Both
                    // bars get the white drawable tinted with that colour by MULTIPLY, so the red,
                    // orange and blue choices below apply only when bgcolor is 0.
                    if (account.bgcolor != 0) {
                        usageProgress.setProgressDrawable(mContext.getResources().getDrawable(R.drawable.data_progress_bar_white));
                        Drawable progressDrawable = usageProgress.getProgressDrawable();
                        progressDrawable.setColorFilter(account.bgcolor, PorterDuff.Mode.MULTIPLY);
                        // Setting the max to 100 after swapping the drawable keeps the bars on the
                        // percentage scale passed to animateProgress.
                        usageProgress.setMax(100);

                        daysProgress.setProgressDrawable(mContext.getResources().getDrawable(R.drawable.data_progress_bar_white));
                        Drawable daysProgressDrawable = daysProgress.getProgressDrawable();
                        daysProgressDrawable.setColorFilter(account.bgcolor, PorterDuff.Mode.MULTIPLY);
                        daysProgress.setMax(100);
                    } else
                    //if we have used up all of our quota
                    if (usagePercent >= 100) {
                        usageProgress.setProgressDrawable(mContext.getResources().getDrawable(R.drawable.data_progress_bar_red));
                        // The days bar takes the colour chosen from usage, not from its own
                        // progress.
                        daysProgress.setProgressDrawable(mContext.getResources().getDrawable(R.drawable.data_progress_bar_red));
                    } else
                    // if we are reaching the warning limit add a warning colour
                    if (usagePercent >= warningLimit) {
                        usageProgress.setProgressDrawable(mContext.getResources().getDrawable(R.drawable.data_progress_bar_orange));
                        daysProgress.setProgressDrawable(mContext.getResources().getDrawable(R.drawable.data_progress_bar_orange));
                    } else {
                        usageProgress.setProgressDrawable(mContext.getResources().getDrawable(R.drawable.data_progress_bar_blue));
                        daysProgress.setProgressDrawable(mContext.getResources().getDrawable(R.drawable.data_progress_bar_blue));
                    }
                }

                // The singular form is used whenever daysleft is 1 or less, so 0 reads "0 day
                // left".
                if (mdumData.daysleft > 1) {
                    daysLeftText.setText(String.valueOf(mdumData.daysleft) + " days left");
                } else {
                    daysLeftText.setText(String.valueOf(mdumData.daysleft) + " day left");
                }

                if (mdumData.quotaBytes != 0) {
                    int quotaLeft = mdumData.quotaBytes - ((mdumData.quotaBytes * mdumData.usedPercent) / 100);
                    int usedBytes = (mdumData.quotaBytes * mdumData.usedPercent) / 100;
                }

                // When usage is over quota, the label shows the quota string followed by a plus
                // instead of a byte count.
                if (mdumData.hasQuota && mdumData.usedBytes > mdumData.quotaBytes) {
                    gbUsedText.setText(mdumData.quota + "+");
                } else {
                    // The cast applies before the multiplication, so usedBytes * 1000 is computed
                    // as a long and cannot overflow int.
                    gbUsedText.setText(DataUsageMonitor.formatBytes((long) mdumData.usedBytes * 1000));
                }

                if (mdumData.hasQuota) {
                    quotaText.setText(" of " + mdumData.quota + " used");
                } else {
                    quotaText.setText(" used ");
                }

                // Hidden first so that a container shown by an earlier event is reset when the new
                // data has no EXCESS balance.
                excessContainer.setVisibility(View.GONE);
                // A null message leaves the previous safety-net text in place.
                if (mdumData.safetyNetMessage != null) {
                    safetyNetText.setText(Html.fromHtml(mdumData.safetyNetMessage));
                }
                if (mdumData.balances != null) {
                    for (int i = 0; i < mdumData.balances.size(); i++) {
                        MdumBalance balance = mdumData.balances.get(i);
                        // Each EXCESS balance overwrites the text, so when there are several, only
                        // the last one's figures are shown.
                        if (balance.usageType.equals("EXCESS")) {
                            if (mdumData.hasQuota) {
                                // For example, dollars 12.5, value 1.2 and unit GB produce "$12.5
                                // (1.2GB) excess data charges"; without a quota the word "excess"
                                // is dropped.
                                excessText.setText(String.format("$%s (%s%s) excess data charges",
                                        Double.toString(balance.usedDataDollars), Double.toString(balance.usedDataValue), balance.usedDataUnit));
                            } else {
                                excessText.setText(String.format("$%s (%s%s) data charges",
                                        Double.toString(balance.usedDataDollars), Double.toString(balance.usedDataValue), balance.usedDataUnit));
                            }
                            excessContainer.setVisibility(View.VISIBLE);
                        }
                    }
                }

                // Safetynet details link
                safetyNetDetails.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        OmnitureTracker.trackClick(getOmnitureScreen(), "mydevice.deviceest", "CustomWidgetClick");
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.setData(Uri.parse("http://redirect.example/redirect?target=data-safety-net"));
                        mContext.startActivity(intent);
                    }
                });


                if (dataUsed != null) {
                    if (mdumData.quotaBytes != 0) {
                        int qUsed = (int) DataUsageMonitor.getBillableDataUsed(mContext);
                        int qLeftt = mdumData.quotaBytes - qUsed;
                        double percentUsed = (qUsed * 100) / mdumData.quotaBytes;
                    }
                }


                // Logic to swap the download/shared data options
                if (mdumData.isShared) {
                    downloadIcon.setImageResource(R.drawable.ic_action_group_work_24);
                    downloadText.setText(Html.fromHtml(account.topBarText));
                } else {
                    if (account != null) {
                        // Uses the same install test as the top bar: a non-null launch intent
                        // counts as installed.
                        if (account.topBarPkg != null && mContext.getPackageManager().getLaunchIntentForPackage(account.topBarPkg) != null) {
                            downloadIcon.setImageResource(R.drawable.ic_action_exit_to_app);
                            downloadText.setText(Html.fromHtml(account.topBarTextInstalled));
                        } else {
                            downloadIcon.setImageResource(R.drawable.ic_action_get_app);
                            downloadText.setText(Html.fromHtml(account.topBarText));
                        }
                        // The account's action and package are copied to the inherited actionURL
                        // and actionPackage fields only in the non-shared branch.
                        actionURL = account.topBarAction;
                        actionPackage = account.topBarPkg;
                    }
                }

                // Date takes milliseconds, so the timestamp is read as seconds and scaled by 1000L
                // in long arithmetic, which avoids int overflow.
                Date lastUpdateDate = new Date(mdumData.timestamp * 1000L);
                // The conversions give day of month without padding, full month name, two-digit
                // year, 12-hour hour, minutes and an upper-case AM/PM marker, so the same Date is
                // passed once for each of the six.
                lastUpdatedText.setText(String.format("Last Updated %te %tB %ty at %tl:%tM %Tp", lastUpdateDate, lastUpdateDate, lastUpdateDate, lastUpdateDate, lastUpdateDate, lastUpdateDate));
            }
        }

        /***
         * Animate the progress bar to the percentage
         */
        @TargetApi(android.os.Build.VERSION_CODES.HONEYCOMB)
        private void animateProgress(ProgressBar progressBar, int value) {
            // Progress is set at once so the bar shows the value even when no animation runs.
            progressBar.setProgress(value);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                // Picks the stored animator for the bar passed in; any bar other than
                // usageProgress maps to daysAnimator.
                ObjectAnimator progressAnimator = (progressBar == usageProgress ? usageAnimator : daysAnimator);
                // Only the first call for each bar animates, from 0 to the value over 600 ms with
                // an ease-in-out curve; later calls rely on the setProgress above.
                if (progressAnimator == null) {
                    progressAnimator = ObjectAnimator.ofInt(progressBar, "progress", 0, value);
                    progressAnimator.setDuration(600);
                    progressAnimator.setInterpolator(AnimationInterpolators.easeInOutQuint);
                    progressAnimator.start();
                    if (progressBar == usageProgress) {
                        usageAnimator = progressAnimator;
                    } else {
                        daysAnimator = progressAnimator;
                    }
                }
            } else {
                progressBar.setProgress(value);
            }
        }

        @Override
        public void bindData(final BaseBrickViewData bvd, boolean last) {
            super.bindData(bvd, last);
            // The cast assumes that every item bound here is a MyAccount.
            final MyAccount myAccount = (MyAccount) bvd;
            // Stored for onDataUsageEvent, which reads it on every event.
            this.account = myAccount;
            updateDisclaimerText.setText(myAccount.updateDisclaimer);
            // An empty disclaimer gets a height of 0, so the view takes no space while staying
            // visible; otherwise it wraps its content.
            if(TextUtils.isEmpty(myAccount.shareDisclaimer)){
                shareDisclaimerText.setLayoutParams(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, 0));
            }else {
                shareDisclaimerText.setLayoutParams(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            }
            // The text is set in both cases, so an empty value also clears any text from an
            // earlier bind.
            shareDisclaimerText.setText(myAccount.shareDisclaimer);
            topBarText.setTextColor(myAccount.topBarTextColor);
            downloadLayout.setBackgroundDrawable(new ColorDrawable(myAccount.topBarBgColor));

            // clear the top bar icon and load its asset
            topBarIcon.setImageDrawable(null);
            imageURL = myAccount.topBarAsset;
            if (!TextUtils.isEmpty(imageURL) && imageLoader != null) {
                imageContainer = imageLoader.get(imageURL,
                        UiHelper.getImageListener(topBarIcon,
                                myAccount.topBarBgColor, myAccount.topBarBgColor));
            }


            // Click order: launch the installed app, else open topBarAction, else open the store
            // listing for topBarPkg. With no package, only topBarAction is tried. A toast appears if
            // nothing can open the link. The tracking call runs in every case.
            downloadLayout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                    if (!TextUtils.isEmpty(myAccount.topBarPkg)) {
                        Intent launchIntent = mContext.getPackageManager().getLaunchIntentForPackage(myAccount.topBarPkg);
                        if (launchIntent != null) {
                            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            // An installed app is started directly without catching exceptions,
                            // unlike the link branches below.
                            mContext.startActivity(launchIntent);
                        } else {
                            // package is in this case wrong or not installed
                            if (!TextUtils.isEmpty(myAccount.topBarAction)) {
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(myAccount.topBarAction));
                                try {
                                    mContext.startActivity(intent);
                                } catch (ActivityNotFoundException fe) {
                                    Log.w(TAG, "No valid browser on the device");
                                    Toast.makeText(mContext, "Browser required to view", Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                Intent goToMarket = new Intent(Intent.ACTION_VIEW);
                                goToMarket.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                goToMarket.setData(Uri.parse("market://details?id=" + myAccount.topBarPkg));
                                try {
                                    mContext.startActivity(goToMarket);
                                } catch (ActivityNotFoundException fe) {
                                    Log.w(TAG, "No valid store on the device");
                                    Toast.makeText(mContext, "Store required to view", Toast.LENGTH_SHORT).show();
                                }
                            }
                        }
                    } else {
                        // otherwise just a link?
                        if (!TextUtils.isEmpty(myAccount.topBarAction)) {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(myAccount.topBarAction));
                            try {
                                mContext.startActivity(intent);
                            } catch (ActivityNotFoundException fe) {
                                Log.w(TAG, "No valid browser on the device");
                                Toast.makeText(mContext, "Browser required to view", Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            Log.w(TAG, "No actions associated with this item. Unable to launch application, URL or Google Play package installer.");
                        }
                    }
                    // Tracking here uses the account's own topBarOmnitureAction and
                    // omnitureDetail, not the inherited action fields.
                    OmnitureTracker.trackClick(getOmnitureScreen(), myAccount.topBarOmnitureAction, myAccount.omnitureDetail);
                }

            });
        }
    }

}

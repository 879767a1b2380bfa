/*
 * Base holder for every brick: bindData copies text, image, action, analytics and grid fields from
 * a BaseBrickViewData into fields that subclasses and the click listener read. The adapter fills
 * type, imageLoader, panel and omnitureScreen when it creates the holder, then calls bindData for
 * each position. A subclass that calls setClickListener gets a BrickClickListener, which decides
 * from action, actionURL and actionPackage whether to run an in-app command, open a web view
 * fragment, launch or install another app, or fire a generic intent, and afterwards posts a click
 * event and records the click for analytics. prepareDateString and setManualHeights are helpers
 * for subclasses.
 */
package com.symetia.products.telstraone.views;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import au.com.boost.products.boostgo.R;

import com.android.volley.toolbox.ImageLoader;
import com.symetia.products.telstraone.SurveyFragmentActivity;
import com.symetia.products.telstraone.SymetiaApp;
import com.symetia.products.telstraone.db.data.BaseBrickViewData;
import com.symetia.products.telstraone.db.data.OmnitureScreen;
import com.symetia.products.telstraone.events.BrickViewItemClickEvent;
import com.symetia.products.telstraone.panels.BaseRefreshFragment;
import com.symetia.products.telstraone.panels.WebViewFragment;
import com.symetia.products.telstraone.util.BusProvider;
import com.symetia.products.telstraone.util.OmnitureTracker;
import com.symetia.products.telstraone.util.UrlSigner;

public abstract class BrickViewHolder extends RecyclerView.ViewHolder {
    // local reference
    public final String TAG = this.getClass().getSimpleName();
    // Text
    public String itemTitle;
    // Images
    public String imageURL;
    public String imageURLTouched;
    public ImageView imageView;

    public ImageLoader imageLoader;
    public ImageLoader.ImageContainer imageContainer;
    // Components
    protected String omnitureAction;
    protected String omnitureDetail;
    protected String omnitureInstAction;
    protected OmnitureScreen omnitureScreen;
    // URL / signed attributes
    public String actionURL;
    /**
     * When non-empty, the click listener signs actionURL with this prefix before using it as a
     * link.
     */
    public String tokenPrefix;
    public String actionPackage;
    public String actionClass;
    /**
     * action selects the click branch: "DEVICE", "WEBVIEW", empty for an app launch, or otherwise
     * an Intent action.
     */
    protected String action;
    // local
    protected Context mContext;
    protected BaseRefreshFragment panel;
    public int type;
    public int col;
    public int row;
    public int height;
    public int width;

    public BrickViewHolder(View itemView) {
        super(itemView);
        // The view's context is kept for the web view branch, which needs it to be a
        // FragmentActivity.
        this.mContext = itemView.getContext();
    }

    /**
     * Copies values only and draws nothing; the adapter passes last as true for the final position
     * only.
     */
    public void bindData(BaseBrickViewData data, boolean last) {
        this.imageURL = data.imageURL;
        this.imageURLTouched = data.imageURLTouched;
        // title
        this.itemTitle = data.title;

            this.actionURL = data.actionUrl;
            this.actionPackage = data.actionPkg;
            this.tokenPrefix = data.tokenPrefix;
            this.action = data.action;
            this.actionClass = data.actionClass;
            this.omnitureAction = data.omnitureAction;
            this.omnitureDetail = data.omnitureDetail;
            this.omnitureInstAction = data.omnitureInstAction;

            // col, row, height and width mirror the grid position layoutBricks assigned, including
            // the clamped width and a notification height that may be 0 or 1.
            this.col = data.wallCol;
            this.row = data.wallRow;
            this.height = data.wallHeight;
            this.width = data.wallWidth;
    }

    public final void setPanel(BaseRefreshFragment mPanel) {
        this.panel = mPanel;
    }

    public final void setOmnitureScreen(OmnitureScreen mScreen) {
        this.omnitureScreen = mScreen;
    }

    public final OmnitureScreen getOmnitureScreen() {
        return this.omnitureScreen;
    }

    // Relative time for dates within the last week, otherwise the given display date.
    protected static CharSequence prepareDateString(long dateMillis, String displayDate, boolean withSeparator)  {

        StringBuilder b = new StringBuilder(".prepareDateString()...");
        b.append("dateMillis: ").append(dateMillis).append(", displayDate: ").append(displayDate);
        b.append(", MINUTE_IN_MILLIS: ").append(60000);

        StringBuilder dateBuilder = new StringBuilder();
        // The cutoff is 604800000 ms, seven days; any later dateMillis, future ones included, gets
        // relative text, and older ones get displayDate unchanged.
        if (dateMillis >= System.currentTimeMillis() - 604800000L) {

            // Each unit is whole-number division before the float cast, so round never changes it:
            // 90 minutes, 5,400,000 ms, is over 3,600,000 and gives 1 hours ago, and 47 hours
            // gives 1 days ago. A negative elapsed from a future date gives moments ago.
            long elapsed = System.currentTimeMillis() - dateMillis;
            if (elapsed > 86400000L) {
                dateBuilder.append(Math.round((float) (elapsed / 86400000L)));
                dateBuilder.append(" days ago");
            } else if (elapsed > 3600000L) {
                dateBuilder.append(Math.round((float) (elapsed / 3600000L)));
                dateBuilder.append(" hours ago");
            } else if (elapsed > 60000L) {
                dateBuilder.append(Math.round((float) (elapsed / 60000L)));
                dateBuilder.append(" minutes ago");
            } else {
                dateBuilder.append("moments ago");
            }
        } else {
            dateBuilder.append(displayDate);
        }

        // With withSeparator the result starts with " - ", for example " - 3 days ago".
        if (withSeparator) {
            dateBuilder.insert(0, " - ");
        }
        return dateBuilder.toString();
    }

    /**
     * Sets the image and text container weights from the given resource values.
     */
    protected final void setManualHeights(Context context, ImageView imageView, int color, LinearLayout textContainer, int imageScaleId, int textScaleId) {

        Log.v(TAG, "...imageURL is NULL, so manually setting heights, oh boy...");
        final LinearLayout.LayoutParams imageParams;
        final TypedValue typedValue = new TypedValue();
        // imageScaleId and textScaleId must name float resources; their values become layout
        // weights.
        context.getResources().getValue(imageScaleId, typedValue, true);
        float imageScale = typedValue.getFloat();
        // Height 0 with a weight lets the parent LinearLayout share its space between image and
        // text in proportion to the two weights, so 2 and 1 give the image about two thirds.
        imageParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, imageScale);
        int margin = context.getResources().getDimensionPixelSize(R.dimen.bricks_article_margin);
        imageView.setLayoutParams(imageParams);
        imageView.setBackgroundColor(color);
        context.getResources().getValue(textScaleId, typedValue, true);
        float textViewScale = typedValue.getFloat();
        LinearLayout.LayoutParams textViewParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, textViewScale);
        // Only the text container gets a top margin, taken from the article margin dimension,
        // separating it from the image.
        textViewParams.setMargins(0, margin, 0, 0);
        textContainer.setLayoutParams(textViewParams);

    }

    protected final void setClickListener(LinearLayout container) {
        // A new listener per call; it reads the holder's fields at click time, so a rebind before
        // a click changes what the click does.
        container.setOnClickListener(new BrickClickListener());
    }

    // Click listener - handles all brick/row clicks
    public final class BrickClickListener implements View.OnClickListener {

        public BrickClickListener() {
        }

        @Override
        public final void onClick(View view) {

            // Launch intents use the clicked view's context, while the web view branch uses
            // mContext taken from the holder's view.
            final Context context = view.getContext();
            final BrickViewItemClickEvent event;
            // The tracked action defaults to omnitureAction and is replaced only on the
            // installed-app path.
            String omnitureActionPerformed = omnitureAction;
            String url = actionURL;

            // Signing applies to url only; the DEVICE branch and the emptiness checks still read
            // the unsigned actionURL.
            if ((tokenPrefix != null) && (!tokenPrefix.isEmpty())) {
                url = UrlSigner.signUrl(url, tokenPrefix);
            }

            ////////////////////////////////////
            // We've got a LOCAL ACTION
            ////////////////////////////////////
            if (!TextUtils.isEmpty(action) && action.equalsIgnoreCase("DEVICE")) {

                // refresh panel - this is our way to run local commands in the app.
                if (actionURL.equalsIgnoreCase("refresh") && panel != null) {
                    // Commands are matched case-insensitively: "refresh" calls refresh(false),
                    // "force_refresh" calls refresh(true), and "survey" opens the feedback survey;
                    // with a null panel every command ends at the unknown-command warning.
                    panel.refresh(false);
                }
                // force refresh - get all the data again
                else if (actionURL.equalsIgnoreCase("force_refresh") && panel != null) {
                    panel.refresh(true);
                }
                // show the survey page
                else if (actionURL.equalsIgnoreCase("survey") && panel != null) {
                    long feedbackSurveyId = ((SymetiaApp)panel.getActivity().getApplication()).getFeedbackSurveyId();
                    final Intent surveyIntent = SurveyFragmentActivity.createIntent(panel.getActivity(), feedbackSurveyId);
                    panel.startActivity(surveyIntent);
                }
                // unknown
                else {
                    Log.w(TAG, "Unknown Local Command " + actionURL);
                }

            }
            ////////////////////////////////////
            // OPEN WEBVIEW
            ////////////////////////////////////
            else if (!TextUtils.isEmpty(action) && action.equalsIgnoreCase("WEBVIEW")) {

                Bundle args = new Bundle();
                // Add the web address in the arguments for the WebView
                args.putString("WebViewURLKey", url);

                // Requires the holder's context to be a FragmentActivity whose layout has
                // content_frame; the web view replaces that frame's fragment and goes on the back
                // stack, so Back returns to the previous content.
                final FragmentManager fragmentManager = ((FragmentActivity)mContext).getSupportFragmentManager();
                Fragment webViewFragment = new WebViewFragment();
                webViewFragment.setArguments(args);
                final FragmentTransaction ft = fragmentManager.beginTransaction();
                // Enter - Exit animation
                ft.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
                ft.replace(R.id.content_frame, webViewFragment, "WebViewFragmentTag");
                // Add WebViewFragment to stack
                ft.addToBackStack(null);
                ft.commit();


            }
            ////////////////////////////////////
            // try and launch the application if we can.
            ////////////////////////////////////
            else if (!TextUtils.isEmpty(actionPackage) && TextUtils.isEmpty(action)) {

                // Reached only when action is empty and a package is named. If the app is
                // installed, actionClass replaces the launch target with package plus "." plus
                // class, so "a.b" and "Main" give "a.b.Main".
                final PackageManager packageManager = context.getPackageManager();
                Intent localIntent = packageManager.getLaunchIntentForPackage(actionPackage);
                if (localIntent != null) {

                    if (!TextUtils.isEmpty(actionClass)) {
                        localIntent.setClassName(actionPackage, actionPackage + ("." + actionClass));
                    }
                    localIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    try {
                        // The install action is chosen before starting, so it is tracked even if
                        // the launch throws.
                        if (!TextUtils.isEmpty(omnitureInstAction)) {
                            omnitureActionPerformed = omnitureInstAction;
                        }
                        context.startActivity(localIntent);
                    } catch (Exception e) {
                        Log.e(TAG, "Can't launch activity ", e);
                    }
                }
                // we might be able to trigger open a URL.
                else if (!TextUtils.isEmpty(actionURL)) {

                    // App not installed but a link given: the possibly signed url opens instead.
                    final Intent urlLauncher = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    try {
                        context.startActivity(urlLauncher);
                    } catch (ActivityNotFoundException e) {
                        Log.w(TAG, "No valid browser on the device");
                        Toast.makeText(context, "Browser required to view", Toast.LENGTH_SHORT).show();
                    }

                }
                // we might be able to open PlayStore if this is not installed.
                else {

                    // With neither app nor link, the Play Store page for the package is requested;
                    // a device without a store gets a toast.
                    final Intent playStoreIntent = new Intent(Intent.ACTION_VIEW);
                    playStoreIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    playStoreIntent.setData(Uri.parse("market://details?id=" + actionPackage));
                    try {
                        context.startActivity(playStoreIntent);
                    } catch (ActivityNotFoundException e) {
                        Log.w(TAG, "No valid store on the device");
                        Toast.makeText(context, "Store required to view", Toast.LENGTH_SHORT).show();
                    }

                }
            }
            else {

                // Reached when action is some other value, or when action and package are both
                // empty; with no link and no action only a warning is logged.
                if (TextUtils.isEmpty(actionURL) && TextUtils.isEmpty(action)) {
                    Log.w("BrickOnClickListener", "No actions associated with this item. Unable to launch application, URL or Google Play package installer.");
                } else {

                    final Intent browserIntent;
                    // A custom action string becomes the Intent action, with url as data only when
                    // it is non-empty; otherwise ACTION_VIEW is used.
                    String intent_action = TextUtils.isEmpty(action) ? Intent.ACTION_VIEW : action;
                    if (TextUtils.isEmpty(url)) {
                        browserIntent = new Intent(intent_action);
                    }
                    else {
                        browserIntent = new Intent(intent_action, Uri.parse(url));
                    }
                    try {
                        context.startActivity(browserIntent);
                    }
                    catch (ActivityNotFoundException e) {
                        Log.w(TAG, "No valid browser on the device");
                        Toast.makeText(context, "Browser required to view", Toast.LENGTH_SHORT).show();
                    }

                }

            }

            // The bus event and the analytics call run after every branch, including ones that
            // launched nothing or failed.
            event = new BrickViewItemClickEvent();
            BusProvider.getBus().post(event);

            OmnitureTracker.trackClick(
                    omnitureScreen,
                    omnitureActionPerformed,
                    omnitureDetail);
        }

    }

}

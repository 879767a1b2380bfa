/*
 * Runs a first-launch walkthrough: a ViewPager fed by OnboardingPagerAdapter, a circle indicator,
 * and two buttons whose labels and click behaviour are rebuilt from each selected page's data. On
 * resume it asks ContentManager to check the "config_onboarding" content, and when a bus event
 * reports that content fetched, the feed is read from ObjectStore, handed to the adapter and the
 * pager is shown from page 0. Page changes flow through PageChangeListener into configureButton,
 * which attaches a listener that scrolls forward, finishes, or opens another app, its web URL or
 * its store page. Finishing saves an "onboardingDone" flag, starts BaseFragmentActivity and closes
 * the current activity.
 */
package com.symetia.products.telstraone.panels;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import au.com.boost.products.boostgo.R;

import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;
import com.symetia.products.telstraone.BaseFragmentActivity;
import com.symetia.products.telstraone.adapters.OnboardingPagerAdapter;
import com.symetia.products.telstraone.db.data.ContentFeed;
import com.symetia.products.telstraone.db.data.NetworkResponseStatus;
import com.symetia.products.telstraone.db.data.OmnitureScreen;
import com.symetia.products.telstraone.db.data.OnboardingData;
import com.symetia.products.telstraone.events.NetworkStatusEventBase;
import com.symetia.products.telstraone.util.BusProvider;
import com.symetia.products.telstraone.util.ContentManager;
import com.symetia.products.telstraone.util.ObjectStore;
import com.symetia.products.telstraone.util.OmnitureTracker;
import com.symetia.products.telstraone.util.ServiceUrls;
import com.viewpagerindicator.CirclePageIndicator;

public final class OnboardingFragment extends Fragment {

    /**
     * Used as the log tag by every Log call in this class, including those inside the inner
     * listeners.
     */
    private final String TAG = this.getClass().getSimpleName();
    /**
     * Taken from the host activity in onCreateView; isPackageInstalled, onResume and
     * LaunchClickListener all use it for package lookups and for starting activities.
     */
    private Context mContext;
    private Bus bus;
    private LinearLayout rootLayout;
    private TextView loadingText;
    private ViewPager viewPager; // our viewpager
    private CirclePageIndicator pageIndicator;
    private Button skipButton;
    private Button nextButton;
    private OnboardingPagerAdapter adapter;

    /**
     * Static button labels shared by every instance; setupDefaultButtons and configureButton
     * choose among them by page position and action.
     */
    private static String showMeLabel = "Show me";
    private static String nextLabel = "Next";
    private static String doneLabel = "Done";
    private static String laterLabel = "Later";
    private static String openLabel = "Open";

    /**
     * Static factory.
     *
     * @return an instance of this
     */
    public static Fragment newInstance() {
        return new OnboardingFragment();
    }

    //region: Fragment lifecycle

    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //Retain across rotate etc
        setRetainInstance(true);
        // Registration happens once per instance here and is undone in onDestroy, so
        // onNetworkStatusEventBase receives events for the fragment's whole retained lifetime, not
        // only while a view exists.
        bus = BusProvider.getBus();
        bus.register(this);
    }

    @Override
    public final View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // Refreshed each time the view is created, so a retained instance uses the current host
        // activity rather than the one it was first created with.
        mContext = getActivity();
        rootLayout = (LinearLayout) inflater.inflate(R.layout.fragment_onboarding_viewpager, container, false);
        return rootLayout;
    }

    @Override
    public final void onViewCreated(final View view, final Bundle savedInstanceState) {
        loadingText = (TextView) rootLayout.findViewById(R.id.onboardingLoadingText);
        viewPager = (ViewPager) rootLayout.findViewById(R.id.onboardingViewPager);
        pageIndicator = (CirclePageIndicator) rootLayout.findViewById(R.id.onboardingVPI);
        skipButton = (Button) rootLayout.findViewById(R.id.skipButton);
        nextButton = (Button) rootLayout.findViewById(R.id.nextButton);

        final FragmentManager fm = getActivity().getSupportFragmentManager();
        // A new adapter is built every time the view is created, on the activity's fragment
        // manager, and it starts with whatever pages it can supply on its own.
        adapter = new OnboardingPagerAdapter(fm);
        viewPager.setAdapter(adapter);

        pageIndicator.setViewPager(viewPager);
        // setViewPager makes the indicator the pager's own page-change listener, so page callbacks
        // reach PageChangeListener through the indicator's delegate rather than from the pager
        // directly.
        pageIndicator.setOnPageChangeListener(new PageChangeListener());

        // If the adapter has no pages yet, the loading text stays and the pager stays hidden until
        // onNetworkStatusEventBase supplies the feed.
        if (adapter.getCount() > 0) {
            loadingText.setVisibility(View.GONE);
            viewPager.setVisibility(View.VISIBLE);
        }
        // Page 0 starts with these defaults (skip hidden, next reading "Show me" and scrolling
        // forward); page-specific buttons only apply once PageChangeListener.onPageSelected fires.
        setupDefaultButtons();
        OmnitureTracker.trackScreenView(OmnitureTracker.onboardSplashScreen);

        // The image height is read only so it can be logged.
        float height = mContext.getResources().getDimension(R.dimen.onboarding_image_height);
        Log.d(TAG, "the image is set to use height:" + height);
    }

    @Override
    public final void onResume() {
        // onNetworkStatusEventBase filters bus events on this same "config_onboarding" content
        // type, which is how a fetched result reaches the pager.
        super.onResume();
        // Check now whether we need to go get any content
        ContentManager.getInstance().checkForUpdate("config_onboarding",
                ServiceUrls.getEmptyUrl(),
                mContext,
                true);
    }

    @Override
    public final void onPause() {
        super.onPause();
    }

    @Override
    public final void onDetach() {
        super.onDetach();
    }

    @Override
    public final void onDestroy() {
        // Undoes the registration made in onCreate; it has to happen before the instance is
        // dropped so the bus stops delivering events to it.
        bus.unregister(this);
        super.onDestroy();
    }

    @Subscribe
    public final void onNetworkStatusEventBase(final NetworkStatusEventBase event) {
        // The content type is compared ignoring case, and only the two fetched statuses trigger a
        // refresh; any other status, or an event without a content type, is ignored.
        if (!TextUtils.isEmpty(event.contentType) && event.contentType.equalsIgnoreCase("config_onboarding")) {
            if (event.getStatus().getStatus() == NetworkResponseStatus.STATUS_CACHED_AND_FETCHED || event.getStatus().getStatus() == NetworkResponseStatus.STATUS_NOT_CACHED_AND_FETCHED) {

                // The feed is read from ObjectStore under the same key instead of from the event;
                // if nothing is stored there, the views are left as they were.
                final ContentFeed contentFeed = (ContentFeed) ObjectStore.get("config_onboarding");

                if (contentFeed != null) {
                    adapter.setOnboardingPages(contentFeed.content);
                    // Redrawing the indicator picks up the new page count, and jumping back to
                    // item 0 restarts the walkthrough at its first page.
                    pageIndicator.invalidate();
                    viewPager.setCurrentItem(0);
                    loadingText.setVisibility(View.GONE);
                    viewPager.setVisibility(View.VISIBLE);
                }
            }
        }
    }
    //endregion

    //region: PagerChangeListener

    // Implement interface ViewPager.OnPageChangeListener
    private final class PageChangeListener implements ViewPager.OnPageChangeListener {

        @Override
        public final void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {
            // No animations required
        }

        @Override
        public final void onPageSelected(final int position) {
            // Maps a pager position to a position kind. For example, with 4 pages, 0 is FIRST, 1
            // and 2 are MIDDLE and 3 is LAST. With a single page, 0 is FIRST, because the
            // position-0 test comes first.
            final int indicatorPosition;

            if (position == 0) {
                indicatorPosition = OnboardingPosition.FIRST;
            } else if (position >= (adapter.getCount() - 1)) {
                indicatorPosition = OnboardingPosition.LAST;
            } else {
                indicatorPosition = OnboardingPosition.MIDDLE;
            }

            // If there is no data for the position, only an error is logged and both buttons keep
            // their previous setup.
            final OnboardingData onboardingData = adapter.getOnboardingData(position);

            if (onboardingData != null) {
                // The skip button is configured first and the next button second. Because an empty
                // action calls setupDefaultButtons, which resets both buttons, the right button's
                // own setup only survives when it is applied last.
                configureButton(skipButton, onboardingData.btnLeftAction, onboardingData, indicatorPosition);
                configureButton(nextButton, onboardingData.btnRightAction, onboardingData, indicatorPosition);

                OmnitureTracker.trackScreenView(onboardingData.omnitureScreen);
            } else {
                Log.e(TAG, "Could not load OnboardingData at position: " + position);
            }
        }

        @Override
        public final void onPageScrollStateChanged(final int state) {
            // No scrolling
        }
    }
    //endregion

    //region: OnClickListeners

    private final class NextClickListener implements View.OnClickListener {

        @Override
        public final void onClick(final View v) {
            // If it's the last one, exit the onboarding...
            if (!viewPager.arrowScroll(View.FOCUS_RIGHT)) {
                finishOnboarding();
            }
        }
    }

    /**
     * Besides the initial setup, configureButton calls this whenever a page has an empty action
     * for either button, resetting both buttons to the first-page state.
     */
    private void setupDefaultButtons() {
        skipButton.setVisibility(View.INVISIBLE);
        nextButton.setVisibility(View.VISIBLE);
        nextButton.setText(showMeLabel);
        nextButton.setOnClickListener(new NextClickListener());
    }

    private final class FinishClickListener implements View.OnClickListener {

        @SuppressLint("CommitPrefEdits")
        @Override
        public final void onClick(final View v) {
            finishOnboarding();
        }
    }

    public final void finishOnboarding() {
        // commit writes synchronously, so the flag is stored before the next activity starts.
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getActivity().getBaseContext()).edit();
        editor.putBoolean("onboardingDone", true);
        editor.commit();
        final Intent intent = new Intent(getActivity(), BaseFragmentActivity.class);
        // The launch action and panel come from the fragment arguments, which newInstance does not
        // set. Whoever adds this fragment has to supply them.
        intent.setAction(getArguments().getString("LAUNCH_ACTION"));
        intent.putExtra("panelID", getArguments().getString("panelID"));
        startActivity(intent);
        // Finishing the host activity takes the onboarding screen off the back stack, so Back does
        // not return to it.
        getActivity().finish();
    }

    /**
     * Chooses the label and listener from the action string. "actionClick.launch" uses
     * installedText or installText depending on whether the package is present, falling back to
     * "Open". "actionClick.next" shows "Later" when the page names a package, otherwise "Done" on
     * the last page and "Next" elsewhere. "actionClick.finish" shows "Done". Any other non-empty
     * action falls back to position: "Show me" first, "Done" with finish last, and "Next" in
     * between.
     */
    private void configureButton(final Button button, final String action, final OnboardingData data, final int onboardingPosition) {
        String text = null;
        View.OnClickListener listener = null;

        // If there is an action on the button then use it
        if (!TextUtils.isEmpty(action)) {
            button.setVisibility(View.VISIBLE);
            switch (action) {
                case "actionClick.launch":
                    if (isPackageInstalled(data.action_pkg)){
                        text = TextUtils.isEmpty(data.installedText) ? openLabel : data.installedText;
                    } else {
                        text = TextUtils.isEmpty(data.installText) ? openLabel: data.installText;
                    }
                    listener = new LaunchClickListener(data.action_pkg, data.action_url, data.omnitureScreen, data.omnitureAction, data.omnitureDetail);
                    break;
                case "actionClick.next":
                    if (!TextUtils.isEmpty(data.action_pkg)) {
                        text = laterLabel;
                    } else {
                        text = onboardingPosition == OnboardingPosition.LAST ? doneLabel : nextLabel;
                    }
                    // On the last page, this listener finishes anyway, because arrowScroll cannot
                    // move past the final page.
                    listener = new NextClickListener();
                    break;
                case "actionClick.finish":
                    text = doneLabel;
                    listener = new FinishClickListener();
                    break;
                default:
                    listener = new NextClickListener();
                    if (onboardingPosition == OnboardingPosition.FIRST) {
                        text = showMeLabel;
                    } else if (onboardingPosition == OnboardingPosition.LAST) {
                        text = doneLabel;
                        listener = new FinishClickListener();
                    } else {
                        text = nextLabel;
                    }
                    break;
            }

            button.setText(text);
            button.setOnClickListener(listener);
        } else {
            // Setting the button invisible is followed by the default reset; when the button is
            // nextButton, the reset makes it visible again with the "Show me" label.
            button.setVisibility(View.INVISIBLE);
            setupDefaultButtons();
        }
    }

    private boolean isPackageInstalled(final String packagename) {
        // A null or empty package name counts as not installed, without asking the PackageManager.
        if (!TextUtils.isEmpty(packagename)) {

            PackageManager pm = mContext.getPackageManager();
            try {
                // getPackageInfo throws NameNotFoundException for an unknown package, so reaching
                // the return means the package exists.
                pm.getPackageInfo(packagename, PackageManager.GET_META_DATA);
                return true;
            } catch (PackageManager.NameNotFoundException ignored) {
            }
        }
        return false;
    }

    /**
     * Holds the page's package, URL and tracking values as they were when configureButton ran. It
     * tries the installed app first, then the web URL, then the store listing for the package.
     */
    public final class LaunchClickListener implements View.OnClickListener {

        private String packageName;
        private String actionUrl;
        private OmnitureScreen omnitureScreen;
        private String omnitureAction;
        private String omnitureDetail;

        public LaunchClickListener(final String packagename, final String actionUrl, final OmnitureScreen omnitureScreen, final String omnitureAction, final String omnitureDetail) {
            packageName = packagename;
            this.actionUrl = actionUrl;
            this.omnitureScreen = omnitureScreen;
            this.omnitureAction = omnitureAction;
            this.omnitureDetail = omnitureDetail;
        }

        @Override
        public final void onClick(final View v) {
            // This returns null when the package is not installed or has no launchable activity,
            // which sends the click to the fallbacks below.
            final Intent app = mContext.getPackageManager().getLaunchIntentForPackage(packageName);

            if (app != null) {
                // The other app's launcher activity is started in its own task; any failure to
                // start it is only logged.
                app.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    mContext.startActivity(app);
                } catch (Exception e) {
                    Log.e(TAG, "Can't launch activity ", e);
                }
            } else {
                // The app isn't installed so let's see if there's a web url
                if (!TextUtils.isEmpty(actionUrl)) {
                    final Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(actionUrl));
                    try {
                        mContext.startActivity(webIntent);
                    } catch (ActivityNotFoundException ex) {
                        Log.w(TAG, "No valid browser on the device");
                        Toast.makeText(mContext, "Browser required to view", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    // Otherwise let's see if we can get hold of it in the marketplace
                    final Intent packageIntent = new Intent(Intent.ACTION_VIEW);
                    packageIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    packageIntent.setData(Uri.parse("market://details?id=" + packageName));
                    try {
                        mContext.startActivity(packageIntent);
                    } catch (ActivityNotFoundException ex) {
                        Log.w(TAG, "No valid store on the device");
                        Toast.makeText(mContext, "Store required to view", Toast.LENGTH_SHORT).show();
                    }
                }
            }

            // The click is tracked only when the screen, the action and the detail are all
            // present, and it is tracked whichever branch above ran, even if that branch failed.
            if (omnitureScreen != null && !TextUtils.isEmpty(omnitureAction) && !TextUtils.isEmpty(omnitureDetail)) {
                OmnitureTracker.trackClick(omnitureScreen, omnitureAction, omnitureDetail);
            }
        }
    }
    //endregion

    static final class OnboardingPosition {
        /**
         * Values returned by PageChangeListener and compared in configureButton to choose the
         * label and listener for a page.
         */
        public static final int FIRST = 1;
        public static final int MIDDLE = 2;
        public static final int LAST = 3;
        private static final int[] values = {FIRST, MIDDLE, LAST};

        public static int[] getValues() {
            // Returns a copy, so callers cannot change the shared array.
            return values.clone();
        }

        //No instantiation
        protected OnboardingPosition() {
        }
    }
}

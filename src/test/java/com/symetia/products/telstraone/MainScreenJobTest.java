/*
 * Drives the main screen activities end to end under Robolectric against stubs.StubServer, through
 * the views a user would touch. launchMain() starts the host, waits for loading, launches
 * BaseFragmentActivity and keeps it in shown, so that settle() can draw it while pumping the
 * looper. The helpers find bricks in the lower panel's RecyclerView by itemId and drawer rows by
 * their flat list position, then read their text, colours and icons. The postpaid tests set the
 * system property stubs.account before launching, and tearDown clears it together with shown and
 * the state Host.reset() covers, so each test starts from the default account. The tall screen
 * qualifier lets more rows be laid out at once.
 */
package com.symetia.products.telstraone;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import au.com.boost.products.boostgo.R;

import com.symetia.products.telstraone.db.data.ApplicationSections;
import com.symetia.products.telstraone.db.data.ConfigData;
import com.symetia.products.telstraone.db.data.ContentFeed;
import com.symetia.products.telstraone.events.PrepaidResponseEvent;
import com.symetia.products.telstraone.panels.ContentBricksFragment;
import com.symetia.products.telstraone.panels.WebViewFragment;
import com.symetia.products.telstraone.util.BusProvider;
import com.symetia.products.telstraone.util.ObjectStore;
import com.symetia.products.telstraone.util.UrlSigner;
import com.symetia.products.telstraone.util.traffic.DataUsageMonitor;
import com.symetia.products.telstraone.views.BrickViewAdapter;
import com.symetia.products.telstraone.views.BrickViewHolder;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The main screen as a user runs it, against the stand-in: account panel, drawer, content panels, brick actions. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1400dp")
public class MainScreenJobTest {
    /**
     * Two digits, slash, two digits, slash, four digits, used where the shown value depends on the
     * current time.
     */
    private static final String DATE = "\\d\\d/\\d\\d/\\d{4}";

    @After
    public void tearDown() throws Exception {
        System.clearProperty("stubs.account");
        // Cleared so that settle() in a later test never draws an activity from a finished one.
        shown = null;
        Host.reset();
    }

    @Test
    public void prepaidAccountPanelShowsUsageBundlesAndOpensTheAccount() throws Exception {
        BaseFragmentActivity main = launchMain();
        // The prepaid account feed fills the status panel's title and description.
        assertEquals("Your prepaid service", text(main, R.id.text_view_account_status_title));
        assertEquals("Current offer: $30 Prepaid Plus", text(main, R.id.text_view_account_status_description));
        assertEquals(View.VISIBLE, main.findViewById(R.id.usage_panel).getVisibility());
        ViewGroup usage = (ViewGroup) main.findViewById(R.id.usage_panel);
        // The usage panel's first three children hold the data amount, an expiry date and the
        // calls allowance, in that order.
        assertEquals("12 GB", text(usage.getChildAt(0), R.id.text_view_value));
        assertTrue(text(usage.getChildAt(1), R.id.text_view_value).matches(DATE));
        assertEquals("Unlimited", text(usage.getChildAt(2), R.id.text_view_value));

        // The prepaid brick shows the same answer: plan, data add-on, its expiry and when it was fetched
        View prepaid = brick(panel(main), "prepaid_usage").itemView;
        assertEquals("$30 Prepaid Plus", text(prepaid, R.id.talkValue));
        assertEquals("12 GB", text(prepaid, R.id.dataValue));
        assertTrue(text(prepaid, R.id.expiryValue).matches(DATE));
        assertTrue(text(prepaid, R.id.updatedValue).matches("Last updated \\d\\d:\\d\\d " + DATE));

        // Press for more info: the add-ons, then the bundles, then when it was fetched
        main.findViewById(R.id.button_account_status_panel_action).performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.full_details_container).getVisibility());
        ViewGroup bundles = (ViewGroup) main.findViewById(R.id.bundles_container);
        assertEquals(3, bundles.getChildCount());
        assertEquals("Data", text(bundles.getChildAt(0), R.id.text_view_bundle_name));
        assertTrue(text(bundles.getChildAt(0), R.id.text_view_bundle_summary).matches("12 GB expires " + DATE));
        assertEquals("Standard national calls and texts", text(bundles.getChildAt(1), R.id.text_view_bundle_name));
        assertTrue(text(bundles.getChildAt(1), R.id.text_view_bundle_summary).matches("Unlimited expires " + DATE));
        assertTrue(text(bundles.getChildAt(2), R.id.text_view_bundle_summary).matches("Last updated at \\d+:\\d\\d[AP]M on .*\\."));

        // Tapping the panel opens the account in the web view over the screen; Back leaves it
        main.findViewById(R.id.top_panel).performClick();
        settle();
        WebViewFragment web = (WebViewFragment) main.getSupportFragmentManager().findFragmentByTag("WebViewFragmentTag");
        assertEquals("http://portal.operator.example/redirect?target=prepaid-account",
                shadowOf((WebView) web.getView().findViewById(R.id.webView)).getLastLoadedUrl());
        main.onBackPressed();
        settle();
        assertNull(main.getSupportFragmentManager().findFragmentByTag("WebViewFragmentTag"));

        // The survey brick of the account feed opens the survey
        brick(panel(main), "feedback").itemView.performClick();
        assertEquals(SurveyFragmentActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // No usage from the carrier: the details close and the user is told
        BusProvider.getBus().post(new PrepaidResponseEvent("Timeout"));
        settle();
        assertFalse(main.findViewById(R.id.button_account_status_panel_action).isEnabled());
        assertEquals(View.GONE, main.findViewById(R.id.full_details_container).getVisibility());
        assertTrue(shows(main.getWindow().getDecorView(), main.getString(R.string.error_message_could_not_fetch_usage_data)));
        // The brick keeps the last good answer rather than clearing it.
        assertEquals("12 GB", text(brick(panel(main), "prepaid_usage").itemView, R.id.dataValue));
    }

    @Test
    public void postpaidAccountPanelShowsUsageAndOpensTheAccountLink() throws Exception {
        System.setProperty("stubs.account", "myaccount-postpaid");
        BaseFragmentActivity main = launchMain();
        assertEquals("Your postpaid plan", text(main, R.id.text_view_account_status_title));
        assertEquals("$59 a month, unlimited data", text(main, R.id.text_view_account_status_description));
        // The postpaid panel has no details button, but it still shows the usage panel.
        assertEquals(View.GONE, main.findViewById(R.id.button_account_status_panel_action).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.usage_panel).getVisibility());

        // The data used this month, with no quota on the plan
        BrickViewHolder usage = brick(panel(main), "data_usage");
        // The expected text is built with DataUsageMonitor.formatBytes on 7,350,000 × 1000 bytes,
        // so the assertion follows that method's own rounding.
        assertEquals(DataUsageMonitor.formatBytes(7350000L * 1000), text(usage.itemView, R.id.data_gb_used));
        // With no quota on the plan, the quota view holds only the literal " used ".
        assertEquals(" used ", text(usage.itemView, R.id.data_gb_quota));

        // The self-care app is not installed: its link opens in the browser, unsigned, as the account is not prepaid
        main.findViewById(R.id.top_panel).performClick();
        // No self-care app resolves under Robolectric, so the panel's link goes straight to the
        // browser unsigned.
        Intent browser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://portal.operator.example/redirect?target=postpaid-account", browser.getDataString());
    }

    @Test
    public void drawerListsSectionsAndOpensTheChosenPanel() throws Exception {
        BaseFragmentActivity main = launchMain();
        DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.drawer_layout);
        ExpandableListView list = (ExpandableListView) main.findViewById(R.id.drawer_list);
        // The menu item toggles the drawer, which opens at the END edge.
        shadowOf(main).clickMenuItem(R.id.action_toggle_nav_menu);
        settle();
        assertTrue(drawer.isDrawerOpen(GravityCompat.END));
        // The drawer has five sections. The News group's child count must match the categories
        // stored under config_newscategories.
        assertEquals(5, list.getExpandableListAdapter().getGroupCount());
        assertEquals("My Account", label(list, 0));
        assertEquals("News", label(list, 1));
        assertEquals(((ContentFeed) ObjectStore.get("config_newscategories")).content.size(), list.getExpandableListAdapter().getChildrenCount(1));
        // The selected section's label takes the highlight colour resource, and an unselected one
        // is white.
        assertEquals(colour(main, R.color.BoostOrange), labelColour(list, 0));

        // A section opens its first category under the account panel; the selection and its icon follow
        clickGroup(list, 1);
        // Clicking a group opens its first category in lower_container and closes the drawer.
        assertEquals("news_topstories", lowerPanel(main).getArguments().getString("contentType"));
        assertFalse(drawer.isDrawerOpen(GravityCompat.END));
        assertEquals(colour(main, R.color.BoostOrange), labelColour(list, 1));
        assertEquals(colour(main, R.color.White), labelColour(list, 0));
        ImageView icon = (ImageView) group(list, 1).findViewById(R.id.drawer_image);
        // getCreatedFromResId gives the drawable resource the icon was loaded from, which
        // distinguishes the selected icon from the generic one.
        assertEquals(R.drawable.fb_allnews, shadowOf(icon.getDrawable()).getCreatedFromResId());
        icon = (ImageView) group(list, 0).findViewById(R.id.drawer_image);    // the section left shows its own icon again
        assertEquals(R.drawable.navicon_generic, shadowOf(icon.getDrawable()).getCreatedFromResId());

        // A category opens in the same place, and the section's analytics stay its own
        clickChild(list, 1, 1);
        assertEquals("news_national", lowerPanel(main).getArguments().getString("contentType"));
        assertFalse(main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof ContentBricksFragment);
        // The section's analytics hierarchy in the stored config must still read app|news after a
        // category was chosen.
        assertEquals("app|news", section("config_newscategories").omnitureScreen.hierarchy);

        // The arrow of a section folds its categories away and back
        group(list, 2).findViewById(R.id.group_indicator_image).performClick();
        assertTrue(list.isGroupExpanded(2));

        // Back closes the drawer, then leaves
        shadowOf(main).clickMenuItem(R.id.action_toggle_nav_menu);
        settle();
        main.onBackPressed();
        settle();
        assertFalse(drawer.isDrawerOpen(GravityCompat.END));
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void contentPanelShowsBricksRefreshesAndRecoversFromNoNetwork() throws Exception {
        BaseFragmentActivity main = launchMain();
        ExpandableListView list = (ExpandableListView) main.findViewById(R.id.drawer_list);
        clickGroup(list, 1);
        // The news feed is requested when the group is clicked, so the test waits for it before
        // reading the adapter.
        Host.runUntilLoaded();
        RecyclerView news = panel(main);
        BrickViewAdapter adapter = (BrickViewAdapter) news.getAdapter();
        assertTrue(adapter.getItemCount() >= 3);
        // The first three bricks must have the adapter's view types 3003, 3002 and 3001, in that
        // order.
        assertEquals(3003, adapter.getItemViewType(0));
        assertEquals(3002, adapter.getItemViewType(1));
        assertEquals(3001, adapter.getItemViewType(2));
        // a square tile shows as much of its story as fits
        TextView story = (TextView) news.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.articleTextView);
        assertEquals(View.VISIBLE, story.getVisibility());
        assertEquals(adapter.getItem(2).text, story.getText().toString());

        // Pull to refresh fetches the feed again
        int requests = stubs.StubServer.requestCount();
        ((ContentBricksFragment) lowerPanel(main)).onRefresh();
        Host.runUntilLoaded();
        assertTrue(stubs.StubServer.requestCount() > requests);

        // With no network a panel not fetched yet shows its error; when the network is back it retries
        setNetwork(-1);
        clickGroup(list, 2);
        View error = lowerPanel(main).getView().findViewById(R.id.emptyErrorStateLinearLayout);
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals("Sport is not available right now. Tap to try the website", text(error, R.id.errorStateTextView));
        // Restoring a mobile network and broadcasting the change makes the panel retry; the error
        // then hides and the list fills.
        setNetwork(ConnectivityManager.TYPE_MOBILE);
        Host.runUntilLoaded();
        assertEquals(View.GONE, error.getVisibility());
        assertTrue(panel(main).getAdapter().getItemCount() > 0);
    }

    @Test
    public void bricksOpenTheWebViewAppsStoreAndLocalCommands() throws Exception {
        System.setProperty("stubs.account", "myaccount-postpaid");
        BaseFragmentActivity main = launchMain();

        // The notification folds away and opens again
        View notice = brick(panel(main), "bill_notice").itemView;
        // The brick is looked up again after each toggle, because the adapter may rebind it to a
        // different holder and the old view would be stale.
        notice.findViewById(R.id.notification_togglearrow).performClick();
        settle();
        notice = brick(panel(main), "bill_notice").itemView;
        assertEquals(View.GONE, notice.findViewById(R.id.notification_detail).getVisibility());
        notice.findViewById(R.id.notification_togglearrow).performClick();
        settle();
        notice = brick(panel(main), "bill_notice").itemView;
        assertEquals(View.VISIBLE, notice.findViewById(R.id.notification_detail).getVisibility());

        // An app that is not installed: its link in the browser; with no link, its store page
        brick(panel(main), "selfcare_app").itemView.performClick();
        assertEquals("http://portal.operator.example/redirect?target=selfcare-t1ea", shadowOf(main).getNextStartedActivity().getDataString());
        brick(panel(main), "store_promo").itemView.performClick();
        assertEquals("market://details?id=com.example.carrier.selfcare", shadowOf(main).getNextStartedActivity().getDataString());

        // A local command: refresh asks for the panel's feed again
        final String[] asked = new String[1];
        // An anonymous Otto subscriber records the contentType of the
        // RequestNetworkCheckForUpdateEvent. It is registered only around the click so that it
        // never stays on the process-wide bus.
        Object listener = new Object() {
            @com.squareup.otto.Subscribe
            public void on(com.symetia.products.telstraone.events.RequestNetworkCheckForUpdateEvent event) {
                asked[0] = event.contentType;
            }
        };
        BusProvider.getBus().register(listener);
        brick(panel(main), "refresh").itemView.performClick();
        settle();
        BusProvider.getBus().unregister(listener);
        assertEquals("myaccount", asked[0]);

        // WEBVIEW: the signed link in the web view, its page title in the toolbar, Back through its history first
        brick(panel(main), "pay_bill").itemView.performClick();
        settle();
        WebViewFragment web = (WebViewFragment) main.getSupportFragmentManager().findFragmentByTag("WebViewFragmentTag");
        WebView page = (WebView) web.getView().findViewById(R.id.webView);
        assertEquals(UrlSigner.signUrl("http://portal.operator.example/redirect?target=paybill-t1ea", "acct"), shadowOf(page).getLastLoadedUrl());
        shadowOf(page).getWebChromeClient().onReceivedTitle(page, "Pay your bill");
        assertEquals("PAY YOUR BILL", ((Toolbar) main.findViewById(R.id.toolbar)).getTitle().toString());
        // While the page reports history, Back calls goBack exactly once and keeps the fragment.
        // Without history, Back removes the fragment and the toolbar title goes back to empty.
        shadowOf(page).setCanGoBack(true);
        main.onBackPressed();
        settle();
        assertEquals(1, shadowOf(page).getGoBackInvocations());
        assertSame(web, main.getSupportFragmentManager().findFragmentByTag("WebViewFragmentTag"));
        shadowOf(page).setCanGoBack(false);
        main.onBackPressed();
        settle();
        assertNull(main.getSupportFragmentManager().findFragmentByTag("WebViewFragmentTag"));
        assertEquals("", ((Toolbar) main.findViewById(R.id.toolbar)).getTitle().toString());
    }

    @Test
    public void sectionsOpenByTheirPlaceInTheDrawerWhateverTheirViewOrder() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("onboardingDone", true).commit();
        Host.start();
        Host.runUntilLoaded();
        // The app is started by hand here, so the stored config can be changed before any main
        // screen reads it.
        java.util.List<ApplicationSections> sections = ((ConfigData) ((ContentFeed) ObjectStore.get("config")).content.get(0)).applicationSections;
        // Reverses the view orders: with five sections, index 0 gets 4 and index 4 gets 0.
        // Launches must still pick the section by its place in the drawer.
        for (int i = 0; i < sections.size(); i++) sections.get(i).viewOrder = sections.size() - 1 - i;   // a config whose view orders run the other way
        Intent open = new Intent("com.symetia.products.telstraone.OPEN_PANEL").putExtra("panelID", "aboutPanel");

        // The first run opens the account section; a launch opens its own
        assertEquals("myaccount", lowerPanel((BaseFragmentActivity) Host.launch(new Intent(app, BaseFragmentActivity.class))).getArguments().getString("contentType"));
        assertEquals("aboutPanel", lowerPanel((BaseFragmentActivity) Host.launch(new Intent(open).setClass(app, BaseFragmentActivity.class))).getArguments().getString("contentType"));

        // The same on the alternate main screen, which also closes cleanly
        org.robolectric.android.controller.ActivityController<SharedBaseFragmentActivity> shared = org.robolectric.Robolectric.buildActivity(SharedBaseFragmentActivity.class).setup();
        Host.runUntilLoaded();
        assertEquals("myaccount", shared.get().getSupportFragmentManager().findFragmentById(R.id.content_frame).getArguments().getString("contentType"));
        shared.pause().stop().destroy();
        shared = org.robolectric.Robolectric.buildActivity(SharedBaseFragmentActivity.class, new Intent(open).setClass(app, SharedBaseFragmentActivity.class)).setup();
        Host.runUntilLoaded();
        assertEquals("aboutPanel", shared.get().getSupportFragmentManager().findFragmentById(R.id.content_frame).getArguments().getString("contentType"));
    }

    @Test
    public void alternateMainScreenGoesBackAndClosesWhileTheAppIsSettingUp() throws Exception {
        // create() alone leaves the activity before any of its looper work has run, which is the
        // state this test needs.
        org.robolectric.android.controller.ActivityController<SharedBaseFragmentActivity> early = org.robolectric.Robolectric.buildActivity(SharedBaseFragmentActivity.class).create();   // the looper has not run the setup yet
        early.get().onBackPressed();    // the first Back opens the drawer
        assertFalse(early.get().isFinishing());
        early.destroy();
    }

    @Test
    public void alternateMainScreenOpensItsLaunchPanelOnceConfigArrives() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Going offline before Host.start makes the config request fail, so the screen starts from
        // the seeded sections.
        ConnectivityJobTest.network(-1, false);   // offline at the start: the seeded sections are shown
        Host.start();
        Intent open = new Intent("com.symetia.products.telstraone.OPEN_PANEL").setClass(app, SharedBaseFragmentActivity.class).putExtra("panelID", "aboutPanel");
        SharedBaseFragmentActivity shared = org.robolectric.Robolectric.buildActivity(SharedBaseFragmentActivity.class, open).setup().get();
        Host.runUntilLoaded();
        setNetwork(ConnectivityManager.TYPE_WIFI);
        // Once back online, the config request is posted again. The aboutPanel launch must open
        // once that config arrives, not only at creation.
        BusProvider.getBus().post(new com.symetia.products.telstraone.events.RequestNetworkNotifyUpdateEvent("config", com.symetia.products.telstraone.util.ServiceUrls.getConfigUrl(), true, true));   // the start's request, now online
        Host.runUntilLoaded();
        assertEquals("aboutPanel", shared.getSupportFragmentManager().findFragmentById(R.id.content_frame).getArguments().getString("contentType"));

        // A news launch read before the service is bound, then the config is refreshed: the refresh opens it
        open = new Intent("com.symetia.products.telstraone.OPEN_PANEL").setClass(app, SharedBaseFragmentActivity.class).putExtra("panelID", "news_topstories");
        // Only created, so the activity has read its intent but is not yet bound to the service
        // when the config refresh event arrives.
        org.robolectric.android.controller.ActivityController<SharedBaseFragmentActivity> news = org.robolectric.Robolectric.buildActivity(SharedBaseFragmentActivity.class, open).create();
        com.symetia.products.telstraone.events.NetworkStatusEventBase refreshed = new com.symetia.products.telstraone.events.NetworkStatusEventBase();
        refreshed.contentType = "config";
        // The event is posted as a config result with status code 8200. The news launch must open
        // only after the rest of the lifecycle runs.
        refreshed.setStatus(new com.symetia.products.telstraone.db.data.NetworkResponseStatus(8200));
        BusProvider.getBus().post(refreshed);
        settle();
        news.start().postCreate(null).resume().postResume();
        assertEquals("news_topstories", news.get().getSupportFragmentManager().findFragmentById(R.id.content_frame).getArguments().getString("contentType"));
    }

    // ---------------------------------------------------------------------------------------

    /** The main screen, opened once the app has started and loaded (onboarding already done). */
    private static BaseFragmentActivity launchMain() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("onboardingDone", true).commit();
        Host.start();    // here, not in @Before: the app's first requests go out once it runs the looper
        Host.runUntilLoaded();
        BaseFragmentActivity main = (BaseFragmentActivity) Host.launch(new Intent(app, BaseFragmentActivity.class));
        // Stored so that settle() draws this activity while it pumps the looper.
        shown = main;
        settle();
        return main;
    }

    /**
     * The activity settle() draws. It stays null in tests that never call launchMain, and then
     * settle() only advances the looper.
     */
    private static BaseFragmentActivity shown;

    /** Runs the main looper for a second of frames, drawing the screen shown as the system does (drawer animations settle while drawn). */
    private static void settle() {
        // 20 steps of 50 ms give one second of looper time. A 1×1 bitmap is enough because only
        // the draw pass matters, not its pixels.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (shown != null) shown.getWindow().getDecorView().draw(new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)));
        }
    }

    private static void setNetwork(int active) throws InterruptedException {
        Context app = RuntimeEnvironment.getApplication();
        // ConnectivityJobTest.network sets the reported network, with the flag true only for
        // mobile. The broadcast makes the app's connectivity receivers check again.
        ConnectivityJobTest.network(active, active == ConnectivityManager.TYPE_MOBILE);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        settle();
    }

    private static Fragment lowerPanel(BaseFragmentActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.lower_container);
    }

    private static RecyclerView panel(BaseFragmentActivity main) {
        return (RecyclerView) lowerPanel(main).getView().findViewById(R.id.brickView);
    }

    /** The laid out holder of the brick with the given id, scrolled into view. */
    private static BrickViewHolder brick(RecyclerView list, String id) {
        BrickViewAdapter adapter = (BrickViewAdapter) list.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            if (id.equals(adapter.getItem(i).itemId)) {
                // Scrolling and then settling lays the row out, without which
                // findViewHolderForAdapterPosition could return null. A missing id fails with
                // every id in the adapter listed.
                list.scrollToPosition(i);
                settle();
                return (BrickViewHolder) list.findViewHolderForAdapterPosition(i);
            }
        }
        StringBuilder ids = new StringBuilder();
        for (int i = 0; i < adapter.getItemCount(); i++) ids.append(' ').append(adapter.getItem(i).itemId);
        throw new AssertionError("no brick " + id + " among" + ids);
    }

    private static ApplicationSections section(String contentType) {
        for (ApplicationSections s : ((ConfigData) ((ContentFeed) ObjectStore.get("config")).content.get(0)).applicationSections) {
            if (contentType.equals(s.contentType)) return s;
        }
        throw new AssertionError("no section " + contentType);
    }

    private static View group(ExpandableListView list, int group) {
        settle();
        // The flat position counts expanded children, and ListView child indexes start at the
        // first visible row. If the row is scrolled out of view, getChildAt returns null.
        int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(group));
        return list.getChildAt(flat - list.getFirstVisiblePosition());
    }

    private static String label(ExpandableListView list, int group) {
        return text(group(list, group), R.id.drawer_label);
    }

    private static int labelColour(ExpandableListView list, int group) {
        return ((TextView) group(list, group).findViewById(R.id.drawer_label)).getCurrentTextColor();
    }

    private static void clickGroup(ExpandableListView list, int group) {
        int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(group));
        // Going through performItemClick with the row view and its flat position runs the list's
        // own click handling and the app's listener, as a real tap would.
        list.performItemClick(group(list, group), flat, 0);
        settle();
    }

    private static void clickChild(ExpandableListView list, int group, int child) {
        settle();
        int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child));
        // The child is looked up by the same flat-position arithmetic as group(), so the group
        // must already be expanded and the row on screen.
        list.performItemClick(list.getChildAt(flat - list.getFirstVisiblePosition()), flat, 0);
        settle();
    }

    private static int colour(Context context, int id) {
        return ContextCompat.getColor(context, id);
    }

    private static String text(BaseFragmentActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static boolean shows(View view, String text) {
        // A view that is not VISIBLE hides its whole subtree, so text inside a hidden container
        // does not count as shown.
        if (view.getVisibility() != View.VISIBLE) return false;
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return true;
        // Depth-first over the children; the first visible TextView whose text matches exactly
        // ends the search.
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
        return false;
    }
}

/*
 * Robolectric tests that pin down the main screen's rules. They cover how BrickViewAdapter packs
 * bricks into a grid of columns, and how a notification brick's height follows the in-app alert
 * preferences. They cover how BrickViewLayoutManager scrolls a brick's row into view, and where a
 * brick click goes: a panel refresh, an installed app's screen, another app's action or a signed
 * link. They also cover the toasts shown when nothing can open a link, how the data usage brick
 * formats usage against a quota, and how recycled article tiles reset. Each test runs between
 * Host.start and Host.reset, and small builders at the end supply data with fixed defaults.
 */
package com.symetia.products.telstraone;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import au.com.boost.products.boostgo.R;

import com.symetia.products.telstraone.bricks.Article2x2Brick;
import com.symetia.products.telstraone.bricks.Article2x4Brick;
import com.symetia.products.telstraone.bricks.Article4x2Brick;
import com.symetia.products.telstraone.bricks.DataHeaderBrick;
import com.symetia.products.telstraone.bricks.DataUsageBrick;
import com.symetia.products.telstraone.bricks.IconTextButtonBrick;
import com.symetia.products.telstraone.db.data.BaseBrickViewData;
import com.symetia.products.telstraone.db.data.CategorisedArticles;
import com.symetia.products.telstraone.db.data.MdumData;
import com.symetia.products.telstraone.db.data.MyAccount;
import com.symetia.products.telstraone.db.data.OmnitureScreen;
import com.symetia.products.telstraone.events.DataUsageEvent;
import com.symetia.products.telstraone.panels.BaseRefreshFragment;
import com.symetia.products.telstraone.util.UrlSigner;
import com.symetia.products.telstraone.util.traffic.DataUsageMonitor;
import com.symetia.products.telstraone.views.BrickDataTypes;
import com.symetia.products.telstraone.views.BrickViewAdapter;
import com.symetia.products.telstraone.views.BrickViewBase;
import com.symetia.products.telstraone.views.BrickViewHolder;
import com.symetia.products.telstraone.views.BrickViewLayoutManager;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The rules the main screen's results rest on: brick packing and scrolling, brick click routing, usage and tile formatting. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenRulesTest {
    @Before
    public void setUp() {
        Host.start();
    }

    @After
    public void tearDown() throws Exception {
        Host.reset();
    }

    @Test
    public void bricksArePackedIntoGapsAndANotificationKeepsItsHeight() {
        Context app = RuntimeEnvironment.getApplication();
        // In a 4-column grid, a (2×1) takes row 0, columns 0–1, and b (4×1) cannot fit the two
        // columns left in row 0. So c (2×2) fills columns 2–3 of rows 0–1, and d (2×1) fills row
        // 1, columns 0–1. b then starts row 2, and e, cut from 8 wide to 4, takes row 3.
        BaseBrickViewData a = brick("a", 2, 1), b = brick("b", 4, 1), c = brick("c", 2, 2), d = brick("d", 2, 1), e = brick("e", 8, 1);
        BrickViewAdapter adapter = new BrickViewAdapter(app, new ArrayList<>(Arrays.asList(a, b, c, d, e)));
        // The argument is the grid's column count. layoutBricks writes wallRow and wallCol, and
        // can rewrite wallWidth and wallHeight, on the data objects themselves, which is why the
        // asserts read those fields from a to e directly.
        adapter.layoutBricks(4);
        // narrow bricks move up into the gaps a wide one leaves; a brick wider than the grid is cut to it
        assertEquals(Arrays.asList(a, c, d, b, e), Arrays.asList(adapter.getItem(0), adapter.getItem(1), adapter.getItem(2), adapter.getItem(3), adapter.getItem(4)));
        // Row and column pairs, read in display order a, c, d, b, e.
        assertEquals(Arrays.asList(0, 0, 0, 2, 1, 0, 2, 0, 3, 0), Arrays.asList(a.wallRow, a.wallCol, c.wallRow, c.wallCol, d.wallRow, d.wallCol, b.wallRow, b.wallCol, e.wallRow, e.wallCol));
        assertEquals(Integer.valueOf(4), e.wallWidth);

        // the first brick, a notification: collapsed to one row, hidden with in-app alerts off, and back to its own height
        BaseBrickViewData notice = brick("n", 4, 3);
        // Only this brick type takes its height from the alert preferences; the builder's default
        // type is a text heading.
        notice.layoutType_normal = BrickDataTypes.BRICK_TYPE_NOTIFICATION;
        adapter = new BrickViewAdapter(app, new ArrayList<>(Arrays.asList(notice, a)));
        // In-app alerts on but not expanded collapses the notice from 3 rows to 1.
        alerts(true, false);
        adapter.layoutBricks(4);
        assertEquals(Integer.valueOf(1), notice.wallHeight);
        // With in-app alerts off, the notice gets height 0 whatever the expanded flag says.
        alerts(false, true);
        adapter.layoutBricks(4);
        assertEquals(Integer.valueOf(0), notice.wallHeight);
        alerts(true, true);
        adapter.layoutBricks(4);
        assertEquals(Integer.valueOf(3), notice.wallHeight);
        // With both preferences on, the notice keeps its own 3 rows, so a, which follows it,
        // starts at row 3.
        assertEquals(Integer.valueOf(3), a.wallRow);
    }

    @Test
    public void scrollingToABrickBringsItsRowToTheTop() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ArrayList<BaseBrickViewData> bricks = new ArrayList<>();
        // Every brick is the full 4 columns wide and 1 row high, so each brick has a row to
        // itself.
        for (int i = 0; i < 20; i++) {
            bricks.add(brick("b" + i, 4, 1));
            bricks.get(i).layoutType_normal = BrickDataTypes.BRICK_TYPE_TEXT_BUTTON;
        }
        // The adapter is laid out for 4 columns while still empty, and the 20 bricks reach it only
        // afterwards through setData.
        BrickViewAdapter adapter = new BrickViewAdapter(activity, new ArrayList<>());
        adapter.layoutBricks(4);
        adapter.setData(bricks);
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new BrickViewLayoutManager(activity, 4));
        list.setAdapter(adapter);
        activity.setContentView(list);
        // layout measures the list at exactly 480 by 800 px and places it there.
        layout(list);

        // rows of 480 / 4 = 120 px: brick 10's row starts 1200 px down
        list.scrollToPosition(10);
        // scrollToPosition only takes effect on the next layout pass, so every scroll is followed
        // by layout before the offset is read.
        layout(list);
        assertEquals(1200, list.computeVerticalScrollOffset());
        // the last brick comes up only as far as the list's end: 20 rows less the 800 px shown
        list.scrollToPosition(19);
        layout(list);
        // 20 rows of 120 px make 2400 px, and 2400 − 800 = 1600 is the largest offset the list
        // allows.
        assertEquals(1600, list.computeVerticalScrollOffset());
    }

    @Test
    public void brickClicksRouteToTheirCommandAppOrIntent() {
        Context app = RuntimeEnvironment.getApplication();
        // The holders inflate their layouts through a context carrying the app's theme.
        FrameLayout parent = new FrameLayout(new android.view.ContextThemeWrapper(app, R.style.AppTheme));
        BrickViewHolder holder = new IconTextButtonBrick(parent).attachHolder();
        // Every holder clicked in these tests is given a screen before it is bound.
        holder.setOmnitureScreen(new OmnitureScreen("account", "account", "app|account", "app:account"));
        // A one-element array lets the anonymous panel record the flag. It stays null unless
        // refresh runs, so TRUE shows that refresh ran with userClicked set.
        final Boolean[] refreshed = new Boolean[1];
        holder.setPanel(new BaseRefreshFragment() {
            @Override
            public void refresh(boolean userClicked) {
                refreshed[0] = userClicked;
            }
        });

        // a local command
        MyAccount data = account("DEVICE", "force_refresh", null, null);
        // The "DEVICE" action with the "force_refresh" command goes to the panel's refresh rather
        // than starting any activity.
        holder.bindData(data, true);
        holder.itemView.performClick();
        assertEquals(Boolean.TRUE, refreshed[0]);

        // an installed app, at the named screen
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = "com.example.carrier.selfcare";
        launcher.activityInfo.name = "com.example.carrier.selfcare.Home";
        // Registering a launcher activity for the package is what makes the app count as
        // installed.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.example.carrier.selfcare"), launcher);
        // The link is present, but the installed app wins. Its class is the package name joined to
        // "ui.Usage" with a dot, as the next assert shows.
        holder.bindData(account(null, "http://portal.operator.example/x", "com.example.carrier.selfcare", "ui.Usage"), true);
        holder.itemView.performClick();
        // getNextStartedActivity takes the oldest intent not yet read, so each click's intent is
        // checked in turn.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("com.example.carrier.selfcare.ui.Usage", started.getComponent().getClassName());
        // The intent is started from a non-activity context, which on Android needs
        // FLAG_ACTIVITY_NEW_TASK.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // an action of another app, with the link signed under its token prefix
        MyAccount dial = account(Intent.ACTION_DIAL, "tel:1300000000", null, null);
        // Any other action is started as an intent with that action and the link as its data.
        holder.bindData(dial, true);
        holder.itemView.performClick();
        started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, started.getAction());
        assertEquals("tel:1300000000", started.getDataString());
        MyAccount link = account(null, "http://portal.operator.example/redirect?target=usage", null, null);
        // Setting tokenPrefix makes the click sign the link. The expected value comes from
        // UrlSigner itself, so the test checks that signing is applied, not how it is done.
        link.tokenPrefix = "acct";
        holder.bindData(link, true);
        holder.itemView.performClick();
        assertEquals(UrlSigner.signUrl(link.actionUrl, "acct"), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
    }

    @Test
    public void linksForAnAppNotInstalledTellTheUserWhenNothingCanOpenThem() {
        Context app = RuntimeEnvironment.getApplication();
        FrameLayout parent = new FrameLayout(new android.view.ContextThemeWrapper(app, R.style.AppTheme));
        // The account names a package with no launcher registered, so that app counts as not
        // installed; it has no link and no class.
        MyAccount account = account(null, null, "com.example.carrier.selfcare", null);
        account.topBarPkg = "com.example.carrier.selfcare";
        account.topBarText = "Get the self-care app";
        // With checkActivities on, Robolectric throws ActivityNotFoundException whenever no
        // activity resolves an intent; every toast counted below follows one of these failures.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);

        // the account header's and the data usage brick's top bar (its store page, then its link), then a brick for the app
        BrickViewHolder header = new DataHeaderBrick(parent).attachHolder();
        header.setOmnitureScreen(new OmnitureScreen("account", "account", "app|account", "app:account"));
        header.bindData(account, true);
        // With no topBarAction, the top bar's download button goes to the app's store page; with
        // no store there, the first toast appears.
        header.itemView.findViewById(R.id.symetia_download).performClick();
        assertEquals(1, ShadowToast.shownToastCount());
        BrickViewHolder usage = new DataUsageBrick(parent).attachHolder();
        usage.setOmnitureScreen(header.getOmnitureScreen());
        usage.bindData(account, true);
        // The data usage brick's top bar acts the same way, giving the second toast.
        usage.itemView.findViewById(R.id.symetia_download).performClick();
        assertEquals(2, ShadowToast.shownToastCount());
        // Once the top bar has a link, the button opens that link instead, and with no browser the
        // third toast names it.
        account.topBarAction = "http://portal.operator.example/redirect?target=selfcare-app";
        usage.bindData(account, true);
        usage.itemView.findViewById(R.id.symetia_download).performClick();
        assertEquals("Browser required to view", ShadowToast.getTextOfLatestToast());
        BrickViewHolder button = new IconTextButtonBrick(parent).attachHolder();
        button.setOmnitureScreen(header.getOmnitureScreen());
        button.bindData(account, true);
        // A button brick for the uninstalled app with no link also goes to the store, giving the
        // fourth toast.
        button.itemView.performClick();
        assertEquals(4, ShadowToast.shownToastCount());
        assertEquals("Store required to view", ShadowToast.getTextOfLatestToast());
        // Switched off again at the end of the test.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
    }

    @Test
    public void dataUsageShowsTheAmountUsedAgainstTheQuota() {
        Context app = RuntimeEnvironment.getApplication();
        FrameLayout parent = new FrameLayout(new android.view.ContextThemeWrapper(app, R.style.AppTheme));
        // onDataUsageEvent belongs to DataUsageViewHolder, hence the cast.
        DataUsageBrick.DataUsageViewHolder holder = (DataUsageBrick.DataUsageViewHolder) new DataUsageBrick(parent).attachHolder();
        MyAccount account = account(null, null, null, null);
        account.topBarText = "Get the app";
        holder.bindData(account, true);

        // The builder's amounts are in thousands of bytes: 1843200 × 1000 = 1843200000 bytes,
        // shown through formatBytes. The quota text comes from the quota string "5 GB", not from
        // quotaBytes.
        MdumData usage = usage(1843200, 5000000, 37, 12);
        holder.onDataUsageEvent(new DataUsageEvent(null, usage));
        assertEquals(DataUsageMonitor.formatBytes(1843200000L), text(holder.itemView, R.id.data_gb_used));
        assertEquals(" of 5 GB used", text(holder.itemView, R.id.data_gb_quota));
        assertEquals("(37%)", text(holder.itemView, R.id.data_percent));
        assertEquals("12 days left", text(holder.itemView, R.id.data_daysleft));

        // Usage past the quota (5600000 > 5000000, 112%) is capped in both places, as "5 GB+" and
        // "(100%+)". A single day left takes the singular "day".
        usage = usage(5600000, 5000000, 112, 1);
        holder.onDataUsageEvent(new DataUsageEvent(null, usage));
        assertEquals("5 GB+", text(holder.itemView, R.id.data_gb_used));
        assertEquals("(100%+)", text(holder.itemView, R.id.data_percent));
        assertEquals("1 day left", text(holder.itemView, R.id.data_daysleft));

        // a plan with no quota shows the amount used
        usage = usage(1843200, 0, 0, 12);
        // Without a quota, the text after the amount drops "of 5 GB" and reads " used ".
        usage.hasQuota = false;
        holder.onDataUsageEvent(new DataUsageEvent(null, usage));
        assertEquals(DataUsageMonitor.formatBytes(1843200000L), text(holder.itemView, R.id.data_gb_used));
        assertEquals(" used ", text(holder.itemView, R.id.data_gb_quota));
    }

    @Test
    public void recycledArticleTilesShowTheNewStoryAndDropTheOldImage() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Kinds 0, 1 and 2 pick the three article tile sizes, and each size goes through the same
        // checks.
        for (int kind = 0; kind < 3; kind++) {
            FrameLayout parent = new FrameLayout(activity);
            activity.setContentView(parent, new ViewGroup.LayoutParams(600, 600));
            BrickViewBase tile = kind == 0 ? new Article2x2Brick(parent) : kind == 1 ? new Article2x4Brick(parent) : new Article4x2Brick(parent);
            BrickViewHolder holder = tile.attachHolder();
            parent.addView(holder.itemView);

            // a story with a picture whose text did not fit (the tile hid it), then the tile recycled for one with no picture
            holder.bindData(article("First", "A first story.", "http://content.example/assets/first.jpg"), false);
            // Idling the main looper runs the work the bind queued, so the picture is set before
            // it is checked.
            shadowOf(Looper.getMainLooper()).idle();
            assertNotNull(((ImageView) holder.itemView.findViewById(R.id.mediaImageView)).getDrawable());
            TextView story = (TextView) holder.itemView.findViewById(R.id.articleTextView);
            // The text is hidden by hand, standing in for what a tile does when a story does not
            // fit.
            story.setVisibility(View.GONE);
            holder.bindData(article("Second", "A story long enough to fill a line or two of the tile.", null), false);
            shadowOf(Looper.getMainLooper()).idle();
            // The message names the tile kind, so a failure shows which of the three sizes broke.
            assertEquals("tile " + kind, View.VISIBLE, story.getVisibility());
            assertNull("tile " + kind, ((ImageView) holder.itemView.findViewById(R.id.mediaImageView)).getDrawable());
        }
    }

    // ---------------------------------------------------------------------------------------

    private static BaseBrickViewData brick(String id, int width, int height) {
        // Every built brick starts as a text heading with the given id and size, and has no row or
        // column until layoutBricks sets them.
        BaseBrickViewData brick = new BaseBrickViewData();
        brick.itemId = id;
        brick.layoutType_normal = BrickDataTypes.BRICK_TYPE_TEXT_HEADING;
        brick.wallWidth = width;
        brick.wallHeight = height;
        return brick;
    }

    private static void alerts(boolean inApp, boolean expanded) {
        // Both alert keys go to the "Symetia" preferences file, and commit writes them
        // synchronously, so the next layoutBricks already sees them.
        RuntimeEnvironment.getApplication().getSharedPreferences("Symetia", Context.MODE_PRIVATE).edit()
                .putBoolean("ALERT_IN_APP", inApp).putBoolean("ALERT_IN_APP_IS_EXPANDED", expanded).commit();
    }

    /**
     * Null arguments leave the matching fields null. Every account is 4 by 1 with a fixed title
     * and text.
     */
    private static MyAccount account(String action, String url, String pkg, String cls) {
        MyAccount account = new MyAccount();
        account.action = action;
        account.actionUrl = url;
        account.actionPkg = pkg;
        account.actionClass = cls;
        account.title = "Usage";
        account.text = "Your usage";
        account.wallWidth = 4;
        account.wallHeight = 1;
        return account;
    }

    /**
     * The amounts are in thousands of bytes, while the quota string is "5 GB" whatever quotaKb
     * holds. The timestamp is in seconds, in a 30-day period.
     */
    private static MdumData usage(long usedKb, int quotaKb, int percent, int daysLeft) {
        MdumData usage = new MdumData();
        usage.hasQuota = true;
        usage.quota = "5 GB";
        usage.usedBytes = usedKb;
        usage.quotaBytes = quotaKb;
        usage.usedPercent = percent;
        usage.daysleft = daysLeft;
        usage.daysInPeriod = 30;
        usage.timestamp = System.currentTimeMillis() / 1000;
        return usage;
    }

    private static CategorisedArticles article(String title, String text, String image) {
        CategorisedArticles article = new CategorisedArticles();
        article.title = title;
        article.text = text;
        article.imageURL = image;
        article.bgcolor = 0xff336699;
        article.source = "News";
        // Unlike the usage builder, the article timestamp is in milliseconds.
        article.timestamp = System.currentTimeMillis();
        return article;
    }

    private static void layout(View view) {
        // The exact 480 by 800 px size is what makes each grid column 120 px wide in the scrolling
        // test.
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 800);
    }

    private static String text(View parent, int id) {
        // The view found must be a TextView, or the cast fails.
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}

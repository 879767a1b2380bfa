/*
 * Drives real widget providers under Robolectric through the shadow AppWidgetManager, then reads
 * back the views and the "Symetia" preferences they leave. The banner helper redraws the data
 * usage widget at a chosen percentage. placeUnconfigured sends the system's update broadcast to a
 * fresh provider and returns the category it saved. Each test runs between Host.start and
 * Host.reset.
 */
package com.symetia.products.telstraone;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;

import au.com.boost.products.boostgo.R;

import com.symetia.products.telstraone.db.data.ContentCategory;
import com.symetia.products.telstraone.db.data.ContentFeed;
import com.symetia.products.telstraone.db.data.DataUsage;
import com.symetia.products.telstraone.db.data.MdumData;
import com.symetia.products.telstraone.events.DataUsageEvent;
import com.symetia.products.telstraone.util.ObjectStore;
import com.symetia.products.telstraone.widgets.BaseArticleWidgetProvider;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** The rules the widgets rest on: usage banner thresholds, default categories, one widget's settings (issue 12). */
@RunWith(RobolectricTestRunner.class)
public class WidgetRulesTest {
    private Application app;
    private AppWidgetManager widgets;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Host.start();
        widgets = AppWidgetManager.getInstance(app);
        // The providers write their hidden-banner flags and per-widget type and category keys to
        // this file, so the tests seed and read it directly; mode 0 is MODE_PRIVATE.
        prefs = app.getSharedPreferences("Symetia", 0);
    }

    @After
    public void tearDown() throws Exception {
        Host.reset();
    }

    @Test
    public void usageBannerFollowsTheThresholdsAndAHiddenWarningOrAlertComesBackInANewCycle() throws Exception {
        // Sets the static eventBus field of BaseArticleWidgetProvider to null by reflection before
        // the widget exists, since a static value outlives any one provider instance.
        ReflectionHelpers.setStaticField(BaseArticleWidgetProvider.class, "eventBus", null);
        int id = shadowOf(widgets).createWidget(BaseArticleWidgetProvider.class, R.layout.widget_myaccount);
        // Each pair is a used percentage and the banner title expected at it, or null for no
        // banner. The pairs sit on both sides of each step: 49 has none, 50 and 84 show the 50%
        // title, 85 and 99 the 85% one, and 100 and 130 the 100% one.
        Object[][] banners = {{0, null}, {49, null}, {50, "Over 50% Used"}, {84, "Over 50% Used"}, {85, "Over 85% Used"},
                {99, "Over 85% Used"}, {100, "Over 100% Used"}, {130, "Over 100% Used"}};
        for (Object[] banner : banners) {
            assertEquals("at " + banner[0] + "%", banner[1], banner(id, (Integer) banner[0]));
        }
        // The warning or the 85% alert hidden stays hidden for the cycle, and is shown again in the next one.
        String[] flags = {"PropertyIsWarningHidden", "PropertyIsAlertHidden"};
        // 60 falls in the 50% band and 90 in the 85% band, so each level shows the banner its flag
        // hides.
        int[] levels = {60, 90};
        for (int i = 0; i < 2; i++) {
            // commit writes synchronously, so the flag is in place before the next redraw reads
            // it.
            prefs.edit().putBoolean(flags[i], true).commit();
            assertNull(banner(id, levels[i]));
            // A redraw at 10%, below every threshold, stands for the new cycle here. The next
            // assertion passes only if that redraw cleared the flag.
            banner(id, 10);
            assertNotNull(banner(id, levels[i]));
        }
        // A dismissed 100% alert on its own stays hidden in the next cycle too.
        prefs.edit().putBoolean("PropertyIsAlertAlertHidden", true).commit();
        // Unlike the two flags above, this one survives the 10% redraw, so the 100% banner stays
        // hidden afterwards.
        assertNull(banner(id, 100));
        banner(id, 10);
        assertNull(banner(id, 100));
    }

    @Test
    public void unconfiguredNewsAndSportWidgetsTakeTheFirstTopLevelCategoryOrElseTheLastOne() throws Exception {
        Host.runUntilLoaded();
        // Each placement uses its own id, so its WIDGET_TYPE and category keys cannot collide with
        // another placement's.
        assertEquals("news_topstories", placeUnconfigured(NewsThumbLarge.class, 21, "WIDGET_NEWS"));
        assertEquals("sports", placeUnconfigured(SportThumbLarge.class, 22, "WIDGET_SPORT"));

        ContentFeed noTopLevel = new ContentFeed();
        noTopLevel.content = new ArrayList<>();
        for (String name : new String[] {"news_world", "news_health"}) {
            ContentCategory category = new ContentCategory();
            category.itemCategory = name;
            noTopLevel.content.add(category);
        }
        // The replacement list holds only news_world and news_health, neither of them top level.
        // Widget 23 therefore falls back to the last entry, news_health.
        ObjectStore.put("config_newscategories", noTopLevel);
        assertEquals("news_health", placeUnconfigured(NewsThumbLarge.class, 23, "WIDGET_NEWS"));
    }

    @Test
    public void aNewsWidgetWithoutSettingsDoesNotStopTheNextOneFromDrawing() throws Exception {
        Host.runUntilLoaded();
        // No news category list, so the unconfigured widget gets no default.
        ObjectStore.delete("config_newscategories");
        // Only widget 32 gets a type and a category, in the same key forms placeUnconfigured
        // reads.
        prefs.edit().putString("WIDGET_TYPE32", "WIDGET_NEWS").putString("WIDGET_NEWS_CATEGORY_32", "news_world").commit();
        for (int id : new int[] {31, 32}) {
            shadowOf(widgets).bindAppWidgetId(id, new ComponentName(app, NewsThumbLarge.class));
        }
        // One broadcast carries both ids with 31 first, so widget 32 draws only if the provider
        // moves past the unconfigured 31 within the same call.
        new NewsThumbLarge().onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {31, 32}));
        assertEquals("", prefs.getString("WIDGET_TYPE31", ""));
        assertNull(shadowOf(widgets).getViewFor(31));
        assertNotNull(shadowOf(widgets).getViewFor(32).findViewById(R.id.widget_grid_view));
    }

    /** The system's first update of a placed widget, as a new provider instance gets it; returns its category. */
    private String placeUnconfigured(Class<? extends AppWidgetProvider> provider, int id, String type) throws Exception {
        shadowOf(widgets).bindAppWidgetId(id, new ComponentName(app, provider));
        // newInstance needs a public no-argument constructor and throws checked exceptions, hence
        // the throws clause. A fresh instance means no provider field carries over between
        // placements.
        provider.newInstance().onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {id}));
        // The category key is built from the saved type, e.g. WIDGET_TYPE21 holds WIDGET_NEWS and
        // the category sits under WIDGET_NEWS_CATEGORY_21.
        assertEquals(type, prefs.getString("WIDGET_TYPE" + id, null));
        return prefs.getString(type + "_CATEGORY_" + id, null);
    }

    /** Redraws the data usage widget at this percentage; returns its banner title, or null without one. */
    private String banner(int id, int percent) {
        MdumData usage = new MdumData();
        usage.usedPercent = percent;
        usage.quotaBytes = 5000000;
        WidgetJobTest.post(new DataUsageEvent(new DataUsage(), usage));
        // The title view is looked up first, so a layout without a banner title gives null instead
        // of reading text from a missing view.
        View title = shadowOf(widgets).getViewFor(id).findViewById(R.id.notification_title);
        return title == null ? null : WidgetJobTest.text(shadowOf(widgets).getViewFor(id), R.id.notification_title);
    }
}

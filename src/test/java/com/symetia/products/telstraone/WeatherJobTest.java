package com.symetia.products.telstraone;

import static org.junit.Assert.*;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(shadows = WeatherJobTest.ShadowWorkerFilter.class)
public class WeatherJobTest {
    @Before
    public void setUp() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("onboardingDone", true).commit();
        Host.start();
        Host.runUntilLoaded();
    }

    @After
    public void tearDown() throws Exception {
        Host.reset();
    }

    @Test
    public void explore() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BaseFragmentActivity.class);
        FragmentActivity a = (FragmentActivity) Host.launch(intent);
        System.out.println("decor vis " + a.getWindow().getDecorView().getWindowVisibility());
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        System.out.println("decor vis2 " + a.getWindow().getDecorView().getWindowVisibility());
        openSection(a, "Weather");
        brick(a, "Add a location").performClick();
        Host.runUntilLoaded();
        android.widget.AutoCompleteTextView entry = a.findViewById(au.com.boost.products.boostgo.R.id.weatherAddLocationEntry);
        ((org.robolectric.shadows.ShadowViewRootImpl) org.robolectric.shadow.api.Shadow.extract(
                org.robolectric.util.ReflectionHelpers.callInstanceMethod(a.getWindow().getDecorView(), "getViewRootImpl"))).callWindowFocusChanged(true);
        entry.requestFocus();
        int before = stubs.StubServer.requestCount();
        entry.setText("C");
        Host.runUntilLoaded();
        System.out.println("after C: requests " + (stubs.StubServer.requestCount() - before) + " popup " + entry.isPopupShowing());
        entry.setText("er");
        Host.runUntilLoaded();
        android.widget.ListAdapter ad = entry.getAdapter();
        System.out.println("focus " + entry.hasFocus() + " win " + entry.hasWindowFocus() + " vis " + entry.getWindowVisibility() + " upd " + org.robolectric.util.ReflectionHelpers.getField(entry, "mPopupCanBeUpdated") + " enough " + entry.enoughToFilter());
        System.out.println("after er: requests " + (stubs.StubServer.requestCount() - before) + " popup " + entry.isPopupShowing() + " count " + ad.getCount());
        for (int i = 0; i < ad.getCount(); i++) System.out.println("  " + ad.getItem(i));
        android.widget.ListView drop = ((android.widget.ListPopupWindow) org.robolectric.util.ReflectionHelpers.getField(entry, "mPopup")).getListView();
        drop.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.AT_MOST));
        drop.layout(0, 0, 480, drop.getMeasuredHeight());
        System.out.println("drop rows " + drop.getChildCount());
        print(drop, "");
        drop.getChildAt(1).performClick();
        Host.runUntilLoaded();
        dump(a);
        brick(a, "Sydney").performLongClick();
        android.app.AlertDialog dlg = (android.app.AlertDialog) org.robolectric.shadows.ShadowAlertDialog.getLatestDialog();
        System.out.println("dialog " + dlg);
        dlg.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        Host.runUntilLoaded();
        dump(a);
    }

    /**
     * Runs a Filter's search on a worker thread and hands its results to the main thread, as Android does:
     * Robolectric runs it on the main thread, where the app's blocking location search would wait for ever for
     * Volley's answer, which is delivered on the main thread.
     */
    @org.robolectric.annotation.Implements(android.widget.Filter.class)
    public static class ShadowWorkerFilter {
        @org.robolectric.annotation.RealObject private android.widget.Filter filter;

        @org.robolectric.annotation.Implementation
        protected void filter(CharSequence constraint, android.widget.Filter.FilterListener listener) {
            android.os.Handler main = new android.os.Handler(android.os.Looper.getMainLooper());
            new Thread(() -> {
                Object results = org.robolectric.util.ReflectionHelpers.callInstanceMethod(filter, "performFiltering",
                        org.robolectric.util.ReflectionHelpers.ClassParameter.from(CharSequence.class, constraint));
                main.post(() -> {
                    org.robolectric.util.ReflectionHelpers.callInstanceMethod(filter, "publishResults",
                            org.robolectric.util.ReflectionHelpers.ClassParameter.from(CharSequence.class, constraint),
                            org.robolectric.util.ReflectionHelpers.ClassParameter.from(results.getClass(), results));
                    if (listener != null) listener.onFilterComplete(org.robolectric.util.ReflectionHelpers.getField(results, "count"));
                });
            }).start();
        }
    }

    static void openSection(FragmentActivity a, String title) throws Exception {
        android.widget.ExpandableListView list = a.findViewById(au.com.boost.products.boostgo.R.id.drawer_list);
        list.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 300, 800);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView label = list.getChildAt(i).findViewById(au.com.boost.products.boostgo.R.id.drawer_label);
            System.out.println("drawer " + i + " " + label.getText());
            if (label.getText().toString().equalsIgnoreCase(title)) {
                list.performItemClick(list.getChildAt(i), list.getFirstVisiblePosition() + i, list.getItemIdAtPosition(i));
            }
        }
        Host.runUntilLoaded();
    }

    /** The brick (a child of the shown BrickView) that shows the text. */
    static View brick(FragmentActivity a, String text) {
        java.util.ArrayList<View> found = new java.util.ArrayList<>();
        com.symetia.products.telstraone.views.BrickView list = a.findViewById(au.com.boost.products.boostgo.R.id.brickView);
        for (int i = 0; found.isEmpty() && i < 10; i++) {
            if (i > 0) list.scrollBy(0, 300);
            layout(a);
            a.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        }
        View v = found.get(0);
        while (!(v.getParent() instanceof com.symetia.products.telstraone.views.BrickView)) v = (View) v.getParent();
        return v;
    }

    static void layout(FragmentActivity a) {
        View root = a.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
    }

    static void dump(FragmentActivity a) throws Exception {
        Fragment d = a.getSupportFragmentManager().findFragmentByTag("DETAILS");
        if (d != null) { java.lang.reflect.Field f = d.getClass().getDeclaredField("weatherDataId"); f.setAccessible(true); System.out.println("DETAIL id=" + f.get(d)); }
        System.out.println("rows: " + nl.qbusict.cupboard.CupboardFactory.cupboard().withDatabase(((SymetiaApp) a.getApplication()).database).query(com.symetia.products.telstraone.db.data.WeatherForecast.class).list().size());
        System.out.println("---- screen " + a);
        layout(a);
        print(a.getWindow().getDecorView(), "");
        for (Fragment f : a.getSupportFragmentManager().getFragments()) System.out.println("frag " + f.getTag() + " " + f);
    }

    static void print(View v, String ind) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) System.out.println(ind + v.getClass().getSimpleName() + " '" + ((TextView) v).getText() + "'");
        else System.out.println(ind + v.getClass().getSimpleName() + " " + (v.getId() > 0 ? v.getResources().getResourceEntryName(v.getId()) : ""));
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i), ind + " ");
    }
}

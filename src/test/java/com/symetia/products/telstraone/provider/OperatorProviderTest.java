/*
 * Checks the app's tables end to end under Robolectric in two ways. One is through a
 * ContentResolver on the contract URIs. The other is directly through DbAdapter with a Cupboard
 * session, calling the rows' own post-save and post-read hooks. The counts asserted are those of
 * the seeded database, so inserts, replaces and deletes are measured against them.
 */
package com.symetia.products.telstraone.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;

import com.google.gson.GsonBuilder;
import com.symetia.products.telstraone.Host;
import com.symetia.products.telstraone.db.DbAdapter;
import com.symetia.products.telstraone.db.data.BaseContentContract;
import com.symetia.products.telstraone.db.data.MdumBalance;
import com.symetia.products.telstraone.db.data.MdumData;
import com.symetia.products.telstraone.db.data.NewsCategories;
import com.symetia.products.telstraone.db.data.SportCategories;
import com.symetia.products.telstraone.db.data.Validity;
import com.symetia.products.telstraone.db.data.WeatherData;
import com.symetia.products.telstraone.db.data.WeatherLocation;
import com.symetia.products.telstraone.db.data.WeatherPanel;
import com.symetia.products.telstraone.util.ContentManager;
import com.symetia.products.telstraone.views.BrickDataTypes;

import java.util.Arrays;

import nl.qbusict.cupboard.CupboardFactory;
import nl.qbusict.cupboard.DatabaseCompartment;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's tables through its content provider, as the app reaches them: a ContentResolver on its authority; and
 * through DbAdapter, with the rows' own hooks for nested rows, parsing and parceling.
 */
@RunWith(RobolectricTestRunner.class)
public class OperatorProviderTest {
    /**
     * Resolves the contract URIs against the Robolectric application, so every call below goes
     * through the provider the application registers for them.
     */
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    @After
    public void tearDown() throws Exception {
        Host.reset();
    }

    @Test
    public void seededRowsAnswerAndRowsAreInsertedUpdatedOneByOneAndDeleted() {
        // The seeded rows are one Validity row for aboutPanel, seven weather locations, eleven
        // news categories and nine distinct sport categories. The sport count relies on the
        // distinct query parameter, which the provider reads from the URI.
        assertEquals(1, count(Validity.CONTENT_URI, "contentPath = ?", "aboutPanel"));
        assertEquals(7, count(WeatherLocation.CONTENT_URI, null));
        assertEquals(11, count(NewsCategories.CONTENT_URI, null));
        assertEquals(9, count(SportCategories.CONTENT_URI.buildUpon().appendQueryParameter("distinct", "true").build(), null));
        // Grouping by feedID gives 8 rows against 9 distinct categories because two categories
        // share one feedID.
        try (Cursor feeds = resolver.query(SportCategories.CONTENT_URI.buildUpon().appendQueryParameter("groupBy", "feedID").build(), new String[] {"feedID"}, null, null, null)) {
            assertEquals("League's unused feedID is Football's", 8, feeds.getCount());
        }

        ContentValues geelong = new ContentValues();
        geelong.put("id", 3220);
        geelong.put("location", "Geelong");
        geelong.put("postcode", "3220");
        // The returned URI carries the new row's id, so the update and delete below address that
        // row alone.
        Uri added = resolver.insert(WeatherLocation.CONTENT_URI, geelong);
        assertEquals(8, count(WeatherLocation.CONTENT_URI, null));

        ContentValues renamed = new ContentValues();
        renamed.put("location", "Geelong West");
        assertEquals(1, resolver.update(added, renamed, null, null));
        assertEquals(1, count(WeatherLocation.CONTENT_URI, "location = ?", "Geelong West"));
        // Checks that the update through the row URI, with no selection, touched no other name.
        assertEquals("the other rows keep their names", 7, count(WeatherLocation.CONTENT_URI, "location != ?", "Geelong West"));

        assertEquals(1, resolver.delete(ContentUris.withAppendedId(WeatherLocation.CONTENT_URI, ContentUris.parseId(added)), null, null));
        assertEquals(7, count(WeatherLocation.CONTENT_URI, null));
        assertTrue(count(WeatherLocation.CONTENT_URI, "location = ?", "Geelong West") == 0);
    }

    @Test
    public void insertOrReplaceReplacesTheRowAndWeatherComesInTheAskedOrder() {
        long sydney;
        try (Cursor row = resolver.query(WeatherLocation.CONTENT_URI, new String[] {"_id"}, "location = ?", new String[] {"Sydney"}, null)) {
            row.moveToFirst();
            sydney = row.getLong(0);
        }
        ContentValues renamed = new ContentValues();
        renamed.put("_id", sydney);
        renamed.put("id", 624);
        renamed.put("location", "Sydney CBD");
        // With INSERT_OR_REPLACE set and an existing _id, the insert replaces that row instead of
        // adding one. The count therefore stays at seven and only the new name is found.
        renamed.put(BaseContentContract.INSERT_OR_REPLACE, true);
        resolver.insert(WeatherLocation.CONTENT_URI, renamed);
        assertEquals(7, count(WeatherLocation.CONTENT_URI, null));
        assertEquals(1, count(WeatherLocation.CONTENT_URI, "location = ?", "Sydney CBD"));

        // Adelaide goes in before Brisbane, so finding Brisbane first shows the name DESC sort
        // order is applied rather than insertion order.
        for (String name : new String[] {"Adelaide", "Brisbane"}) {
            ContentValues weather = new ContentValues();
            weather.put("name", name);
            resolver.insert(WeatherData.CONTENT_URI, weather);
        }
        try (Cursor weather = resolver.query(WeatherData.CONTENT_URI, null, null, null, "name DESC")) {
            weather.moveToFirst();
            assertEquals("Brisbane", weather.getString(weather.getColumnIndexOrThrow("name")));
        }
    }

    @Test
    public void anAdapterOpensAgainAfterCloseAndEachUsageSnapshotKeepsItsBalances() {
        // Opening, closing and opening again checks that an adapter can reopen; the second open's
        // database backs the session.
        DbAdapter adapter = new DbAdapter(RuntimeEnvironment.getApplication());
        adapter.open();
        adapter.close();
        DatabaseCompartment session = CupboardFactory.cupboard().withDatabase(adapter.open());

        MdumData older = snapshot("EXCESS");
        // put returns the new row id, which the save hook takes with the session to handle the
        // nested balances.
        older.doPostSaveProcessing(session, session.put(older));
        MdumData newer = snapshot("SHARED");
        newer.doPostSaveProcessing(session, session.put(newer));
        // Reading the older snapshot back after a newer one was saved must give only its own
        // EXCESS balance. That keeps nested rows tied to their parent's id.
        MdumData read = session.query(MdumData.class).byId(older._id).get();
        read.doPostReadProcessing(session);
        assertEquals(1, read.balances.size());
        assertEquals("EXCESS", read.balances.get(0).usageType);
        adapter.close();
    }

    @Test
    public void anUndatedArticleIsKeptAndAWeatherPanelGoesThroughAParcel() throws Exception {
        // An article brick with a title and no pubDate must come back non-null rather than be
        // dropped. The Gson instance maps only fields marked @Expose.
        JSONObject article = new JSONObject().put("layout", BrickDataTypes.BRICK_TYPE_ARTICLE_S).put("title", "Undated");
        assertNotNull(ContentManager.convertJsonToObject(RuntimeEnvironment.getApplication(),
                new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create(), article, 0));

        WeatherPanel panel = new WeatherPanel();
        panel.name = "Sydney";
        Parcel parcel = Parcel.obtain();
        panel.writeToParcel(parcel, 0);
        // Rewinds to the start; without it the read would begin past the written data.
        parcel.setDataPosition(0);
        // A WeatherPanel's parcel is read back through WeatherData.CREATOR, so the name must
        // survive that crossing.
        assertEquals("Sydney", WeatherData.CREATOR.createFromParcel(parcel).name);
        parcel.recycle();
    }

    private static MdumData snapshot(String usageType) {
        MdumData usage = new MdumData();
        MdumBalance balance = new MdumBalance();
        balance.usageType = usageType;
        // Arrays.asList gives a fixed-size list holding the one balance.
        usage.balances = Arrays.asList(balance);
        return usage;
    }

    private int count(Uri uri, String selection, String... args) {
        // An empty varargs array becomes null selection arguments to match a null selection.
        // Try-with-resources closes the cursor once it is counted.
        try (Cursor cursor = resolver.query(uri, null, selection, args.length == 0 ? null : args, null)) {
            return cursor.getCount();
        }
    }
}

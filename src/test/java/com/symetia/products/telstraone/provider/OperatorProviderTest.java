package com.symetia.products.telstraone.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.symetia.products.telstraone.Host;
import com.symetia.products.telstraone.db.data.NewsCategories;
import com.symetia.products.telstraone.db.data.SportCategories;
import com.symetia.products.telstraone.db.data.Validity;
import com.symetia.products.telstraone.db.data.WeatherLocation;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app's tables through its content provider, as the app reaches them: a ContentResolver on its authority. */
@RunWith(RobolectricTestRunner.class)
public class OperatorProviderTest {
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    @After
    public void tearDown() throws Exception {
        Host.reset();
    }

    @Test
    public void seededRowsAnswerAndRowsAreInsertedUpdatedOneByOneAndDeleted() {
        assertEquals(1, count(Validity.CONTENT_URI, "contentPath = ?", "aboutPanel"));
        assertEquals(7, count(WeatherLocation.CONTENT_URI, null));
        assertEquals(11, count(NewsCategories.CONTENT_URI, null));
        assertEquals(9, count(SportCategories.CONTENT_URI.buildUpon().appendQueryParameter("distinct", "true").build(), null));
        try (Cursor feeds = resolver.query(SportCategories.CONTENT_URI.buildUpon().appendQueryParameter("groupBy", "feedID").build(), new String[] {"feedID"}, null, null, null)) {
            assertEquals("League's unused feedID is Football's", 8, feeds.getCount());
        }

        ContentValues geelong = new ContentValues();
        geelong.put("id", 3220);
        geelong.put("location", "Geelong");
        geelong.put("postcode", "3220");
        Uri added = resolver.insert(WeatherLocation.CONTENT_URI, geelong);
        assertEquals(8, count(WeatherLocation.CONTENT_URI, null));

        ContentValues renamed = new ContentValues();
        renamed.put("location", "Geelong West");
        assertEquals(1, resolver.update(added, renamed, null, null));
        assertEquals(1, count(WeatherLocation.CONTENT_URI, "location = ?", "Geelong West"));
        assertEquals("the other rows keep their names", 7, count(WeatherLocation.CONTENT_URI, "location != ?", "Geelong West"));

        assertEquals(1, resolver.delete(ContentUris.withAppendedId(WeatherLocation.CONTENT_URI, ContentUris.parseId(added)), null, null));
        assertEquals(7, count(WeatherLocation.CONTENT_URI, null));
        assertTrue(count(WeatherLocation.CONTENT_URI, "location = ?", "Geelong West") == 0);
    }

    private int count(Uri uri, String selection, String... args) {
        try (Cursor cursor = resolver.query(uri, null, selection, args.length == 0 ? null : args, null)) {
            return cursor.getCount();
        }
    }
}

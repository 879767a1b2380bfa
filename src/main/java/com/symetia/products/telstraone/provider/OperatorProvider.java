/*
 * Serves the app's entity tables through Android's content-provider interface. Each URI is mapped
 * to an entity class through the static tableMap, and the operation runs with Cupboard on one
 * shared writable database. onCreate opens that database and must run before any query, insert,
 * update or delete, since all of them, and the static getDatabase, read the static field it sets.
 * Collection URIs act on the rows picked by a selection, and item URIs act on the row whose _id
 * ends the URI. Weather data queries take a separate raw SQL path that joins each row to its
 * location, and every query cursor is registered for change notifications on its table's
 * collection URI.
 */
package com.symetia.products.telstraone.provider;

import nl.qbusict.cupboard.CupboardFactory;
import nl.qbusict.cupboard.DatabaseCompartment;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;

import com.symetia.products.telstraone.db.data.AboutPanel;
import com.symetia.products.telstraone.db.data.AlertSettings;
import com.symetia.products.telstraone.db.data.AppUser;
import com.symetia.products.telstraone.db.data.ApplicationSections;
import com.symetia.products.telstraone.db.data.BaseContentContract;
import com.symetia.products.telstraone.db.data.ConfigData;
import com.symetia.products.telstraone.db.data.DataUsage;
import com.symetia.products.telstraone.db.data.MdumData;
import com.symetia.products.telstraone.db.data.MdumWidgetData;
import com.symetia.products.telstraone.db.data.MyAccount;
import com.symetia.products.telstraone.db.data.NewsArticles;
import com.symetia.products.telstraone.db.data.NewsCategories;
import com.symetia.products.telstraone.db.data.RecommendedMedias;
import com.symetia.products.telstraone.db.data.SportArticles;
import com.symetia.products.telstraone.db.data.SportCategories;
import com.symetia.products.telstraone.db.data.SurveyCompletions;
import com.symetia.products.telstraone.db.data.SurveyPages;
import com.symetia.products.telstraone.db.data.SurveyQuestionAnswers;
import com.symetia.products.telstraone.db.data.SurveyQuestionOptions;
import com.symetia.products.telstraone.db.data.SurveyQuestions;
import com.symetia.products.telstraone.db.data.Surveys;
import com.symetia.products.telstraone.db.data.Validity;
import com.symetia.products.telstraone.db.data.WeatherData;
import com.symetia.products.telstraone.db.data.WeatherDetails;
import com.symetia.products.telstraone.db.data.WeatherForecast;
import com.symetia.products.telstraone.db.data.WeatherLocation;
import com.symetia.products.telstraone.db.data.WeatherPanel;
import com.symetia.products.telstraone.db.data.WeatherWarning;
import com.symetia.products.telstraone.util.UriRegistry;

/**
 * Content provider exposing the app's entity tables, backed by an SQLite database.
 */
public class OperatorProvider extends SQLiteContentProvider {


    /**
     * Kept so getOpenHelper can hand the base class the same helper that the static database was
     * opened from.
     */
    private OperatorDatabaseHelper dbHelper;

    /**
     * Static, so it is shared by every instance and by callers of getDatabase; it stays null until
     * onCreate has run.
     */
    private static SQLiteDatabase database;


    /**
     * Each registration ties an entity class to its path under the content authority and to a
     * numeric entity id. query compares that id against 600 to pick out WeatherData, and
     * attachNotificationUri finds a class's path through its position in this registry.
     */
    public static final UriRegistry tableMap = new UriRegistry(BaseContentContract.CONTENT_AUTHORITY);
    static {
        tableMap.register(ConfigData.class,            ConfigData.PATH,               10);
        tableMap.register(AppUser.class,               AppUser.PATH,               11);
        tableMap.register(SportCategories.class,       SportCategories.PATH, 20);
        tableMap.register(NewsCategories.class,        NewsCategories.PATH, 30);
        tableMap.register(ApplicationSections.class,     ApplicationSections.PATH, 40);


        tableMap.register(RecommendedMedias.class,     RecommendedMedias.PATH,            100);
        tableMap.register(Validity.class,      Validity.PATH,                   1000);

        tableMap.register(MyAccount.class,       MyAccount.PATH,                200);
        tableMap.register(DataUsage.class,          DataUsage.PATH,             300);

        tableMap.register(AboutPanel.class,                 AboutPanel.PATH,                  700);

        tableMap.register(MdumData.class,            MdumData.PATH,      400);
        tableMap.register(MdumWidgetData.class,      MdumWidgetData.PATH, 420);

        tableMap.register(NewsArticles.class,             NewsArticles.PATH,       520);
        tableMap.register(SportArticles.class,            SportArticles.PATH,       530);

        tableMap.register(WeatherData.class,              WeatherData.PATH,       600);
        tableMap.register(WeatherWarning.class,           WeatherWarning.PATH,    602);
        tableMap.register(WeatherForecast.class,          WeatherForecast.PATH,   603);
        tableMap.register(WeatherDetails.class,           WeatherDetails.PATH,   604);
        tableMap.register(WeatherLocation.class,          WeatherLocation.PATH,  605);
        tableMap.register(WeatherPanel.class,             WeatherPanel.PATH,      606);

        tableMap.register(Surveys.class,                  Surveys.PATH,        800);
        tableMap.register(SurveyPages.class,              SurveyPages.PATH,    810);
        tableMap.register(SurveyQuestions.class,          SurveyQuestions.PATH, 820);
        tableMap.register(SurveyQuestionOptions.class,    SurveyQuestionOptions.PATH, 830);

        tableMap.register(SurveyCompletions.class,        SurveyCompletions.PATH, 900);
        tableMap.register(SurveyQuestionAnswers.class,    SurveyQuestionAnswers.PATH, 910);

        tableMap.register(AlertSettings.class, AlertSettings.PATH, 1100);
    }

    @Override
    public boolean onCreate() {
        dbHelper = new OperatorDatabaseHelper(getContext());
        // Opened once here and reused directly by every operation below instead of being fetched
        // from the helper on each call.
        database = dbHelper.getWritableDatabase();
        return super.onCreate();
    }

    @Override
    protected final SQLiteOpenHelper getOpenHelper() {
        return dbHelper;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor;
        // Dividing the matcher code by four gives the index into entityIds, so the URI's entity
        // id, 600 for WeatherData, picks the join branch; a negative code for an unknown URI
        // yields -1 and falls through to the matches check, which throws.
        int match = tableMap.uriMatcher.match(uri);
        // weather data is joined with its location to expose isShownInPanel
        if ((match >= 0 ? tableMap.entityIds.get(match / 4).intValue() : -1) == 600) {

            // The caller's selection and sortOrder are pasted in as raw SQL against the D and L
            // aliases; an empty selection adds no WHERE, and a sort order alone adds just an ORDER
            // BY clause.
            String whereClause = "";

            if(!TextUtils.isEmpty(selection)){
                whereClause = "WHERE " + selection;
            }

            if(!TextUtils.isEmpty(sortOrder)){
                whereClause += " ORDER BY " + sortOrder;
            }


            // The column list is fixed, so the projection and the limit, distinct, groupBy and
            // having parameters are not applied on this path. The LEFT JOIN keeps weather rows
            // that have no matching location, and for those rows isShownInPanel comes back null;
            // selectionArgs bind to the ? placeholders in the selection.
            cursor = attachNotificationUri(uri, database.rawQuery("SELECT L.isShownInPanel, D._id,\nD.windDirCompass,\nD.timeUTC,\n"

                    + "D.name,\nD.postcode,\nD.pressureQNHHPA,\nD.radar,\nD.timeLocal,\nD.state,\nD.tempC,\n"
                    + "D.rainfallMM,\nD.dpC,\nD.feelsLikeC,\nD.humidity,\nD.windDirDegrees,\n"
                    + "D.windGustKPH,\nD.windGustKnt,\nD.windSpeedKPH,\nD.windSpeedKnt,\nD.action,\nD.actionClass,\nD.actionPkg,\nD.actionUrl,\nD.wallWidth,\n"
                    + "D.displayDate,\nD.imageURL,\nD.itemId,\nD.wallRow,\nD.wallOrder,\nD.wallHeight,\nD.wallCol,\nD.title,\nD.text,\n"
                    + "D.source,\nD.timestamp,\n"
                    + "D.layoutType_tabletLandscape,\nD.textcolor,\nD.layoutType_tabletPortrait,\nD.layoutType_normal,\n"
                    + "D.layoutFallbackType_tabletPortrait,\nD.layoutFallbackType_tabletLandscape,\nD.layoutFallbackType_normal,\n"

                    + "D.itemOrder,\n"
                    + "D.bgcolor, \n"
                    + "D.omnitureAction, \n"
                    + "D.omnitureDetail FROM WeatherData AS D LEFT JOIN WeatherLocation AS L ON D.itemId = L.id " + whereClause, selectionArgs));
            return cursor;
        }



        if (!tableMap.matches(uri)) {
            throw new IllegalArgumentException("Unknown uri for query: " + uri);
        }

        // Collection URIs take optional query parameters limit, distinct, groupBy and having; for
        // example ?limit=5&distinct=true returns at most five distinct rows.
        if (tableMap.isCollectionUri(uri)) {
            DatabaseCompartment.QueryBuilder builder = CupboardFactory.getInstance().withDatabase(database).query(tableMap.getEntityClass(uri));
            builder.withProjection(projection);
            DatabaseCompartment.QueryBuilder filtered = builder.withSelection(selection, selectionArgs);
            filtered.orderBy(sortOrder);
            String limit = uri.getQueryParameter("limit");
            if (limit != null) {
                // parseInt throws NumberFormatException when limit is not an integer, so a bad
                // value fails the whole query.
                filtered.limit(Integer.parseInt(limit));
            }
            // Only the exact string true turns DISTINCT on; any other value, or none, leaves it
            // off.
            if ("true".equals(uri.getQueryParameter("distinct"))) {
                filtered.distinct();
            }
            filtered.groupBy(uri.getQueryParameter("groupBy"));
            filtered.having(uri.getQueryParameter("having"));
            cursor = filtered.query().getCursor();
        } else {
            DatabaseCompartment.QueryBuilder builder = CupboardFactory.getInstance().withDatabase(database).query(tableMap.getEntityClass(uri));
            // For an item URI such as .../path/42, parseId reads 42 and the query returns at most
            // that one row; the caller's projection, selection and sort order are not used here.
            long id = ContentUris.parseId(uri);
            builder.withSelection("_id = ?",
                    new String[]{String.valueOf(id)});
            builder.limit(1);
            cursor = builder.query().getCursor();
        }
        return attachNotificationUri(uri, cursor);
    }

    private Cursor attachNotificationUri(Uri uri, Cursor cursor) {
        if (cursor != null) {
            Class klass = tableMap.getEntityClass(uri);
            ContentResolver contentResolver = getContext().getContentResolver();
            int index = tableMap.entityClasses.indexOf(klass);
            cursor.setNotificationUri(contentResolver,
                    index >= 0 ? Uri.parse("content://" + tableMap.authority + "/" + tableMap.paths.get(index)) : null);
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;        // not currently a supported operation
    }

    @Override
    public final Uri insertRow(Uri uri, ContentValues values) {
        if (!tableMap.matches(uri)) {
            throw new IllegalArgumentException("Unknown uri for insert: " + uri);
        }
        // The insert-or-replace flag travels inside values and is removed before the put, so it is
        // never written as a column.
        boolean insertOrReplace = false;
        if(values.containsKey(BaseContentContract.INSERT_OR_REPLACE)){
            insertOrReplace = values.getAsBoolean(BaseContentContract.INSERT_OR_REPLACE).booleanValue();
            values.remove(BaseContentContract.INSERT_OR_REPLACE);
        }

        Class klass = tableMap.getEntityClass(uri);
        if (tableMap.matches(uri)) {
            if (tableMap.isCollectionUri(uri)) {
                if (!insertOrReplace) values.remove(BaseColumns._ID); // insert next available ID; or replace the row of the given ID
            } else {
                values.put(BaseColumns._ID, Long.valueOf(ContentUris.parseId(uri))); // insert specified ID
            }
        }
        // put returns the row id, which is appended for a collection URI to give the new item URI,
        // so inserting into .../path yields something like .../path/17; an item URI is returned as
        // it came.
        long id = CupboardFactory.getInstance().withDatabase(database).put(klass, values);
        return tableMap.isCollectionUri(uri) ? ContentUris.withAppendedId(uri, id) : uri;
    }

    @Override
    public final int deleteRows(Uri uri, String selection, String[] selectionArgs) {
        if (!tableMap.matches(uri)) {
            throw new IllegalArgumentException("Unknown uri for delete: " + uri);
        }
        // Collection URIs delete every row matching the selection and return that count, while
        // item URIs delete by _id and turn the boolean result into 1 or 0.
        return tableMap.isCollectionUri(uri)
                ? CupboardFactory.getInstance().withDatabase(database).delete(tableMap.getEntityClass(uri), selection, selectionArgs)
                : CupboardFactory.getInstance().withDatabase(database).delete(tableMap.getEntityClass(uri), ContentUris.parseId(uri)) ? 1 : 0;
    }

    @Override
    public final int updateRows(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        if (!tableMap.matches(uri)) {
            throw new IllegalArgumentException("Unknown uri for update: " + uri);
        }
        if (!tableMap.isCollectionUri(uri)) values.put(BaseColumns._ID, Long.valueOf(ContentUris.parseId(uri))); // update specified ID only
        // For an item URI, the two-argument update relies on the _id just put into values, so
        // selection and selectionArgs are ignored; a collection URI updates every row matching the
        // selection and returns the count.
        return tableMap.isCollectionUri(uri)? CupboardFactory.getInstance().withDatabase(database).update(tableMap.getEntityClass(uri), values, selection, selectionArgs)
                                            : CupboardFactory.getInstance().withDatabase(database).update(tableMap.getEntityClass(uri), values);
    }

    @Override
    protected final void notifyChange(Uri uri, boolean syncToNetwork) {
        // A null URI is widened to tableMap's base URI for the whole authority instead of naming a
        // single table.
        if (uri == null) {
            getContext().getContentResolver().notifyChange(tableMap.baseUri, null, syncToNetwork);
        } else {
            getContext().getContentResolver().notifyChange(uri, null, syncToNetwork);
        }
    }

    /**
     * Exposes the shared database for direct use outside the provider; it returns null if no
     * provider instance has run onCreate yet.
     */
    public static SQLiteDatabase getDatabase(){
        return database;
    }

}

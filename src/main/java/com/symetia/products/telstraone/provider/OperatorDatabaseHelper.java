/*
 * Opens and manages the app's SQLite database, operator.db, through SQLiteOpenHelper, with the
 * cupboard library mapping the data classes to tables. A static block sets up one shared cupboard
 * instance and registers the entity classes before any helper exists, so both callbacks can rely
 * on it. On first open, onCreate has cupboard create a table for each registered class. It then
 * seeds default rows: an about panel entry with its validity record, sport and news feed
 * categories, seven city weather locations and five application sections. On a version increase,
 * onUpgrade drops the tables by name and calls onCreate again, so stored rows are replaced by the
 * seed data rather than migrated.
 */
package com.symetia.products.telstraone.provider;

import nl.qbusict.cupboard.CupboardFactory;
import nl.qbusict.cupboard.CupboardBuilder;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.symetia.products.telstraone.db.data.AboutPanel;
import com.symetia.products.telstraone.db.data.AlertSettings;
import com.symetia.products.telstraone.db.data.AppUser;
import com.symetia.products.telstraone.db.data.ApplicationSections;
import com.symetia.products.telstraone.db.data.DataUsage;
import com.symetia.products.telstraone.db.data.MdumBalance;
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
import com.symetia.products.telstraone.db.data.WeatherWarning;
import com.symetia.products.telstraone.views.BrickDataTypes;

import java.util.Date;

/**
 * Holds no database handle itself. SQLiteOpenHelper opens the file and passes the database into
 * onCreate and onUpgrade, and each write here goes through CupboardFactory.getInstance() bound to
 * that handle with withDatabase.
 */
public final class OperatorDatabaseHelper extends SQLiteOpenHelper
{
    /**
     * The constructor's context, which is also handed to SQLiteOpenHelper to locate the database
     * file.
     */
    private final Context mContext;

    /**
     * Computed per instance from getClass(). Because the class is final, the value is always
     * "OperatorDatabaseHelper".
     */
    private final String TAG = getClass().getSimpleName();

    /**
     * Runs once, when the class is loaded and before any instance exists, so cupboard is ready
     * before SQLiteOpenHelper can call onCreate or onUpgrade.
     */
    static
    {
        final CupboardBuilder builder = new CupboardBuilder();

        // Annotations are set before build, so @Ignore fields are not columns.
        builder.useAnnotations();

        // setCupboard must come before the register calls, because they go through getInstance.
        CupboardFactory.setCupboard( builder.build() );
        // createTables in onCreate covers the classes registered here. A class added here also
        // needs a matching drop in onUpgrade, or its old table and rows remain after an upgrade.
        CupboardFactory.getInstance().register( AppUser.class );
        CupboardFactory.getInstance().register( ApplicationSections.class );
        CupboardFactory.getInstance().register( SportCategories.class );
        CupboardFactory.getInstance().register( NewsCategories.class );
        CupboardFactory.getInstance().register( NewsArticles.class );
        CupboardFactory.getInstance().register( SportArticles.class );
        CupboardFactory.getInstance().register( MdumData.class );
        CupboardFactory.getInstance().register( MdumBalance.class );
        CupboardFactory.getInstance().register( MdumWidgetData.class );
        CupboardFactory.getInstance().register( RecommendedMedias.class );
        CupboardFactory.getInstance().register( MyAccount.class );
        CupboardFactory.getInstance().register( AboutPanel.class );
        CupboardFactory.getInstance().register( DataUsage.class );
        CupboardFactory.getInstance().register( Validity.class );
        CupboardFactory.getInstance().register( WeatherForecast.class );
        CupboardFactory.getInstance().register( WeatherWarning.class );
        CupboardFactory.getInstance().register( WeatherData.class );
        CupboardFactory.getInstance().register( WeatherDetails.class );
        CupboardFactory.getInstance().register( WeatherLocation.class );
        CupboardFactory.getInstance().register( Surveys.class );
        CupboardFactory.getInstance().register( SurveyPages.class );
        CupboardFactory.getInstance().register( SurveyQuestions.class );
        CupboardFactory.getInstance().register( SurveyQuestionOptions.class );
        CupboardFactory.getInstance().register( SurveyCompletions.class );
        CupboardFactory.getInstance().register( SurveyQuestionAnswers.class );
        CupboardFactory.getInstance().register( AlertSettings.class );
    }

    /**
     * Constructing the helper opens no file. SQLiteOpenHelper runs onCreate or onUpgrade the first
     * time a readable or writable database is requested from it.
     */
    public OperatorDatabaseHelper( final Context context )
    {
        // A null cursor factory means default cursors are used. Version 165 is compared with the
        // version stored in the file. A file with no version triggers onCreate, and a lower stored
        // version triggers onUpgrade, so raising this number is what rewrites the seed data on
        // installed copies. A higher stored version goes to SQLiteOpenHelper's onDowngrade, which
        // this class does not override.
        super( context, "operator.db", null, 165 );
        mContext = context;
    }

    /**
     * SQLiteOpenHelper calls this inside a transaction. If a put throws, the tables and rows
     * written so far are rolled back, and no version is recorded. It is also reached from
     * onUpgrade after the drops, so it must work on a database whose tables were just removed.
     */
    @Override
    public final void onCreate( final SQLiteDatabase db )
    {
        // Tables must exist before any put below. createTables builds one table for each class
        // registered in the static block, with columns derived from each class's fields.
        CupboardFactory.getInstance().withDatabase( db ).createTables();

        // A single about entry, ordered first and shown with the ABOUT_VERSION layout type.
        AboutPanel aboutPanel = new AboutPanel();

        aboutPanel.itemId = "About";
        aboutPanel.title = "Version Information";
        aboutPanel.itemOrder = 1;
        aboutPanel.text = "In this version of the Kestrel App we have :\n-Updated the design \n-Introduced side panel \n-Introduced Device data \n";
        aboutPanel.layoutType_normal = BrickDataTypes.ABOUT_VERSION;

        // Each write uses withDatabase(db), the handle SQLiteOpenHelper passed in, so it lands in
        // the same transaction as createTables.
        CupboardFactory.getInstance().withDatabase( db ).put( aboutPanel );

        // One timestamp is read once, so the store, best-by and automatic dates below are
        // identical, all in milliseconds since the epoch.
        Date date = new Date();

        Validity validity = new Validity();

        validity.contentPath = AboutPanel.PATH;
        validity.storeDate = date.getTime();
        validity.bestByDate = date.getTime();
        validity.automaticDate = date.getTime();
        // Adding 999999999 ms puts expiry about 11.6 days after creation. For example, a store
        // time of 1,000,000,000,000 gives an expiry of 1,000,999,999,999.
        validity.expiryDate = date.getTime() + 999999999;

        // The validity row's contentPath is AboutPanel.PATH, which ties it to the about content
        // written just above.
        CupboardFactory.getInstance().withDatabase( db ).put( validity );

        // One SportCategories object is reused for all nine sport rows. Each block overwrites the
        // fields it sets and then calls put, so any field a block leaves out keeps the value from
        // the block before it.
        SportCategories sportCategories = new SportCategories();

        // Feed ids count up from this starting value, one step per category. Most URLs append the
        // current id.
        int sportFeedID = 1179660;

        sportCategories.itemId = "sports_sport";
        sportCategories.itemCategory = "sports";
        sportCategories.feedID = sportFeedID ;

        // The URL is the shared query string with the numeric id appended, here ending in
        // feedId=1179660.
        sportCategories.feedURL = "http://feeds.news.example/xmlfeed?aid=37&useragent=&feedId=" + sportCategories.feedID;

        sportCategories.itemTitle = "Sport";
        sportCategories.legacyCategory = "Sport";
        sportCategories.itemOrder = 0;
        CupboardFactory.getInstance().withDatabase( db ).put( sportCategories );

        // For the second row, the counter becomes 1179661, and that value is used for both feedID
        // and the URL.
        sportCategories.itemId = "sports_afl";
        sportCategories.itemCategory = "sports_afl";
        sportFeedID++;
        sportCategories.feedID = sportFeedID;

        sportCategories.feedURL = "http://feeds.news.example/xmlfeed?aid=37&useragent=&feedId=" + sportCategories.feedID;

        sportCategories.itemTitle = "AFL";
        sportCategories.legacyCategory = "Sport/AFL";
        sportCategories.itemOrder = 1;
        CupboardFactory.getInstance().withDatabase( db ).put( sportCategories );

        sportCategories.itemId = "sports_rugbyleague";
        sportCategories.itemCategory = "sports_rugbyleague";
        sportFeedID++;
        // The counter moves to 1179662, but this row stores it plus one, 1179663.
        sportCategories.feedID = sportFeedID + 1;

        // This URL is a fixed address, not built from feedID, so the id stored above does not
        // appear in it.
        sportCategories.feedURL = "http://www.nrl.com/rss/news.xml";

        sportCategories.itemTitle = "League";
        sportCategories.legacyCategory = "Sport/League";
        sportCategories.itemOrder = 2;
        CupboardFactory.getInstance().withDatabase( db ).put( sportCategories );

        // The counter reaches 1179663 here, so this row's feedID equals the value stored for
        // League. Its itemOrder is 4, and no row is given 3.
        sportCategories.itemId = "sports_soccer";
        sportCategories.itemCategory = "sports_soccer";
        sportFeedID++;
        sportCategories.feedID = sportFeedID;

        sportCategories.feedURL = "http://feeds.news.example/xmlfeed?aid=37&useragent=&feedId=" + sportCategories.feedID;

        sportCategories.itemTitle = "Football";
        sportCategories.legacyCategory = "Sport/Football";
        sportCategories.itemOrder = 4;
        CupboardFactory.getInstance().withDatabase( db ).put( sportCategories );

        // The counter moves to 1179664 for Cricket.
        sportCategories.itemId = "sports_cricket";
        sportCategories.itemCategory = "sports_cricket";
        sportFeedID++;
        sportCategories.feedID = sportFeedID;

        sportCategories.feedURL = "http://feeds.news.example/xmlfeed?aid=37&useragent=&feedId=" + sportCategories.feedID;

        sportCategories.itemTitle = "Cricket";
        sportCategories.legacyCategory = "Sport/Cricket";
        // No itemOrder is assigned for Cricket, so the reused object still carries 4 from the
        // Football row when put runs.
        CupboardFactory.getInstance().withDatabase( db ).put( sportCategories );

        // From here on, each row takes the next counter value: Tennis 1179665, Motorsport 1179666,
        // Union 1179667 and Golf 1179668, with item orders 6 to 9.
        sportCategories.itemId = "sports_tennis";
        sportCategories.itemCategory = "sports_tennis";
        sportFeedID++;
        sportCategories.feedID = sportFeedID;

        sportCategories.feedURL = "http://feeds.news.example/xmlfeed?aid=37&useragent=&feedId=" +sportCategories.feedID;

        sportCategories.itemTitle = "Tennis";
        sportCategories.legacyCategory = "Sport/Tennis";
        sportCategories.itemOrder = 6;
        CupboardFactory.getInstance().withDatabase( db ).put( sportCategories );

        sportCategories.itemId = "sports_motorsport";
        sportCategories.itemCategory = "sports_motorsport";
        sportFeedID++;
        sportCategories.feedID = sportFeedID;

        sportCategories.feedURL = "http://feeds.news.example/xmlfeed?aid=37&useragent=&feedId=" + sportCategories.feedID;

        sportCategories.itemTitle = "Motorsport";
        sportCategories.legacyCategory = "Sport/Motorsport";
        sportCategories.itemOrder = 7;
        CupboardFactory.getInstance().withDatabase( db ).put( sportCategories );

        sportCategories.itemId = "sports_rugbyunion";
        sportCategories.itemCategory = "sports_rugbyunion";
        sportFeedID++;
        sportCategories.feedID = sportFeedID;

        sportCategories.feedURL = "http://feeds.news.example/xmlfeed?aid=37&useragent=&feedId=" + sportCategories.feedID;

        sportCategories.itemTitle = "Union";
        sportCategories.legacyCategory = "Sport/Union";
        sportCategories.itemOrder = 8;
        CupboardFactory.getInstance().withDatabase( db ).put( sportCategories );

        sportCategories.itemId = "sports_golf";
        sportCategories.itemCategory = "sports_golf";
        sportFeedID++;
        sportCategories.feedID = sportFeedID;

        sportCategories.feedURL = "http://feeds.news.example/xmlfeed?aid=37&useragent=&feedId=" + sportCategories.feedID;

        sportCategories.itemTitle = "Golf";
        sportCategories.legacyCategory = "Sport/Golf";
        sportCategories.itemOrder = 9;
        CupboardFactory.getInstance().withDatabase( db ).put( sportCategories );

        // News rows reuse a single object the same way as sport. Their itemOrder values, 100 to
        // 110, all sit above the sport values, which stay between 0 and 9.
        NewsCategories newsCategories = new NewsCategories();

        // The eleven news rows take ids 1179649 through 1179659, ending just below the sport
        // starting value. Every block reassigns all seven fields, so nothing carries over between
        // news rows.
        int newsFeedID = 1179649;

        newsCategories.itemId = "news_topstories";
        newsCategories.itemCategory = "news_topstories";
        newsCategories.feedID = newsFeedID;

        newsCategories.feedURL = "http://feeds.news.example/xmlfeed?aid=37&useragent=&feedId=" + newsCategories.feedID;

        newsCategories.itemTitle = "Top Stories";
        newsCategories.legacyCategory = "TopStories";
        newsCategories.itemOrder = 100;
        CupboardFactory.getInstance().withDatabase( db ).put( newsCategories );

        newsCategories.itemId = "news_national";
        newsCategories.itemCategory = "news_national";
        newsFeedID++;
        newsCategories.feedID = newsFeedID;

        newsCategories.feedURL = "http://feeds.news.example/xmlfeed?aid=37&useragent=&feedId=" + newsCategories.feedID;

        newsCategories.itemTitle = "National";
        newsCategories.legacyCategory = "National";
        newsCategories.itemOrder = 101;
        CupboardFactory.getInstance().withDatabase( db ).put( newsCategories );

        newsCategories.itemId = "news_entertainment";
        newsCategories.itemCategory = "news_entertainment";
        newsFeedID++;
        newsCategories.feedID = newsFeedID;

        newsCategories.feedURL = "http://feeds.news.example/xmlfeed?aid=37&useragent=&feedId=" + newsCategories.feedID;

        newsCategories.itemTitle = "Entertainment";
        newsCategories.legacyCategory = "Entertainment";
        newsCategories.itemOrder = 102;
        CupboardFactory.getInstance().withDatabase( db ).put( newsCategories );

        newsCategories.itemId = "news_oddspot";
        newsCategories.itemCategory = "news_oddspot";
        newsFeedID++;
        newsCategories.feedID = newsFeedID;

        newsCategories.feedURL = "http://feeds.news.example/xmlfeed?aid=37&useragent=&feedId=" + newsCategories.feedID;

        newsCategories.itemTitle = "Odd Spot";
        newsCategories.legacyCategory = "OddSpot";
        newsCategories.itemOrder = 103;
        CupboardFactory.getInstance().withDatabase( db ).put( newsCategories );

        newsCategories.itemId = "news_finance";
        newsCategories.itemCategory = "news_finance";
        newsFeedID++;
        newsCategories.feedID = newsFeedID;

        newsCategories.feedURL = "http://feeds.news.example/xmlfeed?aid=37&useragent=&feedId=" + newsCategories.feedID;

        newsCategories.itemTitle = "Finance";
        newsCategories.legacyCategory = "Finance";
        newsCategories.itemOrder = 104;
        CupboardFactory.getInstance().withDatabase( db ).put( newsCategories );

        newsCategories.itemId = "news_world";
        newsCategories.itemCategory = "news_world";
        newsFeedID++;
        newsCategories.feedID = newsFeedID;

        newsCategories.feedURL = "http://feeds.news.example/xmlfeed?aid=37&useragent=&feedId=" + newsCategories.feedID;

        newsCategories.itemTitle = "World";
        newsCategories.legacyCategory = "World";
        newsCategories.itemOrder = 105;
        CupboardFactory.getInstance().withDatabase( db ).put( newsCategories );

        newsCategories.itemId = "news_politics";
        newsCategories.itemCategory = "news_politics";
        newsFeedID++;
        newsCategories.feedID = newsFeedID;

        newsCategories.feedURL = "http://feeds.news.example/xmlfeed?aid=37&useragent=&feedId=" + newsCategories.feedID;

        newsCategories.itemTitle = "Politics";
        newsCategories.legacyCategory = "Politics";
        newsCategories.itemOrder = 106;
        CupboardFactory.getInstance().withDatabase( db ).put( newsCategories );

        newsCategories.itemId = "news_technology";
        newsCategories.itemCategory = "news_technology";
        newsFeedID++;
        newsCategories.feedID = newsFeedID;

        newsCategories.feedURL = "http://feeds.news.example/xmlfeed?aid=37&useragent=&feedId=" + newsCategories.feedID;

        newsCategories.itemTitle = "Technology";
        newsCategories.legacyCategory = "Technology";
        newsCategories.itemOrder = 107;
        CupboardFactory.getInstance().withDatabase( db ).put( newsCategories );

        newsCategories.itemId = "news_environment";
        newsCategories.itemCategory = "news_environment";
        newsFeedID++;
        newsCategories.feedID = newsFeedID;

        newsCategories.feedURL = "http://feeds.news.example/xmlfeed?aid=37&useragent=&feedId=" + newsCategories.feedID;

        newsCategories.itemTitle = "Environment";
        newsCategories.legacyCategory = "Environment";
        newsCategories.itemOrder = 108;
        CupboardFactory.getInstance().withDatabase( db ).put( newsCategories );

        newsCategories.itemId = "news_health";
        newsCategories.itemCategory = "news_health";
        newsFeedID++;
        newsCategories.feedID = newsFeedID;

        newsCategories.feedURL = "http://feeds.news.example/xmlfeed?aid=37&useragent=&feedId=" + newsCategories.feedID;

        newsCategories.itemTitle = "Health";
        newsCategories.legacyCategory = "Health";
        newsCategories.itemOrder = 109;
        CupboardFactory.getInstance().withDatabase( db ).put( newsCategories );

        newsCategories.itemId = "news_crime";
        newsCategories.itemCategory = "news_crime";
        newsFeedID++;
        newsCategories.feedID = newsFeedID;

        newsCategories.feedURL = "http://feeds.news.example/xmlfeed?aid=37&useragent=&feedId=" + newsCategories.feedID;

        newsCategories.itemTitle = "Crime";
        newsCategories.legacyCategory = "Crime";
        newsCategories.itemOrder = 110;
        CupboardFactory.getInstance().withDatabase( db ).put( newsCategories );

        // Unlike the category rows, each weather location is a fresh object, so no field carries
        // from one city to the next.
        WeatherLocation weatherLocation = new WeatherLocation();

        weatherLocation.location = "Melbourne";
        weatherLocation.postcode = "3000";
        // The id is assigned by hand for each city. Postcodes are strings, so the leading zero in
        // Darwin's 0800 is kept.
        weatherLocation.id = 5594;
        CupboardFactory.getInstance().withDatabase( db ).put( weatherLocation );

        weatherLocation = new WeatherLocation();

        weatherLocation.location = "Sydney";
        weatherLocation.postcode = "2000";
        weatherLocation.id = 624;
        CupboardFactory.getInstance().withDatabase( db ).put( weatherLocation );

        weatherLocation = new WeatherLocation();

        weatherLocation.location = "Brisbane";
        weatherLocation.postcode = "4000";
        weatherLocation.id = 9388;
        CupboardFactory.getInstance().withDatabase( db ).put( weatherLocation );

        weatherLocation = new WeatherLocation();

        weatherLocation.location = "Darwin";
        weatherLocation.postcode = "0800";
        weatherLocation.id = 11;
        CupboardFactory.getInstance().withDatabase( db ).put( weatherLocation );

        weatherLocation = new WeatherLocation();

        weatherLocation.location = "Perth";
        weatherLocation.postcode = "6000";
        weatherLocation.id = 13896;
        CupboardFactory.getInstance().withDatabase( db ).put( weatherLocation );

        weatherLocation = new WeatherLocation();

        weatherLocation.location = "Adelaide";
        weatherLocation.postcode = "5000";
        weatherLocation.id = 12495;
        CupboardFactory.getInstance().withDatabase( db ).put( weatherLocation );

        weatherLocation = new WeatherLocation();

        weatherLocation.location = "Hobart";
        weatherLocation.postcode = "7000";
        weatherLocation.id = 15465;
        CupboardFactory.getInstance().withDatabase( db ).put( weatherLocation );

        // Five sections get viewOrder 0 to 4, each from a new object, so fields a block does not
        // set keep the class's initial values.
        ApplicationSections applicationSections;
        applicationSections = new ApplicationSections();
        applicationSections.viewOrder = 0;
        applicationSections.title = "My Device";
        applicationSections.errorMsg = "Tap here to view your account information";
        applicationSections.errorURL = "http://portal.operator.example/redirect?target=preaccount-t1ea";
        // The two errorOmniture fields are non-empty only for this first section. The other four
        // sections set them to empty strings.
        applicationSections.errorOmnitureAction = "action";
        applicationSections.errorOmnitureDetail = "other";
        CupboardFactory.getInstance().withDatabase( db ).put(applicationSections);

        applicationSections = new ApplicationSections();
        applicationSections.viewOrder = 1;
        applicationSections.title = "RECHARGE";
        applicationSections.errorMsg = "Tap here to Recharge";
        applicationSections.errorURL = "http://portal.operator.example/redirect?target=home-t1ea";
        applicationSections.errorOmnitureAction = "";
        applicationSections.errorOmnitureDetail = "";
        // Only RECHARGE and HISTORY set endPoint, a relative path with a query string. The other
        // three sections leave it at whatever the class initialises it to.
        applicationSections.endPoint = "/kestrel/rechargeMenu.mml?a=view&msisdn&ref=Kestrel_app_Android";
        CupboardFactory.getInstance().withDatabase( db ).put(applicationSections);

        applicationSections = new ApplicationSections();
        applicationSections.viewOrder = 2;
        applicationSections.title = "HISTORY";
        applicationSections.errorMsg = "Tap here to view sport from Corvus";
        applicationSections.errorURL = "http://portal.operator.example/redirect?target=sport-t1ea";
        applicationSections.errorOmnitureAction = "";
        applicationSections.errorOmnitureDetail = "";
        applicationSections.endPoint = "/kestrel/myHistoryAction.mml?a=view&msisdn&ref=Kestrel_app_Android";
        CupboardFactory.getInstance().withDatabase( db ).put(applicationSections);

        applicationSections = new ApplicationSections();
        applicationSections.viewOrder = 3;
        applicationSections.title = "RECOMMENDED";
        applicationSections.errorMsg = "Tap here to view your apps from Kestrel";
        applicationSections.errorURL = "http://portal.operator.example/redirect?target=home-t1ea";
        applicationSections.errorOmnitureAction = "";
        applicationSections.errorOmnitureDetail = "";
        CupboardFactory.getInstance().withDatabase( db ).put(applicationSections);

        applicationSections = new ApplicationSections();
        applicationSections.viewOrder = 4;
        applicationSections.title = "About";
        applicationSections.errorMsg = "Please try again later";
        // About is the only section with an empty errorURL. The other four each point at a
        // redirect address.
        applicationSections.errorURL = "";
        applicationSections.errorOmnitureAction = "";
        applicationSections.errorOmnitureDetail = "";
        CupboardFactory.getInstance().withDatabase( db ).put(applicationSections);
    }

    /**
     * oldVersion and newVersion are not consulted. An upgrade from any stored version discards
     * every row in these tables, including rows written at runtime, and rebuilds the seed state.
     */
    @Override
    public final void onUpgrade( final SQLiteDatabase db, final int oldVersion, final int newVersion )
    {

        // Table names come from getSimpleName, which is the name cupboard gives an entity's table,
        // so renaming a data class changes the name dropped here. The "if exists" clause lets a
        // drop succeed for a table that was never created, such as one for a class registered
        // after the stored version was written.
        db.execSQL( "drop table if exists " + AppUser.class.getSimpleName() );
        db.execSQL( "drop table if exists " + ApplicationSections.class.getSimpleName() );
        db.execSQL( "drop table if exists " + SportCategories.class.getSimpleName() );
        db.execSQL( "drop table if exists " + NewsCategories.class.getSimpleName() );
        db.execSQL( "drop table if exists " + NewsArticles.class.getSimpleName() );
        db.execSQL( "drop table if exists " + SportArticles.class.getSimpleName() );
        db.execSQL( "drop table if exists " + MdumData.class.getSimpleName() );
        db.execSQL( "drop table if exists " + MdumBalance.class.getSimpleName() );
        db.execSQL( "drop table if exists " + MdumWidgetData.class.getSimpleName() );
        db.execSQL( "drop table if exists " + RecommendedMedias.class.getSimpleName() );
        db.execSQL( "drop table if exists " + MyAccount.class.getSimpleName() );
        db.execSQL( "drop table if exists " + DataUsage.class.getSimpleName() );
        db.execSQL( "drop table if exists " + Validity.class.getSimpleName() );
        db.execSQL( "drop table if exists " + WeatherForecast.class.getSimpleName() );
        db.execSQL( "drop table if exists " + WeatherWarning.class.getSimpleName() );
        db.execSQL( "drop table if exists " + WeatherData.class.getSimpleName() );
        db.execSQL( "drop table if exists " + Surveys.class.getSimpleName() );
        db.execSQL( "drop table if exists " + SurveyPages.class.getSimpleName() );
        db.execSQL( "drop table if exists " + SurveyQuestions.class.getSimpleName() );
        db.execSQL( "drop table if exists " + SurveyQuestionOptions.class.getSimpleName() );
        db.execSQL( "drop table if exists " + AboutPanel.class.getSimpleName() );
        db.execSQL( "drop table if exists " + WeatherDetails.class.getSimpleName() );
        db.execSQL( "drop table if exists " + WeatherLocation.class.getSimpleName() );
        db.execSQL( "drop table if exists " + AlertSettings.class.getSimpleName() );
        db.execSQL( "drop table if exists " + SurveyCompletions.class.getSimpleName() );
        db.execSQL( "drop table if exists " + SurveyCompletions.class.getSimpleName() );
        db.execSQL( "drop table if exists " + SurveyQuestionAnswers.class.getSimpleName() );

        // This runs after all the drops, so createTables starts from empty and the seed rows are
        // not added on top of old ones. SQLiteOpenHelper runs it inside the same upgrade
        // transaction, so a failure here also undoes the drops.
        onCreate( db );
    }
}

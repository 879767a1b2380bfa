/*
 * Defines the integer layout codes read from each item's layoutType_normal and maps each code to
 * the model class its data binds to. getDataClass is a pure static switch; BrickViewAdapter uses
 * it to find weather items, and its onCreateViewHolder switches on the same BRICK_TYPE, WEATHER
 * and ABOUT codes to build views. The DATA_TYPE codes have a model class here but no view case in
 * that adapter switch, so as view types they reach its fallback. An instance only carries a
 * context and the log tag the adapter uses for unknown view types.
 */
package com.symetia.products.telstraone.views;

import android.content.Context;

import com.symetia.products.telstraone.db.data.AboutPanel;
import com.symetia.products.telstraone.db.data.BaseBrickViewData;
import com.symetia.products.telstraone.db.data.CategorisedArticles;
import com.symetia.products.telstraone.db.data.ConfigData;
import com.symetia.products.telstraone.db.data.ContentCategory;
import com.symetia.products.telstraone.db.data.MdumData;
import com.symetia.products.telstraone.db.data.MyAccount;
import com.symetia.products.telstraone.db.data.OnboardingData;
import com.symetia.products.telstraone.db.data.Surveys;
import com.symetia.products.telstraone.db.data.WeatherData;

public final class BrickDataTypes {

    /**
     * Read by BrickViewAdapter as the tag for its unknown-view-type error log.
     */
    final String TAG = getClass().getSimpleName();
	private Context context;

	public BrickDataTypes(Context context) {
        this.context = context;
    }

	public static final int DATA_TYPE_CONFIG = 100;
	public static final int DATA_TYPE_CONTENT_CATEGORY = 101;
	public static final int DATA_TYPE_ONBOARDING = 110;
	public static final int DATA_TYPE_SURVEYS = 120;

	/**
	 * Every code from here on is a view type with its own case in
	 * BrickViewAdapter.onCreateViewHolder.
	 */
	public static final int BRICK_TYPE_IMAGE_PANEL = 1001;

	public static final int BRICK_TYPE_SIMPLE_TEXT = 2001;
	public static final int BRICK_TYPE_TEXT_HEADING = 2000;
    public static final int BRICK_TYPE_TEXT_BUTTON = 2002;
    public static final int BRICK_TYPE_ICON_BUTTON = 2005;
    public static final int BRICK_TYPE_ICON_TEXT_BUTTON = 2008;
    // Account Panel
    public static final int BRICK_TYPE_DATA_USAGE = 2004;
    public static final int BRICK_TYPE_DATA_HEADER = 2006;
    public static final int BRICK_TYPE_NOTIFICATION = 2003;
    public static final int BRICK_TYPE_PREPAID_DATA_USAGE = 2007;

	public static final int BRICK_TYPE_ARTICLE_S = 3001;
	public static final int BRICK_TYPE_ARTICLE_M = 3002;
	public static final int BRICK_TYPE_ARTICLE_L = 3003;


    public static final int WEATHER_DETAIL_ADVANCED = 44410;
    public static final int WEATHER_DETAIL_LARGE = 4004;
    public static final int WEATHER_DETAIL_SMALL = 4002;
    public static final int WEATHER_BUTTON = 4010;

    // About Panel
    public static final int ABOUT_DRAWER = 5001;
    public static final int ABOUT_VERSION = 5002;
    public static final int ABOUT_SWITCH = 5003;

	// ---------------------------------------------------------------------------------------------
	//
	// given the UQ Layout, determine what type of model we should bind the data to.
	//

	public static Class getDataClass(int layoutType) {

		// Any code not listed below, for example 9999, falls through the switch and keeps this
		// base class, as 103, 104 and the image panel also do explicitly.
		Class c = BaseBrickViewData.class;
		switch(layoutType) {
            case DATA_TYPE_CONFIG:
                c = ConfigData.class;
                break;
            case DATA_TYPE_CONTENT_CATEGORY:
                c = ContentCategory.class;
                break;
            case 103:
            case 104:
                c = BaseBrickViewData.class;
                break;
            case DATA_TYPE_ONBOARDING:
                c = OnboardingData.class;
                break;
            case DATA_TYPE_SURVEYS:
                c = Surveys.class;
                break;

            // All four weather codes share WeatherData; BrickViewAdapter.layoutBricks relies on
            // this class match to find the items it may hide by location.
            case WEATHER_DETAIL_SMALL:
            case WEATHER_DETAIL_LARGE:
            case WEATHER_DETAIL_ADVANCED:
            case WEATHER_BUTTON:
                c = WeatherData.class;
                break;

            // Articles
            case BRICK_TYPE_ARTICLE_S:
            case BRICK_TYPE_ARTICLE_M:
            case BRICK_TYPE_ARTICLE_L:
                c = CategorisedArticles.class;
                break;

            // Text bricks
            case BRICK_TYPE_SIMPLE_TEXT:
                c = MdumData.class;
                break;

            case BRICK_TYPE_IMAGE_PANEL:
                c = BaseBrickViewData.class;
                break;

            // account panel
            case BRICK_TYPE_TEXT_HEADING:
            case BRICK_TYPE_TEXT_BUTTON:
            case BRICK_TYPE_ICON_BUTTON:
            case BRICK_TYPE_DATA_HEADER:
            case BRICK_TYPE_DATA_USAGE:
            case BRICK_TYPE_NOTIFICATION:
            case BRICK_TYPE_ICON_TEXT_BUTTON:
            case BRICK_TYPE_PREPAID_DATA_USAGE:
                // Eight account-panel codes, headings and buttons among them, share MyAccount,
                // while plain text alone maps to MdumData.
                c = MyAccount.class;
                break;
            case ABOUT_DRAWER:
            case ABOUT_VERSION:
            case ABOUT_SWITCH:
                c = AboutPanel.class;
                break;
        }
		return c;
	}

}

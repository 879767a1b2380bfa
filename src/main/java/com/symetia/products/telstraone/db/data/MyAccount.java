/*
 * Carries account content for a brick view, adding share and update disclaimers, a short text and
 * the settings of a top bar (texts, target package, asset, action, colours and analytics tags) to
 * the fields of BaseBrickViewData. The static builders turn an id into a child URI of this table's
 * content URI.
 */
package com.symetia.products.telstraone.db.data;

import android.content.Context;
import android.net.Uri;

import com.google.gson.annotations.Expose;

public class MyAccount extends BaseBrickViewData implements INetworkSupplied {

    /**
     * COLLATE NOCASE makes SQLite compare itemOrder without regard to letter case when the column
     * holds text.
     */
    public static final String DEFAULT_SORT = "itemOrder COLLATE NOCASE ASC";

    public static final String PATH = "myaccount";
    public static final Uri CONTENT_URI
            = BASE_CONTENT_URI.buildUpon().appendPath(PATH).build();
    // implement toplevel for MIME types
    public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.symetia.operator.content.mydevice";
    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.symetia.operator.content.mydevice";

    @Expose
    public String shareDisclaimer;
    @Expose
    public String updateDisclaimer;
    @Expose
    public String topBarText;
    @Expose
    public String topBarTextInstalled;
    @Expose
    public String topBarPkg;
    @Expose
    public String topBarAsset;
    @Expose
    public String topBarAction;
    @Expose
    public int topBarBgColor;
    @Expose
    public int topBarTextColor;
    @Expose
    public String topBarOmnitureAction;
    @Expose
    public String topBarOmnitureDetail;
    @Expose
    public String shortText;

    /**
     * Builds the same URI as buildBlockUri for the same id; both append it as a single path
     * segment.
     */
    public static Uri buildAnnouncementUri(String id) {
        return CONTENT_URI
                .buildUpon()
                .appendPath(id)
                .build();
    }

    public static Uri buildBlockUri(String id) {
        return CONTENT_URI
                .buildUpon()
                .appendPath(id)
                .build();
    }

    @Override
    public void doPostPopulatedProcessing(Context context) {

    }




}

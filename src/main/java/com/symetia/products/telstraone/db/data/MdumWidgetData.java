/*
 * Reuses every field of MyAccount but registers under its own path and MIME types, so widget
 * copies of account data sit at a content URI separate from the main MyAccount rows.
 */
package com.symetia.products.telstraone.db.data;

import android.content.Context;
import android.net.Uri;

public class MdumWidgetData extends MyAccount {

    public static final String DEFAULT_SORT = "timestamp DESC";
    public static final String REVERSE_SORT = "timestamp ASC";

    public static final String PATH = "myaccountwidget";
    public static final Uri CONTENT_URI
            = BASE_CONTENT_URI.buildUpon().appendPath(PATH).build();
    // implement toplevel for MIME types
    public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.symetia.operator.content.mdumwidget";
    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.symetia.operator.content.mdumwidget";

    /**
     * Appends id as one path segment: buildBlockUri("7") gives CONTENT_URI followed by /7.
     */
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

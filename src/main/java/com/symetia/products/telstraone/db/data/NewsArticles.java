/*
 * Binds CategorisedArticles to the news table path, with its own widget type, layout filters, sort
 * orders and MIME types.
 */
package com.symetia.products.telstraone.db.data;

import android.net.Uri;

public class NewsArticles extends CategorisedArticles {

    public static final int WIDGET_TYPE = 901;

    /**
     * Selection strings for the two layouts: an article whose order value for a layout is negative
     * is left out of that layout.
     */
    public static final String NORMAL_WHERE = "itemOrder_normal >= 0";
    public static final String TABLETPORTRAIT_WHERE = "itemOrder_tabletPortrait >= 0";

    /**
     * DEFAULT_SORT lists the highest itemOrder first; REVERSE_SORT lists the lowest first.
     */
    public static final String DEFAULT_SORT = "itemOrder DESC";
    public static final String REVERSE_SORT = "itemOrder ASC";

    public static final String PATH = "Telstranews";
    public static final Uri CONTENT_URI
            = BASE_CONTENT_URI.buildUpon().appendPath(PATH).build();
    // implement toplevel for MIME types
    public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.symetia.operator.content.news";
    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.symetia.operator.content.news";

    public NewsArticles() {
        super();
    }


    public static Uri buildBlockUri(String id) {
        return CONTENT_URI
                .buildUpon()
                .appendPath(id)
                .build();
    }

}

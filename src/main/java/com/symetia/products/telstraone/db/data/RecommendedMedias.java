/*
 * Binds BaseBrickViewData to the myplace table path with its own MIME types, ordering rows by
 * ascending itemOrder by default.
 */
package com.symetia.products.telstraone.db.data;

import android.net.Uri;

public class RecommendedMedias extends BaseBrickViewData {

    public static final String DEFAULT_SORT = "itemOrder ASC";

    public static final String PATH = "myplace";
    public static final Uri CONTENT_URI
            = BASE_CONTENT_URI.buildUpon().appendPath(PATH).build();
    // implement toplevel for MIME types
    public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.symetia.operator.content.recommended";
    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.symetia.operator.content.recommended";

    /**
     * Returns the same URI as buildBlockUri for the same id: CONTENT_URI plus one path segment.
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

}

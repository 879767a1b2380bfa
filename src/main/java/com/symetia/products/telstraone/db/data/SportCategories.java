/*
 * Describes one sport category row with the same fields and clauses as the news categories, under
 * the config_sportscategories path. The sort orders rows by itemOrder without regard to case, and
 * the builders append a category or id to the content URI.
 */
package com.symetia.products.telstraone.db.data;

import android.content.Context;
import android.net.Uri;

import com.google.gson.annotations.Expose;

public class SportCategories extends BaseContentContract implements INetworkSupplied {

    public static final String DEFAULT_SORT = "itemOrder COLLATE NOCASE ASC";
    public static final String TOPLEVEL_WHERE = "isTopLevel == 1";
    /**
     * The caller appends the compared value after the operator; a text value must carry its own
     * quotes.
     */
    public static final String LEGACY_CAT_WHERE = "legacyCategory == ";

    public static final String PATH = "config_sportscategories";
    public static final Uri CONTENT_URI
            = BASE_CONTENT_URI.buildUpon().appendPath(PATH).build();
    // implement toplevel for MIME types
    public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.symetia.operator.content.sportcategories";
    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.symetia.operator.content.sportcategories";

    @Expose
    public int feedID;
    @Expose
    public String feedURL;
    @Expose
    public String itemTitle;
    @Expose
    public String itemId;
    @Expose
    public int itemOrder;
    @Expose
    public String itemCategory;
    @Expose
    public boolean isTopLevel;
    @Expose
    public String legacyCategory;

	/**
	 * Same result as buildBlockUri: buildAnnouncementUri("x") and buildBlockUri("x") yield the
	 * same URI.
	 */
	public static Uri buildAnnouncementUri(String category) {
		return CONTENT_URI
				.buildUpon()
				.appendPath(category)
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

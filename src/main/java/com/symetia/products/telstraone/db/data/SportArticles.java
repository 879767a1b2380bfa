/*
 * Binds CategorisedArticles to the sport table path, with widget type 902 and the same layout
 * filters as the news articles, but sorted newest timestamp first by default.
 */
package com.symetia.products.telstraone.db.data;

import android.net.Uri;

public class SportArticles extends CategorisedArticles {

	public static final int WIDGET_TYPE = 902;

	/**
	 * An article whose order value for a layout is negative is filtered out of that layout.
	 */
	public static final String NORMAL_WHERE = "itemOrder_normal >= 0";
	public static final String TABLETPORTRAIT_WHERE = "itemOrder_tabletPortrait >= 0";

	public static final String DEFAULT_SORT = "timestamp DESC";

	public static final String PATH = "Telstrasport";
	public static final Uri CONTENT_URI
			= BASE_CONTENT_URI.buildUpon().appendPath(PATH).build();
	// implement toplevel for MIME types
	public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.symetia.operator.content.sport";
	public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.symetia.operator.content.sport";

	public SportArticles() {
		super();

	}

	public static Uri buildBlockUri(String id) {
		return CONTENT_URI
				.buildUpon()
				.appendPath(id)
				.build();
	}
}

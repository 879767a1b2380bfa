package com.symetia.products.telstraone.db.data;

import android.content.Context;
import android.net.Uri;

import com.google.gson.annotations.Expose;

/**
 * One balance row of the MdumData row mdumDataId. MdumData deletes and rewrites its own rows on
 * every save, so rows are replaced, never merged.
 */
public class MdumBalance extends BaseContentContract implements INetworkSupplied {

    public static final String DEFAULT_SORT = "usageType DESC";

    public static final String PATH = "mdumbalancedata";
    public static final Uri CONTENT_URI
            = BASE_CONTENT_URI.buildUpon().appendPath(PATH).build();
    // implement toplevel for MIME types
    public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.symetia.operator.content.mdum";
    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.symetia.operator.content.mdum";

    @Expose
    public String usageType;
    @Expose
    public boolean isShared;
    @Expose
    public double usedDataRaw;
    @Expose
    public double usedDataValue;
    @Expose
    public String usedDataUnit;
    @Expose
    public double usedDataDollars;
    @Expose
    public double dataLimitRaw;
    @Expose
    public double dataLimitValue;
    @Expose
    public String dataLimitUnit;

    long mdumDataId;

    /**
     * The id is appended as a single path segment under CONTENT_URI.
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

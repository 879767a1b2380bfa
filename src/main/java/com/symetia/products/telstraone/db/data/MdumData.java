/*
 * Holds one data-usage snapshot parsed from JSON and stored through Cupboard, together with its
 * list of MdumBalance rows, which live in their own table. After the snapshot row is written,
 * doPostSaveProcessing receives that row's id, deletes every balance row tied to it and inserts
 * the current list, stamping each balance with the id. Reading runs the other way:
 * doPostReadProcessing queries the balance rows whose mdumDataId equals _id and assigns them to
 * balances. The two methods share that link column, so each balance row points at exactly one
 * snapshot.
 */
package com.symetia.products.telstraone.db.data;

import nl.qbusict.cupboard.annotation.Ignore;
import nl.qbusict.cupboard.DatabaseCompartment;

import android.content.Context;
import android.net.Uri;

import com.google.gson.annotations.Expose;

import java.util.List;
import java.util.Locale;

public class MdumData extends BaseContentContract implements IComplexDataStructure, INetworkSupplied {

    public static final String DEFAULT_SORT = "timestamp DESC";
    public static final String REVERSE_SORT = "timestamp ASC";

    public static final String PATH = "mdumdata";
    public static final Uri CONTENT_URI
            = BASE_CONTENT_URI.buildUpon().appendPath(PATH).build();
    // implement toplevel for MIME types
    public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.symetia.operator.content.mdum";
    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.symetia.operator.content.mdum";

    /**
     * Row id read back from storage; doPostReadProcessing keys its balance query on it, and while
     * it is null String.valueOf yields the text "null", which matches no mdumDataId.
     */
    public Long _id;

    @Expose
    public long timestamp;
    @Expose
    public String legacyUser;
    @Expose
    public String status;
    @Expose
    public String usageUnits;
    @Expose
    public String quota;
    @Expose
    public String quotaUnits;
    @Expose
    public long usedBytes;
    @Expose
    public int usedPercent;
    @Expose
    public String nextBillDate;
    @Expose
    public int daysleft;
    @Expose
    public double quotaRaw;
    @Expose
    public String lastBillDate;
    @Expose
    public double usedDataRaw;
    @Expose
    public boolean isShared;
    @Expose
    public int quotaBytes;
    @Expose
    public String text;
    @Expose
    public String notif_title;
    @Expose
    public String notif_text;
    @Expose
    public String notif_action_url;
    @Expose
    public String notif_omnitureAction;
    @Expose
    public String notif_omnitureDetail;
    @Expose
    public boolean isSafetyNetActivated;
    @Expose
    public String remainingamount;
    @Expose
    public String date;
    @Expose
    public String maxThresholdExceeded;
    @Expose
    public String dataUsageMSISDN;
    @Expose
    public boolean hasQuota;
    @Expose
    public String safetyNetMessage;
    @Expose
    public String fullLastBillDate;
    @Expose
    public String fullNextBillDate;
    @Expose
    public int daysInPeriod;

    /**
     * These four fields start with non-zero values, unlike every other field here, and keep them
     * until something assigns the field.
     */
    @Expose
    public int mdumCheckPeriod = 3600000;
    @Expose
    public int mdumCheckData = 1073741824;
    @Expose
    public int mdumCheckPeriodMax = 7200000;
    @Expose
    public int dataUsageMonitorPeriod = 1080000;

    @Ignore
    @Expose
    public List<MdumBalance> balances;


    public static Uri buildBlockUri(String id) {
        return CONTENT_URI
                .buildUpon()
                .appendPath(id)
                .build();
    }

    @Override
    public void doPostPopulatedProcessing(Context context) {

    }

    @Override
    public String toString() {
        // Formats with the device's default locale, so the digits of the numeric fields follow
        // that locale.
        return String.format(Locale.getDefault(), "MDUM Data \ntimestamp : %d\nusedPercent : %d\nquota : %s\ndaysleft : %d\ndate : %s\nremainingamount : %s", timestamp, usedPercent, quota, daysleft, date, remainingamount);
    }

    /**
     * Replacing rather than merging means a balance dropped from the new list disappears from
     * storage, and an empty list removes them all.
     */
    @Override
    public void doPostSaveProcessing(DatabaseCompartment dataSession, long affectedRowID) {

        // Deletes this record's MdumBalance rows before saving its balances, keyed by its row id.
        // If balances is null, the record is left with none.
        dataSession.delete(MdumBalance.class, "mdumDataId = ?", String.valueOf(affectedRowID));

        if(balances != null) {
            for(MdumBalance b : balances) {
                // Links the child to this snapshot; without it the balance keeps whatever
                // mdumDataId it held, 0 for a fresh instance, and a later read of this record
                // would not find it.
                b.mdumDataId = affectedRowID;
                dataSession.put(b);
            }
        }
    }

    @Override
    public void doPreDeleteProcessing(DatabaseCompartment dataSession, long rowID) {
    }

    /**
     * Overwrites balances with the stored rows, so any list held in memory before the read is
     * discarded.
     */
    @Override
    public void doPostReadProcessing(DatabaseCompartment dataSession) {

        // Reads the MdumBalance rows keyed to this record's row id.
        balances = dataSession.query(MdumBalance.class).withSelection("mdumDataId = ?", String.valueOf(_id)).list();

    }

}

/*
 * Wraps each single write in a database transaction and tells observers only after the commit,
 * while applyBatch runs a whole batch as one transaction. A thread-local flag tells insert, update
 * and delete whether they are running inside applyBatch on the same thread. When they are, they
 * call the row method directly and skip their own transaction and notification, so the batch
 * commits or rolls back as one unit. Subclasses supply the helper, the three row methods and
 * notifyChange.
 */
package com.symetia.products.telstraone.provider;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import java.util.ArrayList;

/**
 * Content provider over one SQLite database. Each change runs in a transaction on the helper's
 * writable database through insertRow, updateRows or deleteRows, and observers are notified
 * after it commits. A batch notifies once, on the base URI (notifyChange with null).
 */
public abstract class SQLiteContentProvider extends ContentProvider {

    /**
     * The flag is kept per thread, so a batch on one thread does not stop another thread's single
     * writes from getting their own transaction. An unset value (null) counts as false.
     */
    private final ThreadLocal<Boolean> mApplyingBatch = new ThreadLocal<Boolean>();

    protected abstract SQLiteOpenHelper getOpenHelper();

    public abstract Uri insertRow(Uri uri, ContentValues values);

    public abstract int updateRows(Uri uri, ContentValues values, String selection, String[] selectionArgs);

    public abstract int deleteRows(Uri uri, String selection, String[] selectionArgs);

    protected abstract void notifyChange(Uri uri, boolean syncToNetwork);

    @Override
    public boolean onCreate() {
        return true;
    }

    private boolean applyingBatch() {
        return mApplyingBatch.get() != null && mApplyingBatch.get().booleanValue();
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (applyingBatch()) {
            return insertRow(uri, values);
        }
        SQLiteDatabase db = getOpenHelper().getWritableDatabase();
        Uri result;
        db.beginTransaction();
        try {
            result = insertRow(uri, values);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        // A null Uri from insertRow counts as no insert, so no observer is told.
        if (result != null) {
            notifyChange(uri, false);
        }
        return result;
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        SQLiteDatabase db = getOpenHelper().getWritableDatabase();
        // Counts only the rows for which insertRow returned a Uri. For example, three values with
        // one null result return 2, and a single notification covers all of them.
        int count = 0;
        db.beginTransaction();
        try {
            for (ContentValues value : values) {
                if (insertRow(uri, value) != null) {
                    count++;
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        if (count > 0) {
            notifyChange(uri, false);
        }
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        if (applyingBatch()) {
            return updateRows(uri, values, selection, selectionArgs);
        }
        SQLiteDatabase db = getOpenHelper().getWritableDatabase();
        int count;
        db.beginTransaction();
        try {
            count = updateRows(uri, values, selection, selectionArgs);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        // When no rows changed, no notification is sent.
        if (count > 0) {
            notifyChange(uri, false);
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        if (applyingBatch()) {
            return deleteRows(uri, selection, selectionArgs);
        }
        SQLiteDatabase db = getOpenHelper().getWritableDatabase();
        int count;
        db.beginTransaction();
        try {
            count = deleteRows(uri, selection, selectionArgs);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        if (count > 0) {
            notifyChange(uri, false);
        }
        return count;
    }

    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
        SQLiteDatabase db = getOpenHelper().getWritableDatabase();
        ContentProviderResult[] results;
        db.beginTransaction();
        // The flag is set after beginTransaction and cleared in finally. A failing operation
        // therefore still resets it before endTransaction rolls back, because
        // setTransactionSuccessful was never reached.
        mApplyingBatch.set(Boolean.TRUE);
        try {
            // ContentProvider.applyBatch applies each operation through this provider's insert,
            // update or delete, which see the flag and skip their own transactions.
            results = super.applyBatch(operations);
            db.setTransactionSuccessful();
        } finally {
            mApplyingBatch.set(Boolean.FALSE);
            db.endTransaction();
        }
        // Reached only after a commit; a thrown exception skips this line, so a rolled-back batch
        // notifies nobody.
        notifyChange(null, false);
        return results;
    }
}

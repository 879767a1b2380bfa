package com.symetia.products.telstraone.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.symetia.products.telstraone.provider.OperatorDatabaseHelper;

/**
 * Wraps one OperatorDatabaseHelper and hands out a single cached writable database.
 */
public class DbAdapter {

	@SuppressWarnings("unused")
	private static final String TAG				= DbAdapter.class.getSimpleName();
	
	private OperatorDatabaseHelper mDbHelper;
	private SQLiteDatabase mDatabase;
	
	private Context mContext;
	
	public DbAdapter(Context context) {
		mContext = context;
		mDbHelper = new OperatorDatabaseHelper(mContext);
	}
	
	public SQLiteDatabase open() {
		// Only the first call after construction or close opens the database; later calls return the same cached instance.
		if(mDatabase == null) {
			mDatabase = mDbHelper.getWritableDatabase();
		}
			
		return mDatabase;
	}
	
	public void close() {
		if(mDatabase != null) {
			try{
				mDatabase.close();
			}catch(IllegalStateException e){
			}
			mDatabase = null;
		}
	}
}

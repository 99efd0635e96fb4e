/*
 * Opens the SQLite database lmmdb at schema version 1 and creates the single listitem table when
 * the database is first created.
 */
package com.lormezo.manager.storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DbHelper extends SQLiteOpenHelper {

	DbHelper(Context context) {
		super(context, "lmmdb", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		try
	        {
	            // create_date defaults to CURRENT_DATE, a YYYY-MM-DD text, so rows added on the
	            // same day tie when ListItemDao sorts by it.
	            db.execSQL("create table " +
	                    "listitem" + " (" +
	                    "_id" + " integer primary key autoincrement, " +
	                    "item_type" + " integer default 0, " +
	                    "name" + " text not null, " +
	                    "vnc_type" + " integer default 0, " +
	                    "os_type" + " integer default 1, " +
	                    "host" + " text default '', " +
	                    "port" + " integer default 0, " +
	                    "password" + " text default '', " +
	                    "create_date" + " date default CURRENT_DATE, " +
	                    "group_fk" + " integer default 0" + ")"
	                    );           
	        }
	        catch(SQLiteException ex)
	        {
	            // The error is logged, not rethrown, so the database opens without the table.
	            Log.e("Rowan", "Error during table creation: ", ex);
	        }

	}

	/**
	 * Raising the version passed to super would run this empty body and keep the old schema.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}
}

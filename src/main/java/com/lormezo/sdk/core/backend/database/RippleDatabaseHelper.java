/*
 * Defines the SQLite schema for saved remote connections in one table named connections, and keeps
 * older databases in step with it. SQLiteOpenHelper calls onCreate when no database file exists
 * yet. It calls onUpgrade when the stored version is lower than the one passed to the constructor.
 * The upgrade path replays a fixed list of column additions and does not branch on the old
 * version.
 */
package com.lormezo.sdk.core.backend.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class RippleDatabaseHelper extends SQLiteOpenHelper{
	/**
	 * The name and version 11 are handed to SQLiteOpenHelper. Raising the number is what makes an
	 * existing database run onUpgrade on its next open. The null argument selects the default
	 * cursor factory.
	 */
	RippleDatabaseHelper(Context context)
	{
		super(context, "rippledb", null, 11);
	}

	// Database creation SQL statement
	@Override
	public void onCreate(SQLiteDatabase db)
	{
		try
		{
			// Every column added by upgradeStatements also appears here, so a fresh install starts
			// with the columns that an upgraded one ends up with.
			db.execSQL("create table connections ("
				+ "_id integer primary key autoincrement, "
				+ "name text not null, "
				+ "host text key not null, "
				+ "port text not null, "
				+ "password text, "
				+ "mode integer, "
				+ "description text not null, "
				+ "encoder integer, "
				+ "allow_jpeg integer, "
				+ "copy_rect integer, "
				+ "cursor_position_x real, "
				+ "cursor_position_y real, "
				+ "ssh_host text, "
				+ "ssh_port int default 0, "
				+ "ssh_username text, "
				+ "ssh_password text, "
				+ "ssh_fingerprint text, "
				+ "ssh_usage int default 0, "
				+ " matrix_0 real, "
				+ " matrix_1 real, "
				+ " matrix_2 real, "
				+ " matrix_3 real, "
				+ " matrix_4 real, "
				+ " matrix_5 real, "
				+ " matrix_6 real, "
				+ " matrix_7 real, "
				+ " matrix_8 real, "
				+ "resolution_width integer, "
				+ "resolution_height integer, "
				+ "last_touched_date text, "
				+ "bpp integer not null default 16);"
				);
		}
		catch (SQLiteException e)
		{
			Log.e("SQLiteException", "Error during table creation: ", e);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		Log.w(getClass().getName(),
			"Upgrade db from " + oldVersion + " to " + newVersion);
		// Each statement runs whatever oldVersion is. An ALTER for a column that already exists
		// makes SQLite throw, the empty catch drops that error, and the loop goes on. For example,
		// a database that already has cursor_position_x still gains the later ssh columns.
		for (String statement : upgradeStatements)
			try
			{
				db.execSQL(statement);
			}
			catch (Exception e)
			{
			}
	}

	private static final String upgradeStatements[] = {
		"alter table connections add column cursor_position_x real;",
		"alter table connections add column cursor_position_y real;",
		"alter table connections add column matrix_0 real;",
		"alter table connections add column matrix_1 real;",
		"alter table connections add column matrix_2 real;",
		"alter table connections add column matrix_3 real;",
		"alter table connections add column matrix_4 real;",
		"alter table connections add column matrix_5 real;",
		"alter table connections add column matrix_6 real;",
		"alter table connections add column matrix_7 real;",
		"alter table connections add column matrix_8 real;",
		" alter table connections add column resolution_width integer;",
		" alter table connections add column resolution_height integer;",
		" alter table connections add column ssh_host text;",
		" alter table connections add column ssh_port int default 0;",
		" alter table connections add column ssh_username text;",
		" alter table connections add column ssh_password text;",
		" alter table connections add column ssh_fingerprint text;",
		" alter table connections add column ssh_usage int default 0;",
	};
}

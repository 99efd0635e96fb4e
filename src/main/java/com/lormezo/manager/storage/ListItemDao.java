/*
 * Reads and writes ListItem rows in the listitem table. open must run before any other method,
 * since it creates the helper and the writable database every query uses; close releases them.
 * save inserts or updates by id, findBy and findAll turn each row into a ListItem through
 * addFromCursor, and delete removes a row together with its type-1 rows.
 */
package com.lormezo.manager.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.lormezo.manager.model.ListItem;

import java.util.ArrayList;

public class ListItemDao {
	
	 private final Context context;
	 private DbHelper helper;
	 private SQLiteDatabase database;
	 
	 public ListItemDao(Context context) {
	        this.context = context;
	    }
	 
	 /**
	  * Columns are looked up by name, so projection order doesn't matter, but all ten names must
	  * be projected, as both queries here do.
	  */
	 private void addFromCursor(Cursor cursor, ArrayList<ListItem> list) {
	        list.add(new ListItem(cursor.getInt(cursor.getColumnIndex("_id")),
				cursor.getInt(cursor.getColumnIndex("item_type")),
				cursor.getString (cursor.getColumnIndex("name")),  
				cursor.getInt(cursor.getColumnIndex("vnc_type")), 
				cursor.getInt(cursor.getColumnIndex("os_type")), 
				cursor.getString(cursor.getColumnIndex("host")), 
				cursor.getInt(cursor.getColumnIndex("port")), 
				cursor.getString(cursor.getColumnIndex("password")), 
				cursor.getString(cursor.getColumnIndex("create_date")),
				cursor.getInt(cursor.getColumnIndex("group_fk"))));
	    }
	 
	 /**
	  * Only whether a row exists matters, so a single column is projected; moveToFirst is false on
	  * an empty result.
	  */
	 private boolean exists(String strId) {
	        Cursor cursor = database.query(
	        		"listitem",
	        		new String [] { "item_type"}, 
	                "_id = ?",
	                new String [] { String.valueOf(strId) },
	                null,
	                null,
	                null,
	                null
	                );
	        boolean exists = cursor.moveToFirst();
	        cursor.close();
	        return exists;
	    }
	 
	 /**
	  * _id and create_date are left out, so an insert gets a new autoincrement id and the date
	  * default, and an update keeps both. The port goes in as a string, which the integer column
	  * stores as a number, e.g. "5900" as 5900.
	  */
	 public ContentValues toValues(ListItem item) {
	        ContentValues values = new ContentValues();
	        values.put("item_type", item.getItemType());
	        values.put("name", item.getName());
	        values.put("vnc_type", item.getVncType()); 
	        values.put("os_type", item.getOsType());
	        values.put("host", item.getHost());
	        values.put("port", item.getPort()+"");
	        values.put("password", item.getPassword()); 
	        values.put("group_fk", item.getGroupId());
	        return values;
	    }
	
	 public ListItemDao open() {
	        helper = new DbHelper(context);
	        database = helper.getWritableDatabase();
	        return this;
	    }
	 
	 public String insert(ContentValues values) {
	       
		 // SQLiteDatabase.insert returns -1 on failure, which comes back as "-1".
		 return  database.insert("listitem", null, values)+"";
	       
	        
	    }
	 
	 public String save(String id, ListItem item) {
	        
		 // exists runs outside the try, so its exceptions reach the caller. A null id becomes
		 // "null" through String.valueOf, matches no row, and leads to an insert.
		 boolean exists = exists(id);
		 ContentValues values = toValues(item);	       
		 String strId = id;

		 try
	        {
	            if(exists){
	            	database.update("listitem", values, "_id = ?", new String[] { String.valueOf(id) });
	            	strId = id;
	            }else
	            	strId = database.insert("listitem", null, values)+"";
	        
	        }
	        catch(Exception e)
	        {
	            Log.e("Rowan", "Could update connection with item! Check updateListItem(...) method!");
	        }

		 	// Returns the given id after an update or a logged exception, and the new row id after
		 	// an insert, which is "-1" if the insert failed.
		 	return strId;
	        
	    }
	 
	 /**
	  * Only value is bound as a parameter; columnName goes into the SQL text as written, so it
	  * must name a table column. The newest create_date comes first.
	  */
	 public ArrayList<ListItem> findBy(String columnName, String value) {
	        ArrayList<ListItem> data = new ArrayList<ListItem>();
	        Cursor cursor = database.query("listitem",
	                new String[] {"_id", "item_type", "name",
	        		"vnc_type", "os_type", "host",
	        		"port","password", "create_date", "group_fk"},
	                columnName + " = ?",
	                new String[] { String.valueOf(value) }, null, null,
	                "create_date DESC", null);

	        if (cursor.moveToFirst()) {
	            do {
	                addFromCursor(cursor, data);
	            } while (cursor.moveToNext());
	        }
	        cursor.close();

	        return data;
	    }
	 
	 public void delete(String id) {
	        // Example: delete("5") removes row 5, then every item_type 1 row whose group_fk is 5;
	        // the second delete runs even when the first matched nothing.
	        database.delete("listitem", 
	        		"_id=?", new String[] { String.valueOf(id) });
	        database.delete("listitem", 
	        		"group_fk=? and item_type=1", new String[] { String.valueOf(id) });
	    }
	 
	 public void close() {
	        helper.close();
	    }
	 
	 public ArrayList<ListItem> findAll() {
	        ArrayList<ListItem> data = new ArrayList<ListItem>();
	        // Sorted by create_date ascending, oldest first, the reverse of findBy.
	        Cursor cursor = database.query(
	        		"listitem",
	                new String[] {
	        		"_id",
	        		"item_type", 
	        		"name",
	        		"vnc_type", 
	        		"os_type", 
	        		"host",
	        		"port", 
	        		"password", 
	        		"create_date",
	        		"group_fk"},
	                null, 
	                null, 
	                null, 
	                null,
	                "create_date",
	                null);

	        if (cursor.moveToFirst()) {
	            do {
	                addFromCursor(cursor, data);
	            } while (cursor.moveToNext());
	        }
	        cursor.close();

	        return data;
	    }
}

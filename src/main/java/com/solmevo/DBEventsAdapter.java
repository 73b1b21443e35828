/*
 * Queues events as JSON rows and hands them out in batches. generateDataEventsString gives the id
 * of the last row and a JSON array of up to 50 oldest events, and cleanupEvents with that id then
 * deletes them. Any failure during construction leaves db null, so later calls fail inside their
 * own catch blocks.
 */
package com.solmevo;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.solmevo.Other.DatabaseHelper;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DBEventsAdapter {

	public static final String KEY_ID = "_id";
	public static final String KEY_DATA = "data";
	public static final String KEY_CREATED_AT = "created";
	private SQLiteDatabase db;
	private DatabaseHelper dbHelper;

	public DBEventsAdapter(Context context) {
		try {
			dbHelper = new DatabaseHelper(context);
			db = dbHelper.getWritableDatabase();
		} catch (Exception e) {
			db = null;
		}
	}

	/**
	 * Returns the total row count after the insert, or -1 if anything fails, in which case the
	 * helper is closed.
	 */
	public int addEvent(HashMap<String, String> datas) {
		String tableName = DatabaseHelper.Table.EVENTS.getName();
		int count = -1;
		Cursor c = null;
		try {
			ContentValues cv = new ContentValues();
			cv.put(KEY_DATA, new JSONObject(datas).toString());
			// Seconds since the epoch; it becomes each event's "date" on output.
			cv.put(KEY_CREATED_AT, System.currentTimeMillis() / 1000);
			db.insert(tableName, null, cv);
			c = db.rawQuery("SELECT COUNT(*) FROM " + tableName, null);
			c.moveToFirst();
			count = c.getInt(0);
			c.close();
		} catch (Exception e) {
			if (c != null) {
				c.close();
			}
			this.close();
		}
		return count;
	}

	public void close() {
		if (dbHelper != null) {
			dbHelper.close();
		}
	}

	public void cleanupEvents(String last_id) {
		String tableName = DatabaseHelper.Table.EVENTS.getName();
		try {
			db.delete(tableName, KEY_ID + " <= " + last_id, null);
		} catch (Exception e) {
			this.close();
		}
	}

	public String[] generateDataEventsString() {
		String tableName = DatabaseHelper.Table.EVENTS.getName();
		String data = null;
		String last_id = null;
		String[] ss = null;
		try {
			Cursor c = db.rawQuery("SELECT * FROM " + tableName + " ORDER BY " + KEY_CREATED_AT + " ASC LIMIT 50", null);
			JSONArray arr = new JSONArray();
			while (c.moveToNext()) {
				// The id comes from the last row in the batch even if its data fails to parse;
				// rows with unparsable data are left out of the array.
				if (c.isLast()) {
					last_id = c.getString(c.getColumnIndex(KEY_ID));
				}
				try {
					JSONObject j = new JSONObject(c.getString(c.getColumnIndex(KEY_DATA)));
					j.put("date", c.getString(c.getColumnIndex(KEY_CREATED_AT)));
					arr.put(j);
				} catch (JSONException e) {
				}
			}
			c.close();
			if (arr.length() > 0) {
				data = arr.toString();
			}
		} catch (Exception e) {
			last_id = null;
		}
		// Null for an empty table or any failure.
		if ((last_id != null) && (data != null)) {
			ss = new String[2];
			ss[0] = last_id;
			ss[1] = data;
		}
		return ss;
	}
}

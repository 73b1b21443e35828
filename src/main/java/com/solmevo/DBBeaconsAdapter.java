/*
 * Reads and writes the beacons table through a writable database that open() creates and close()
 * releases; every query and update needs open() first. Availability is a cooldown held in
 * date_available as a "yyyy-MM-dd HH:mm:ss" string. New rows start at time zero so they are
 * available at once, and setBeaconShowed moves the value into the future. The enabled and
 * available queries compare it with the current time as text, which orders correctly because each
 * field is zero-padded and largest unit first.
 */
package com.solmevo;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.solmevo.Other.DatabaseHelper;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DBBeaconsAdapter {

	public static final String KEY_ID = "_id";
	public static final String KEY_UUID = "uuid";
	public static final String KEY_MAJOR = "major";
	public static final String KEY_MINOR = "minor";
	public static final String KEY_ENABLED = "enabled";
	public static final String KEY_MESSAGE = "message";
	public static final String KEY_REDIRECT = "redirect";
	public static final String KEY_DISTANCE = "distance";
	public static final String KEY_LATITUDE = "latitude";
	public static final String KEY_LONGITUDE = "longitude";
	public static final String KEY_TIMEOUT = "timeout";
	public static final String KEY_DATE_AVAILABLE = "date_available";
	final String tableName = DatabaseHelper.Table.BEACONS.getName();
	private DatabaseHelper dbHelper;
	private SQLiteDatabase database;
	private Context context;

	public DBBeaconsAdapter(Context c) {
		context = c;
	}

	public DBBeaconsAdapter open() throws SQLException {
		dbHelper = new DatabaseHelper(context);
		database = dbHelper.getWritableDatabase();
		return this;
	}

	public void close() {
		// Requires a prior open(), since dbHelper is set only there.
		dbHelper.close();
	}

	public boolean disableAllBeacons() {
		ContentValues updateValues = new ContentValues();
		updateValues.put(KEY_ENABLED, 0);
		// No WHERE clause, so every row is disabled; returns false when the table is empty.
		return database.update(tableName, updateValues, null, null) > 0;
	}

	/**
	 * timeout is in minutes: 30 at 10:00 makes the row available again at 10:30; zero or a
	 * negative value pushes it 100 years ahead, in effect showing it once.
	 */
	public boolean setBeaconShowed(int _id, int timeout) {
		Calendar calendar = Calendar.getInstance();
		if (timeout > 0) {
			calendar.add(Calendar.MINUTE, timeout);
		} else {
			calendar.add(Calendar.YEAR, 100);
		}
		ContentValues updateValues = new ContentValues();
		updateValues.put(KEY_DATE_AVAILABLE, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(calendar.getTime()));
		return database.update(tableName, updateValues, KEY_ID + "=" + _id, null) > 0 ? true : false;
	}

	private ContentValues createContentValues(int _id, boolean active, String uuid, int major, int minor, double longitude, double latitude, String message, String redirect, String distance, int timeout) {
		ContentValues values = new ContentValues();
		values.put(KEY_ID, _id);
		values.put(KEY_UUID, uuid);
		values.put(KEY_MAJOR, major);
		values.put(KEY_MINOR, minor);
		values.put(KEY_ENABLED, active ? 1 : 0);
		values.put(KEY_MESSAGE, message);
		values.put(KEY_REDIRECT, redirect);
		values.put(KEY_DISTANCE, distance);
		values.put(KEY_LATITUDE, latitude);
		values.put(KEY_LONGITUDE, longitude);
		values.put(KEY_TIMEOUT, timeout);
		// Time zero formatted in the local time zone, which lies before any current time, so a new
		// row passes the availability check immediately.
		values.put(KEY_DATE_AVAILABLE, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(0)));
		return values;
	}

	public Cursor getAllBeacons() {
		// Includes disabled and cooling-down rows, and unlike the other beacon queries returns no
		// message column.
		return database.query(tableName, new String[] { KEY_ID, KEY_UUID, KEY_MAJOR, KEY_MINOR, KEY_DATE_AVAILABLE, KEY_LATITUDE, KEY_LONGITUDE, KEY_ENABLED, KEY_TIMEOUT }, null, null, null, null, null);
	}

	public Cursor getAllBeaconsEnabled() {
		Calendar calendar = Calendar.getInstance();
		// Enabled rows whose cooldown has passed; the beacon service uses this both for its
		// in-area check and to choose the regions it ranges.
		return database.query(tableName, new String[] { KEY_ID, KEY_UUID, KEY_MAJOR, KEY_MINOR, KEY_DATE_AVAILABLE, KEY_LONGITUDE, KEY_LATITUDE, KEY_ENABLED, KEY_TIMEOUT, KEY_MESSAGE }, KEY_ENABLED + " = 1 AND " + KEY_DATE_AVAILABLE + " <= '" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(calendar.getTime()) + "' ", null, null, null, null);
	}

	public Cursor getBeaconAvailable(String uuid, int major, int minor) {
		Calendar calendar = Calendar.getInstance();
		// The UUID is matched with LIKE and surrounding wildcards, so any stored UUID containing
		// the scanned one matches, and SQLite LIKE ignores ASCII case; the limit "1" returns at
		// most one row.
		return database.query(tableName, new String[] { KEY_ID, KEY_UUID, KEY_MAJOR, KEY_MINOR, KEY_DATE_AVAILABLE, KEY_LATITUDE, KEY_LONGITUDE, KEY_ENABLED, KEY_TIMEOUT, KEY_MESSAGE, KEY_DISTANCE }, KEY_UUID + " like ? AND " + KEY_MAJOR + " = " + major + " AND " + KEY_MINOR + " = " + minor + " AND " + KEY_DATE_AVAILABLE + " <= ? ", new String[] { "%" + uuid + "%", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(calendar.getTime()) }, null, null, null, " 1");
	}

	public Cursor getBeaconDetails(int _id) {
		return database.query(tableName, new String[] { KEY_ID, KEY_MESSAGE, KEY_REDIRECT }, KEY_ID + " = " + _id, null, null, null, null);
	}

	/**
	 * Leaves date_available untouched, so an update keeps any running cooldown.
	 */
	public boolean updateBeacon(int _id, boolean active, String uuid, int major, int minor, double longitude, double latitude, String message, String redirect, String distance, int timeout) {
		ContentValues updateValues = new ContentValues();
		updateValues.put(KEY_UUID, uuid);
		updateValues.put(KEY_ENABLED, active ? 1 : 0);
		updateValues.put(KEY_MAJOR, major);
		updateValues.put(KEY_MINOR, minor);
		updateValues.put(KEY_LATITUDE, latitude);
		updateValues.put(KEY_LONGITUDE, longitude);
		updateValues.put(KEY_MESSAGE, message);
		updateValues.put(KEY_REDIRECT, redirect);
		updateValues.put(KEY_DISTANCE, distance);
		updateValues.put(KEY_TIMEOUT, timeout);
		return database.update(tableName, updateValues, KEY_ID + "=" + _id, null) > 0;
	}

	public long addBeacon(int _id, boolean active, String uuid, int major, int minor, double longitude, double latitude, String message, String redirect, String distance, int timeout) {
		ContentValues initialValues = createContentValues(_id, active, uuid, major, minor, longitude, latitude, message, redirect, distance, timeout);
		// insertOrThrow raises SQLException on failure instead of returning -1.
		return database.insertOrThrow(tableName, null, initialValues);
	}
}

/*
 * Opens the app's private SQLite database and creates its beacons and events tables from the DDL
 * strings below. The Table enum supplies the table names for both the create statements and the
 * drop statements.
 */
package com.solmevo.Other;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/*
 * Classe helper per la gestione (creazione, eliminazione, sostituzione) del 
 * database privato dell'applicazione
 */
public class DatabaseHelper extends SQLiteOpenHelper{

	//Enum che definisce l'insieme delle tabelle del database
	
	public enum Table{
		BEACONS("beacons"),
		EVENTS("events");
		
		private final String mTableName;
		
		Table(String name){
			mTableName = name;
		}
		
		public String getName(){
			return mTableName;
		}
	}
	
	public static final String DATABASE_NAME= "appsbuilder.db";
	
	/**
	 * When this number is raised, SQLiteOpenHelper calls onUpgrade on databases created with an
	 * older version.
	 */
	private static final int DATABASE_VERSION = 2;
	
	/**
	 * Each event row gets an auto-incremented id plus required data and created columns.
	 */
	private static final String CREATE_EVENTS_TABLE =  "CREATE TABLE "
		    + Table.EVENTS.getName() + " ( _id INTEGER PRIMARY KEY AUTOINCREMENT, "
		    + "data STRING NOT NULL, "
		    + "created INTEGER NOT NULL"
		    + ");";
	
	private static final String CREATE_BEACONS_TABLE =  "CREATE TABLE "
		    + Table.BEACONS.getName() + " ( _id INTEGER PRIMARY KEY, "
		    + "uuid TEXT, "
		    + "major INTEGER, "
		    + "minor INTEGER, "
		    + "enabled INTEGER, "
		    + "date_available DATETIME, "
		    + "longitude DOUBLE, "
		    + "latitude DOUBLE, "
		    + "timeout INTEGER, "
		    + "message TEXT NOT NULL, "
		    + "redirect TEXT NOT NULL, "
		    + "distance TEXT NOT NULL"
		    + ");";
	
	public DatabaseHelper(Context c){
		super(c, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db){
		db.execSQL(CREATE_BEACONS_TABLE);
		db.execSQL(CREATE_EVENTS_TABLE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion){
		// Cancello le vecchie tabelle se esistono
	    db.execSQL("DROP TABLE IF EXISTS " + Table.EVENTS.getName());
	    // An upgrade drops both tables and recreates them empty, so all stored beacons and events
	    // are lost on any version change.
	    db.execSQL("DROP TABLE IF EXISTS " + Table.BEACONS.getName());

	    // E le ricreo
	    onCreate(db);		
	}
}

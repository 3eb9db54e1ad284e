package com.zaltefen.SolAndroid.Database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DatabaseHandler extends SQLiteOpenHelper {
	
	/**
	 * Changing this number from the one stored on the device triggers onUpgrade.
	 */
	public static final int DATABASE_VERSION = 6;
    public static final String DATABASE_NAME = "SOL";
    public static final String TABLE_NAME = "known_devices";
	
	public DatabaseHandler(Context context) 
	{
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

	/*
	 * Called when the database is created for the FIRST TIME.
	 * If a database already exists on disk with the same DATABASE_NAME, this method will NOT be called.
	 * */
	@Override
	public void onCreate(SQLiteDatabase db) 
	{
		Log.e("bcl", "Database onCreate!");
		
		String createTableKnownDevices = "CREATE TABLE IF NOT EXISTS known_devices(id INTEGER PRIMARY KEY, name TEXT, autoconnect INTEGER, "
				+ "pin TEXT, ble_serial TEXT, sol_serial TEXT, manufacturer TEXT, model_num TEXT, firmware_version TEXT)";
		
		db.execSQL(createTableKnownDevices);
	}

	/**
	 * Any version change drops the table. All stored names, PINs and autoconnect flags are lost,
	 * and an empty table is created again.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) 
	{
		Log.e("bcl", "Database onUpgrade!");
		
		db.execSQL("DROP TABLE IF EXISTS known_devices");
		
		// Recreate new database:
	    onCreate(db);
	}
}

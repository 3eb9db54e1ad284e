/*
 * Reads and writes rows of the known_devices table created by DatabaseHandler, matching rows by
 * the sol_serial column. Each query or write method opens the database through openDB and runs its
 * statement. It then closes the database with closeDB before returning, so callers never open
 * anything first. Rows are read into SolDevice objects that carry only name, autoconnect and
 * sol_serial. Update and delete methods return the affected row count, where 0 means no row had
 * the serial.
 */
package com.zaltefen.SolAndroid.Database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.zaltefen.SolAndroid.Helpers.SolDevice;

import java.util.ArrayList;

public class DevicesDS 
{
	// Database fields
	private SQLiteDatabase database;
	private DatabaseHandler handler;

	/**
	 * Creating the helper does not touch the disk; the file is opened or created on the first
	 * openDB.
	 */
	public DevicesDS(Context context) 
	{
		handler = new DatabaseHandler(context);
	}
	  
	/**
	 * getWritableDatabase also runs DatabaseHandler's onCreate or onUpgrade when the file is new
	 * or holds an older version.
	 */
	public void openDB() 
	{
		try
		{
			database = handler.getWritableDatabase();
		}
		catch(SQLException ex)
		{
			Log.e("bcl", "Error in opening the DB!");
		}
	}
	  
	public void close() 
	{
	    handler.close();
	}
	
	/**
	 * Closes only the handle from the last openDB; every data method below calls this itself
	 * before returning.
	 */
	public void closeDB()
	{
		database.close();
	}
	
	/**
	 * Returns every row in a new list; an empty table gives an empty list, not null. Cursor
	 * indexes 0 to 2 follow the SELECT order: name, autoconnect, sol_serial.
	 */
	public ArrayList<SolDevice> getDevices()
	{
		ArrayList<SolDevice> knownDevices = new ArrayList<SolDevice>();
		SolDevice knownDevice = null;
		
		openDB();
		
		// Query database for devices:
		String getDevices = "SELECT name, autoconnect, sol_serial FROM " + DatabaseHandler.TABLE_NAME;
		Cursor cursor = database.rawQuery(getDevices, null);
		
		// moveToFirst is false for an empty result, which skips the do-while so no empty cursor is
		// read.
		if (cursor.moveToFirst()) 
        {
            do 
            {
            	knownDevice = new SolDevice();
            	
            	knownDevice.setName(cursor.getString(0));
            	knownDevice.setAutoconnect(cursor.getInt(1));
            	knownDevice.setSolSerial(cursor.getString(2));
            	
            	knownDevices.add(knownDevice);
            }
            while (cursor.moveToNext());
        }
		
		Log.w("bcl", "Devices fetched from DB: " + knownDevices.size());
		
		cursor.close();
		closeDB();
		return knownDevices;
	}
	
	/**
	 * Uses the same mapping as getDevices, but only for rows whose autoconnect is 1; rows with 0
	 * or null are left out.
	 */
	public ArrayList<SolDevice> getAutoconnectDevices()
	{
		ArrayList<SolDevice> knownDevices = new ArrayList<SolDevice>();
		SolDevice knownDevice = null;
		
		openDB();
		
		// Query database for devices:
		String getDevices = "SELECT name, autoconnect, sol_serial FROM " + DatabaseHandler.TABLE_NAME + " WHERE autoconnect = 1";
		Cursor cursor = database.rawQuery(getDevices, null);
		
		if (cursor.moveToFirst()) 
        {
            do 
            {
            	knownDevice = new SolDevice();
            	
            	knownDevice.setName(cursor.getString(0));
            	knownDevice.setAutoconnect(cursor.getInt(1));
            	knownDevice.setSolSerial(cursor.getString(2));
            	
            	knownDevices.add(knownDevice);
            }
            while (cursor.moveToNext());
        }
		
		Log.w("bcl", "Devices fetched from DB: " + knownDevices.size());
		
		cursor.close();
		closeDB();
		return knownDevices;
	}
	
	/**
	 * True only when the first matching row's autoconnect is exactly 1; an unknown serial gives
	 * false.
	 */
	public boolean isAutoconnectDevice(String serial)
	{
		boolean isAutoconnect = false;
		
		openDB();
		
		String query = "SELECT autoconnect FROM " + DatabaseHandler.TABLE_NAME + " WHERE sol_serial = ?";
		String[] queryParams = new String[]{serial};
		
		// The serial is bound as a ? argument instead of being joined into the SQL text, so quotes
		// in it cannot change the query.
		Cursor dbCursor = database.rawQuery(query, queryParams);
		
		if(dbCursor.moveToFirst())
			if(dbCursor.getInt(0) == 1)
				isAutoconnect = true;
		
		dbCursor.close();
		closeDB();
		
		return isAutoconnect;
	}
	
	/**
	 * Deletes all rows with the serial and returns how many went, 0 if none matched.
	 */
	public int deleteDevice(String solSerial)
	{
		int affectedRows = 0;
		
		openDB();
		
		String where = "sol_serial = ?";
		String[] whereArgs = new String[]{solSerial};
		
		affectedRows = database.delete(DatabaseHandler.TABLE_NAME, where, whereArgs);
		
		closeDB();
		
		return affectedRows;
	}
	
	/**
	 * Writes the opposite of the flag carried by the passed device, not of the stored value. A
	 * device holding 0 writes 1, and any other value writes 0. The passed object is not changed.
	 */
	public int setAutoconnect(SolDevice device)
	{
		int affectedRows = 0;
		
		openDB();
		
		ContentValues updateData = new ContentValues();
		
		// Flip the stored autoconnect state
		if(device.getAutoconnect() == 0)
			updateData.put("autoconnect", 1);
		else
			updateData.put("autoconnect", 0);
		
		String where = "sol_serial = ?";
		String[] whereArgs = new String[]{device.getSolSerial()};
		
		affectedRows = database.update(DatabaseHandler.TABLE_NAME, updateData, where, whereArgs); 
		
		if(affectedRows > 0)
		{
			Log.i("bcl", "Autoconnect set to " + device.getSolSerial() + "!");
		}

		closeDB();
		return affectedRows;
	}
	
	/**
	 * Picks update or insert by first looking up the serial. An update overwrites autoconnect with
	 * the device's own value and leaves pin untouched. An insert stores autoconnect as true, which
	 * SQLite keeps as 1, and leaves pin null.
	 */
	public void addDevice(SolDevice device)
	{					
		openDB();
		
		// Check if we have already seen this device
		String query = "SELECT * FROM " + DatabaseHandler.TABLE_NAME + " WHERE sol_serial = ?";
		String[] queryParams = new String[]{device.getSolSerial()};
		
		Cursor dbCursor = database.rawQuery(query, queryParams);
		
		ContentValues newValues = new ContentValues();
		
		newValues.put("name", device.getName());
		newValues.put("ble_serial", device.getBleSerial());
		newValues.put("sol_serial", device.getSolSerial());
		newValues.put("manufacturer", device.getManufacturer());
		newValues.put("model_num", device.getModelNumber());
		newValues.put("firmware_version", device.getFirmwareVersion());
		
		if(dbCursor.moveToFirst())
		{
			// Since we are updating the table, we must preserve 'autoconnect', if the device is in the DB:
			
			// 1. Write the current 'autoconnect' state
			newValues.put("autoconnect", device.getAutoconnect());
						    
			// Column which will be restricted
		    String where = "sol_serial = ?";
		    String[] whereArgs = new String[]{device.getSolSerial()};
		       
		    database.update(DatabaseHandler.TABLE_NAME, newValues, where, whereArgs);
		    
		    Log.i("bcl", "Device " + device.getName() + " has been successfully updated!");
		}
		else
		{
			newValues.put("autoconnect", true);
			database.insert(DatabaseHandler.TABLE_NAME, null, newValues);
			Log.i("bcl", "Device " + device.getName() + " has been successfully added!");
		}   
		
		dbCursor.close();
		closeDB();
	}
	
	/**
	 * Parses the stored pin text as an int. It returns 0 when the serial is unknown or the pin is
	 * null, as for a device added but never given a pin.
	 */
	public int getDevicePin(String solSerial)
	{
		int pin = 0;
		
		openDB();
		
		String query = "SELECT pin FROM " + DatabaseHandler.TABLE_NAME + " WHERE sol_serial = ?";
		String[] queryParams = new String[]{solSerial};
		
		Cursor dbCursor = database.rawQuery(query, queryParams);
		
		Log.w("bcl", "Getting device PIN...");
		
		if(dbCursor.moveToFirst())
		{
			if(dbCursor.getString(0) != null)
				pin = Integer.parseInt(dbCursor.getString(0));
		}
		
		dbCursor.close();
		closeDB();
		
		return pin;
	}
	
	/* Set entered PIN for the device with the given serial */
	public int setPinForDevice(String solSerial, int pin)
	{
		int affectedRows = 0;
		
		openDB();
		
		ContentValues updateData = new ContentValues();
		updateData.put("pin", ""+pin);
		
		String where = "sol_serial = ?";
		String[] whereArgs = new String[]{solSerial};
		
		// Send an update query to the DB:
		affectedRows = database.update(DatabaseHandler.TABLE_NAME, updateData, where, whereArgs); 
		
		if(affectedRows > 0)
			Log.i("bcl", "PIN saved for " + solSerial);
		
		closeDB();
		
		return affectedRows;
	}
	
	public int renameDevice(String solSerial, String newName)
	{
		int affectedRows = 0;
		
		openDB();
		
		ContentValues updateData = new ContentValues();
		// Joining with "" turns a null name into the text "null" rather than SQL NULL.
		updateData.put("name", ""+newName);
		
		String where = "sol_serial = ?";
		String[] whereArgs = new String[]{solSerial};
		
		// Send an update query to the DB:
		affectedRows = database.update(DatabaseHandler.TABLE_NAME, updateData, where, whereArgs); 
		
		if(affectedRows > 0)
			Log.i("bcl", "Name saved for " + solSerial);
		
		closeDB();
		
		return affectedRows;
	}
}

package com.zaltefen.SolAndroid.Communication;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.zaltefen.SolAndroid.Database.DevicesDS;
import com.zaltefen.SolAndroid.Helpers.SolConstants;
import com.zaltefen.SolAndroid.Helpers.SolDevice;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Background service which scans for bluetooth LE devices, connects to them and transmits commands. 
 */

public class BLEConnection extends Service
{
	// Log tag
	private static final String TAG = "bcl";

	// Local binder
	public class LocalBinder extends Binder
	{
		public BLEConnection getService() {return BLEConnection.this;}
	}

	// Local parameters
	private BluetoothManager manager = null;					// Android Ble manager
	private BluetoothAdapter adapter = null;					// Android BLE adapter
	private BluetoothDevice connected_device = null;			// Android BLE device connected
	private BluetoothGatt c_gatt = null;						// Connected device GATT
	private Handler mHandler;									// Handler
	private String disconnected_device_serial = "";				// Serial of device that just disconnected
	ArrayList<SolDevice> devices = null;						// List of discovered devices
	private final IBinder mBinder = new LocalBinder();			// Local binder
	private Timer scanTimer;									// Scan timer
	private SolDevice connected_device_info;					// Detailed info on connected device
	private int SYNCFLAG = 0;									// Sync flag (with main activity)
	private Timer waitForScanTimer;									// Timer to periodically re-start scanning
	private ArrayList<SolDevice> autoconnectDevices;		// List of devices to auto-connect to found on db

	// Flags
	private boolean TRY_AUTOCONNECT_FLAG = false;				// Autoconnection flag (normal devices)
	private boolean DISCOVER_FLAG  = false;						// Discover flag
	private boolean BACKGROUND_FLAG = false;					// Background flag (auto-reconnection)
	private int reconnectFailureTimes = 0;							// Disconnection times

	// Intent filter to handle incoming command send requests
	private static IntentFilter bleIntentFilter;
    private static IntentFilter getFilter()
    {
        if (bleIntentFilter == null)
        {
        	bleIntentFilter = new IntentFilter();
        	bleIntentFilter.addAction("com.zaltefen.SolAndroid.BLE_SEND_ARRAY");
        }

        return bleIntentFilter;
    }

	// Set sync flag value
	public void setSyncFlag (int value) {SYNCFLAG = value;}

	// Enable auto-connect flag
	public void setTryAutoconnect(boolean value, ArrayList<SolDevice> devicesToAutoconnect)
	{
		TRY_AUTOCONNECT_FLAG = value;

		if (devicesToAutoconnect == null || devicesToAutoconnect.isEmpty())
		{
			DISCOVER_FLAG = true;
		}
		else
		{
			autoconnectDevices = devicesToAutoconnect;
		}
	}
		
	// Write command to characteristic of device, using appropriate syntax
	public int writeCommandToCharacteristics(byte[] command)
	{
		if (c_gatt == null)
		{
			// Print on log
			Intent logIntent = new Intent("com.zaltefen.SolAndroid.WRITE_LOG");
			logIntent.putExtra("com.zaltefen.SolAndroid.LOG_CONTENT", "GATT NULL on write command!");
			sendBroadcast(logIntent);

			return 0;
		}
		else
		{
			// Print on log
			StringBuilder sb = new StringBuilder();
			sb.append("writeCommandToCharacteristics. ");
			sb.append("GATT " + c_gatt.toString() + ", ");
			sb.append("total service num: " + c_gatt.getServices().size() + "\n");
			Intent logIntent = new Intent("com.zaltefen.SolAndroid.WRITE_LOG");
			logIntent.putExtra("com.zaltefen.SolAndroid.LOG_CONTENT", sb.toString());
			sendBroadcast(logIntent);

			// Sending command to characteristic. Before services are discovered there is no service
			// yet, and the command is dropped, as a write the stack refuses is.
			BluetoothGattService solService = c_gatt.getService(SolConstants.SERVICE_UUID);
			if (solService == null) {return 1;}
			BluetoothGattCharacteristic solCharacteristic = solService.getCharacteristic(SolConstants.CHARACTERISTIC_UUID);
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
			String currentDateandTime = sdf.format(new Date());
			Log.i(TAG, currentDateandTime + " /// " + "SENDING array: " + Arrays.toString(command));
			solCharacteristic.setValue(command);
			c_gatt.writeCharacteristic(solCharacteristic);

			return 1;
		}
	}

	// -- BLE FUNCTIONS
	
	// Initial initialization
	public void onCreate()
	{
		super.onCreate();

		// Intent receiver to execute actions coming from the activity
		ContextCompat.registerReceiver(this, receiver, getFilter(), ContextCompat.RECEIVER_NOT_EXPORTED);
		devices = new ArrayList<SolDevice>();					// List of discovered devices
		mHandler = new Handler(Looper.getMainLooper());	// Initialize handler
		Log.w(TAG, "Connection ready!");

		// Initialize Bluetooth manager and adapter
		if (manager == null)
		{
			manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (manager == null)
            {
                Toast.makeText(this, "Unable to initialize BluetoothManager.", Toast.LENGTH_SHORT).show();
                return;
            }
        }

        adapter = manager.getAdapter();
        if (adapter == null)
        {
            Toast.makeText(this, "Unable to initialize BluetoothAdapter.", Toast.LENGTH_SHORT).show();
        }
    }

	// Return connected device
    public BluetoothDevice getConnectedDevice()
	{
        if (c_gatt != null)
        {
            return c_gatt.getDevice();
        }
        else
        {
            return null;
        }
    }
    
    // Scan for devices
    public void bclScan(int wait)
    {
    	if(!disconnected_device_serial.equals(""))
		{
			reconnectFailureTimes += 1;
			Log.w(TAG, "Reconnect attempt: " + reconnectFailureTimes);
		}
		// -- Start scan
    	Log.w(TAG, "Scanning started...");
    	DISCOVER_FLAG = true;
    	devices.clear();

		// Check if Bluetooth adapter ON
		if (adapter != null)
		{
			if (adapter.getState() == BluetoothAdapter.STATE_OFF || adapter.getState() == BluetoothAdapter.STATE_TURNING_OFF)
			{
				Log.e(TAG, "Adapter OFF");
			}
			else
			{
				startScan();
			}
		}
		else
		{
			Log.e(TAG, "Adapter OFF");
		}

		// Stop scan after 30 seconds
		scanTimer = new Timer();
		scanTimer.schedule(new ScannerTask(), 30000);

		// Send "scan started" signal back to activity
		Intent intent = new Intent("com.zaltefen.SolAndroid.BLE_SCAN_STARTED");
		sendBroadcast(intent);
	}

	// Disconnect the BLE stack from currently connected device
    public void bclDisconnect()
    {
        if(c_gatt != null)
        {
            c_gatt.disconnect();
        }

        connected_device = null;
    }

	// Get ASCII value of byte object
    public static String getAsciiValue(byte[] chararray)
	{
        String asciiValue;

        if(chararray != null)
        {
            asciiValue = new String(chararray);
        }
        else
        {
            asciiValue = "";
        }

        return asciiValue;
    }
    
	// Connect to a specific device
	public void bclConnect(final BluetoothDevice device)
	{
		final String name = device.getName();
		mHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				// Stop scan first
				if (adapter.isDiscovering()) {stopScan();}

				// Connect to GATT
                Log.w(TAG, "Connecting to peripheral " + name);
				c_gatt = device.connectGatt(BLEConnection.this, false, mGattCallback);

				// Send "Connection started" signal back to activity
				Intent intent = new Intent("com.zaltefen.SolAndroid.BLE_CONNECTION_STARTED");
				sendBroadcast(intent);
			}
		});
	}

	// Stop scanning
    public void stopScan()
	{
        if(adapter != null)
        {
            adapter.stopLeScan(mLeScanCallback);
        }

        if(scanTimer != null)
        {
            scanTimer.cancel();
        }
		
		DISCOVER_FLAG = false;
		Log.w(TAG, "Scanning stopped.");

		// Signal activity
		Intent intent = new Intent("com.zaltefen.SolAndroid.ACTION_STOP_SCAN");
		sendBroadcast(intent);

		// If in between auto-reconnecting, and reconnect attempts < 3, restart scan
		// If reconnect attempts reach 3, stop background reconnection
        if(!disconnected_device_serial.equals(""))
		{
			if(reconnectFailureTimes >= 3)
			{
				// Hide the progress bar
				intent = new Intent("com.zaltefen.SolAndroid.HIDE_CONNECT_DIALOG");
				sendBroadcast(intent);

				disconnected_device_serial = "";
				reconnectFailureTimes = 0;
				if (TRY_AUTOCONNECT_FLAG) {bclScan(0);}
			}
			else
			{
				bclScan(0);
			}
		}
		else
		{
			// Stop timer
			if (waitForScanTimer != null) {waitForScanTimer.cancel();}

			// If autoconnecting, re-scan
			if (TRY_AUTOCONNECT_FLAG && connected_device == null)
			{
				Log.w(TAG, "Waiting...");
				waitForScanTimer = new Timer();
				waitForScanTimer.schedule(new WaitForScanTask(), 30000);
			}
		}

    }

	// Start actual scan
	public void startScan()
	{
		// -- Start scan
		if(adapter.isDiscovering())
		{
			Log.e(TAG, "Adapter discovering, stopping...");
			adapter.stopLeScan(mLeScanCallback);
		}
		adapter.startLeScan(mLeScanCallback);

		// Send "scan started" signal back to activity
		Intent intent = new Intent("com.zaltefen.SolAndroid.ACTION_START_SCAN");
		sendBroadcast(intent);
	}

	// Force disconnect
	public void forceDisconnect()
	{
		mGattCallback.onConnectionStateChange(c_gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
	}
	
    // --- BLE CALLBACKS

	// Called when scanning for LE devices
    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback()
    {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord)
        {
			// Check if scanRecord is valid
			if(scanRecord.length > 0)
			{
				// Filter devices by SOL pattern by reading advertising info only
				byte[] typeArray = new byte[3];
				System.arraycopy(scanRecord, 10, typeArray, 0, 3);
				byte[] serialFirstArray = new byte[6];
				System.arraycopy(scanRecord, 13, serialFirstArray, 0, 6);

				// Parse manufacturer info
				String type = new String(typeArray);
				String serial = type + new String(serialFirstArray);
				Log.w(TAG, "Device info: " + device.getName() + " " + type + "-" + serial);
				if(type.equals("SOL"))
				{
					// Log on screen
					Log.w(TAG, "Found device: " + device.getName() + " - Address: " + device.getAddress());

					// Add device to array with metadata
					connected_device_info = new SolDevice();
					connected_device_info.setName(device.getName());

					// If disconnection occurred, auto-connect to the same device
					if(disconnected_device_serial.equals(serial))
					{
						disconnected_device_serial = "";
						reconnectFailureTimes = 0;
						stopScan();
						Log.w(TAG, "Re-connecting on " + device.getName());
						connected_device = device;
						connected_device_info.setTypeId(type);
						connected_device_info.setSolSerial(serial);
						addDeviceToArray(device.getName(), type, serial, device, false);
						bclConnect(device);
						return;
					}

					// Normal discovery
					if (disconnected_device_serial.equals(""))
					{
						if (TRY_AUTOCONNECT_FLAG)
						{
							// Without an auto-connect list, connect to the first device found
							if (autoconnectDevices == null || autoconnectDevices.isEmpty())
							{
								stopScan();
								Log.w(TAG, "Auto-connecting on first device " + device.getName());
								connected_device = device;
								connected_device_info.setTypeId(type);
								connected_device_info.setSolSerial(serial);
								addDeviceToArray(device.getName(), type, serial, device, false);
								bclConnect(device);
								return;
							}
							else
							{
								// Otherwise connect only to a device whose serial is in the auto-connect list
								for (SolDevice d : autoconnectDevices)
								{
									if (d.getSolSerial().equals(serial))
									{
										stopScan();
										Log.w(TAG, "Auto-connecting on " + device.getName());
										connected_device = device;
										connected_device_info.setTypeId(type);
										connected_device_info.setSolSerial(serial);
										addDeviceToArray(device.getName(), type, serial, device, false);
										bclConnect(device);
										return;
									}
								}
							}
						}
						else
						{
							// Normal discovery operation - adding rediscovered devices to list
							if (!devices.isEmpty())
							{
								boolean existsInArray = false;

								// Loop through list of discovered devices
								for (SolDevice d : devices)
								{
									if (d.getDeviceObject().getAddress().equalsIgnoreCase(device.getAddress()))
									{
										existsInArray = true;
									}
								}

								// Found new device - add to array and broadcast
								if (!existsInArray)
								{
									addDeviceToArray(device.getName(), type, serial, device, true);
									Log.w(TAG, "Discovered " + device.getName() + ", added to array!");
								}
							}
							else
							{
								addDeviceToArray(device.getName(), type, serial, device, true);
								Log.w(TAG, "Discovered " + device.getName() + ", added to array!");
							}
						}
					}
				}
			}
        }
    };
    
	// GATT events of the connected device
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback()
    {
		ArrayList<BluetoothGattCharacteristic> queuedCharacteristics;

		// Called on change in connection
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState)
        {
			// Check if gatt is null
			if (gatt == null)
			{
				// Print on log
				Intent logIntent = new Intent("com.zaltefen.SolAndroid.WRITE_LOG");
				logIntent.putExtra("com.zaltefen.SolAndroid.LOG_CONTENT", "onConnectionStateChange, GATT is NULL. Status: " + status + ", newStatus: " + newState);
				sendBroadcast(logIntent);
			}
			else
			{
				// Print on log
				StringBuilder sb = new StringBuilder();
				sb.append("onConnectionStateChange. ");
				sb.append("GATT " + gatt.toString() + ", ");
				sb.append("status: " + status + ", ");
				sb.append("newState: " + newState + ", ");
				sb.append("total service num: " + gatt.getServices().size() + "\n");
				Intent logIntent = new Intent("com.zaltefen.SolAndroid.WRITE_LOG");
				logIntent.putExtra("com.zaltefen.SolAndroid.LOG_CONTENT", sb.toString());
				sendBroadcast(logIntent);
			}

			// Get status
			Log.e(TAG, "status: " + status + ", new State: " + newState);

			// Check GATT status
			if (status == BluetoothGatt.GATT_SUCCESS)
			{
				// Check adapter status
				if (newState == BluetoothProfile.STATE_CONNECTED)
				{
					// Discover services
					connected_device_info.setName(gatt.getDevice().getName());
					connected_device = gatt.getDevice();
					Log.w(TAG, "Connected to " + gatt.getDevice().getName() + ". Discovering services...");
					gatt.discoverServices();
				}
				else if (newState == BluetoothProfile.STATE_DISCONNECTED)
				{
					Log.w(TAG, "Disconnect!");

					// Close the GATT before attempting anything else
					gatt.close();

					// If normal operation, attempt reconnection when device comes back on
					if (!DISCOVER_FLAG && !BACKGROUND_FLAG)
					{
						Log.w(TAG, "Trying to reconnect... " + gatt.getDevice().getName());
						connected_device = null;
						// Loop through devices and look for serial
						for (SolDevice d : devices)
						{
							if (d.getSolSerial().equals(connected_device_info.getSolSerial()))
							{
								disconnected_device_serial = connected_device_info.getSolSerial();
								break;
							}
						}

						bclScan(0);
					}

					// Signal to activity, disconnect info
					Intent intent = new Intent("com.zaltefen.SolAndroid.BLE_DISCONNECTED");
					sendBroadcast(intent);
				}
			}
			else
			{
				Log.w(TAG, "GATT failed!");

				// Close the GATT before attempting anything else
				gatt.close();
				// If normal operation, attempt reconnection when device comes back on
				if (!DISCOVER_FLAG && !BACKGROUND_FLAG)
				{
					Log.w(TAG, "Trying to reconnect... " + gatt.getDevice().getName());
					connected_device = null;
					// Loop through devices and look for serial
					for (SolDevice d : devices)
					{
						if (d.getSolSerial().equals(connected_device_info.getSolSerial()))
						{
							disconnected_device_serial = connected_device_info.getSolSerial();
							break;
						}
					}

					bclScan(0);
				}

				// Signal to activity, disconnect info
				Intent intent = new Intent("com.zaltefen.SolAndroid.BLE_DISCONNECTED");
				sendBroadcast(intent);
			}
        }


		// Called on discovery of BLE services
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status)
        {
			if (gatt == null)
			{
				// Print on log
				Intent logIntent = new Intent("com.zaltefen.SolAndroid.WRITE_LOG");
				logIntent.putExtra("com.zaltefen.SolAndroid.LOG_CONTENT", "onServicesDiscovered, GATT is NULL!");
				sendBroadcast(logIntent);
			}
			else
			{
				// Print on log
				StringBuilder sb = new StringBuilder();
				sb.append("onServicesDiscovered. ");
				sb.append("GATT " + gatt.toString() + ", ");
				sb.append("total service num: " + gatt.getServices().size() + "\n");
				Intent logIntent = new Intent("com.zaltefen.SolAndroid.WRITE_LOG");
				logIntent.putExtra("com.zaltefen.SolAndroid.LOG_CONTENT", sb.toString());
				sendBroadcast(logIntent);
			}

			// Read device information characteristics
        	if(status == BluetoothGatt.GATT_SUCCESS) 
	        {
				// Signal to activity, services discovered
				// Log on screen
				Log.w(TAG, "Discovered service for " + gatt.getDevice().getName() + "...");
				connected_device = gatt.getDevice();
				Intent intent = new Intent("com.zaltefen.SolAndroid.ACTION_GATT_SERVICES_DISCOVERED");
				intent.putExtra("deviceAddress", gatt.getDevice().getAddress());
				sendBroadcast(intent);

				queuedCharacteristics = new ArrayList<BluetoothGattCharacteristic>();

				// Loop through services
				for(int i = 0; i<gatt.getServices().size(); i++)
				{
					BluetoothGattService s = gatt.getServices().get(i);
					
					// Loop though services and get characteristics
					for(int k = 0; k<s.getCharacteristics().size(); k++)
					{
						// Create a reference for the characteristic
						BluetoothGattCharacteristic c = s.getCharacteristics().get(k);
						
						// Check characteristics
						if (s.getUuid().toString().contains("180a"))
						{
							queuedCharacteristics.add(c);
						}
					}
				}

				// Read the queued characteristics one by one, or enable notifications if none
				getCharacteristicValues();
	        }
        }

		// Get characteristic values in queue
		private void getCharacteristicValues()
		{
			// If all characteristics read, enable sending mode, otherwise keep reading them in order
			if (queuedCharacteristics.isEmpty())
			{
				Log.w(TAG, "Enabling characteristics notifications...");
				BluetoothGattCharacteristic solCharacteristic = c_gatt.getService(SolConstants.SERVICE_UUID).getCharacteristic(SolConstants.CHARACTERISTIC_UUID);
				c_gatt.setCharacteristicNotification(solCharacteristic, true);
				BluetoothGattDescriptor configDescriptor = solCharacteristic.getDescriptor(SolConstants.CONFIG_DESCRIPTOR);
				configDescriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
				c_gatt.writeDescriptor(configDescriptor);
			}
			else
			{
				// Get characteristic values and store them in the correct objects
				c_gatt.readCharacteristic(queuedCharacteristics.get(0));
			}
		}

		// On characteristics in queue read
		@Override
		public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
		{
			if (gatt == null)
			{
				// Print on log
				Intent logIntent = new Intent("com.zaltefen.SolAndroid.WRITE_LOG");
				logIntent.putExtra("com.zaltefen.SolAndroid.LOG_CONTENT", "onCharacteristicRead, GATT is NULL!");
				sendBroadcast(logIntent);
			}
			else
			{
				// Print on log
				StringBuilder sb = new StringBuilder();
				sb.append("onServicesDiscovered. ");
				sb.append("GATT " + gatt.toString() + ", ");
				sb.append("total service num: " + gatt.getServices().size() + "\n");
				Intent logIntent = new Intent("com.zaltefen.SolAndroid.WRITE_LOG");
				logIntent.putExtra("com.zaltefen.SolAndroid.LOG_CONTENT", sb.toString());
				sendBroadcast(logIntent);
			}

			DevicesDS ds = new DevicesDS(getApplicationContext());
			autoconnectDevices = ds.getAutoconnectDevices();

			// Parse characteristic value
        	if(characteristic.getValue() != null)
        	{
				// Manufacturer name
				if (characteristic.getUuid().toString().contains("2a29"))
				{
					connected_device_info.setManufacturer(new String(characteristic.getValue()));
				}
				// Model number
				else if (characteristic.getUuid().toString().contains("2a24"))
				{
					connected_device_info.setModelNumber(new String(characteristic.getValue()));
				}
				// Sensor serial
				else if(characteristic.getUuid().toString().contains("2a25"))
				{
					String completeSensorId = new String(characteristic.getValue());
					String type = completeSensorId.substring(0,3);
					String id = completeSensorId.substring(3,9);

					connected_device_info.setTypeId(type);
					connected_device_info.setSolSerial(type + id);
					// If device is marked for auto-connect, enable auto-connect routine
					if (ds.isAutoconnectDevice(type + id)) {setTryAutoconnect(true, autoconnectDevices);}
				}

				Log.w(TAG, "Characteristics UUID: " + characteristic.getUuid().toString());
				Log.w(TAG, "Characteristics value: " + new String(characteristic.getValue()));
			}

			// Remove first point of queue
			queuedCharacteristics.remove(0);

			// Restart reading
			getCharacteristicValues();
		}

		// Called when a characteristic is written
		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) 
		{
			// Check if gatt is null
			if (gatt == null)
			{
				// Print on log
				Intent logIntent = new Intent("com.zaltefen.SolAndroid.WRITE_LOG");
				logIntent.putExtra("com.zaltefen.SolAndroid.LOG_CONTENT", "onCharacteristicWrite, GATT is NULL!");
				sendBroadcast(logIntent);
			}
			else
			{
				// Print on log
				StringBuilder sb = new StringBuilder();
				sb.append("onCharacteristicWrite. ");
				sb.append("GATT " + gatt.toString() + ", ");
				sb.append("total service num: " + gatt.getServices().size() + "\n");
				Intent logIntent = new Intent("com.zaltefen.SolAndroid.WRITE_LOG");
				logIntent.putExtra("com.zaltefen.SolAndroid.LOG_CONTENT", sb.toString());
				sendBroadcast(logIntent);
			}

			// Set flag
			SYNCFLAG = 1;

			// Signal write completion to activity
			Intent intent = new Intent("com.zaltefen.SolAndroid.ON_WRITE_CHARACTERISTIC");
			sendBroadcast(intent);
        }

		// Called when descriptor is written
        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status)
        {
			// Check if gatt is null
			if (gatt == null)
			{
				// Print on log
				Intent logIntent = new Intent("com.zaltefen.SolAndroid.WRITE_LOG");
				logIntent.putExtra("com.zaltefen.SolAndroid.LOG_CONTENT", "onDescriptorWrite, GATT is NULL!");
				sendBroadcast(logIntent);
			}
			else
			{
				// Print on log
				StringBuilder sb = new StringBuilder();
				sb.append("onDescriptorWrite. ");
				sb.append("GATT " + gatt.toString() + ", ");
				sb.append("total service num: " + gatt.getServices().size() + "\n");
				Intent logIntent = new Intent("com.zaltefen.SolAndroid.WRITE_LOG");
				logIntent.putExtra("com.zaltefen.SolAndroid.LOG_CONTENT", sb.toString());
				sendBroadcast(logIntent);
			}

			// Show descriptor object and UUID
        	Intent intent = new Intent("com.zaltefen.SolAndroid.ACTION_DESCRIPTOR_WRITE");
        	intent.putExtra("gattStatus", status);
        	intent.putExtra("uuidDescriptor", descriptor.getUuid());
        	sendBroadcast(intent);

			// Connected to device. This gets called by Android in response to enabling notifications in GATT services discovered
			Intent i = new Intent("com.zaltefen.SolAndroid.BLE_CONNECTED");
			i.putExtra("com.zaltefen.SolAndroid.DEVICE_INFO", connected_device_info);
			sendBroadcast(i);
		}

		// Called on receipt of device notification
		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) 
		{
			// Check if gatt is null
			if (gatt == null)
			{
				// Print on log
				Intent logIntent = new Intent("com.zaltefen.SolAndroid.WRITE_LOG");
				logIntent.putExtra("com.zaltefen.SolAndroid.LOG_CONTENT", "onCharacteristicChanged, GATT is NULL!");
				sendBroadcast(logIntent);
			}
			else
			{
				// Print on log
				StringBuilder sb = new StringBuilder();
				sb.append("onCharacteristicChanged. ");
				sb.append("GATT " + gatt.toString() + ", ");
				sb.append("total service num: " + gatt.getServices().size() + "\n");
				Intent logIntent = new Intent("com.zaltefen.SolAndroid.WRITE_LOG");
				logIntent.putExtra("com.zaltefen.SolAndroid.LOG_CONTENT", sb.toString());
				sendBroadcast(logIntent);
			}

			// Send packet to activity
			Intent intent = new Intent("com.zaltefen.SolAndroid.BLE_RECEIVE");
			intent.putExtra("com.zaltefen.SolAndroid.BLE_PACKET", characteristic.getValue());
			intent.putExtra("com.zaltefen.SolAndroid.RECARRAY", Arrays.toString(characteristic.getValue()));
			sendBroadcast(intent);
		}

    };

	// Receiver to get signals
	private final BroadcastReceiver receiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if (intent.getAction().equals("com.zaltefen.SolAndroid.BLE_SEND_ARRAY"))
			{
				// Get command to send as array
				int result;
				byte[] finalCommand = intent.getByteArrayExtra("com.zaltefen.SolAndroid.BLE_COMMAND");

				// Write to characteristics
				result = writeCommandToCharacteristics(finalCommand);
				if (result == 0)
				{
					// GATT NULL. Notify the user
					// Create and send response
					Intent responseIntent = new Intent("com.zaltefen.SolAndroid.GATT_FAILURE");
					responseIntent.putExtra("com.zaltefen.SolAndroid.LOG_CONTENT", "GATT NULL on write command!");
					sendBroadcast(responseIntent);
				}
			}
		}
    };

	// Manage service close
	private void close()
	{
		if(c_gatt != null)
		{
			c_gatt.close();
		}
		if (scanTimer != null) {scanTimer.cancel();}
		if (waitForScanTimer != null) {waitForScanTimer.cancel();}
		unregisterReceiver(receiver);
	}

	// Close connection on unbind
	@Override
	public boolean onUnbind(Intent intent)
	{
		close();
		return super.onUnbind(intent);
	}
	
	// Return local binder
	@Override
	public IBinder onBind(Intent intent)
	{return mBinder;}

	// Return devices found
	public ArrayList<SolDevice> getDevices()
	{
		return devices;
	}

	// Get sensor information on connected device
	public SolDevice getConnectedDeviceInfo()
	{
		return connected_device_info;
	}

	// Enable manual mode
	public void setManualMode()
	{
		// Disconnect from current device
		bclDisconnect();

		// Reset all search flags
		disconnected_device_serial = "";
		reconnectFailureTimes = 0;

		// Stop scanner
		if(adapter != null)
		{
			adapter.stopLeScan(mLeScanCallback);
		}

		if(scanTimer != null)
		{
			scanTimer.cancel();
		}

		Log.w(TAG, "Scanning stopped. Manual mode ON.");

		// Signal activity
		Intent intent = new Intent("com.zaltefen.SolAndroid.ACTION_STOP_SCAN");
		sendBroadcast(intent);

		// Turn OFF auto-connect mode
		setTryAutoconnect(false, null);
	}

	// Update device info
	public void updateConnectedDeviceInfo(String name)
	{
		if (connected_device_info != null) {connected_device_info.setName(name);}
	}

	// Set discovery flag
	public void setDiscoverFlag(boolean value) {DISCOVER_FLAG = value;}

	// Set background flag
	public void setBackgroundFlag(boolean value) {BACKGROUND_FLAG = value;}

	// Set disconnected device
	public void setDisconnectedDevice(String serial) {disconnected_device_serial = serial;}

	// Formatted device
	private void addDeviceToArray(String name, String type, String serial, BluetoothDevice object, boolean broadcast)
	{
		SolDevice d = new SolDevice();
		d.setName(name);
		d.setTypeId(type);
		d.setSolSerial(serial);
		d.setDeviceObject(object);

		devices.add(d);

		if (broadcast)
		{
			// Signal to activity, device discovered, only if discovery enabled
			Log.w(TAG, "Device added to array!");
			Intent intent = new Intent("com.zaltefen.SolAndroid.ACTION_DEVICE_DISCOVERED");
			Bundle bd = new Bundle();
			bd.putSerializable("discoveredDevice", name);
			intent.putExtras(bd);
			sendBroadcast(intent);
		}
	}

	/** Timer classes **/

	// Scanner executor
	class ScannerTask extends TimerTask
	{
		@Override
		public void run()
		{
			stopScan();
		}
	}

	// Wait for scan executor
	class WaitForScanTask extends TimerTask
	{
		@Override
		public void run()
		{
			if (connected_device == null)
			{
				bclScan(0);
			}
		}
	}

}

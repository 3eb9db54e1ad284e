/*
 * Runs as a bound service between the screens and BLEConnection. onCreate readies the SolEntity
 * and SolBuffer singletons, registers a receiver for link events and binds BLEConnection, and that
 * binding starts an autoconnect scan. Screens call the command methods, and each one becomes an
 * ASCII string broadcast for BLEConnection. The receiver drains incoming notifications from the
 * buffer packet by packet and hands them to handlePacket, which updates the entity and announces
 * the change. The connected flag, lastPin and lastName are state shared by the sending and reply
 * sides, so a PIN or name is kept only when its reply carries 1.
 */
package com.zaltefen.SolAndroid.Communication;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.zaltefen.SolAndroid.Database.DevicesDS;
import com.zaltefen.SolAndroid.Helpers.SolBuffer;
import com.zaltefen.SolAndroid.Helpers.SolConstants;
import com.zaltefen.SolAndroid.Helpers.SolDevice;
import com.zaltefen.SolAndroid.Helpers.SolEntity;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

/**
 * The app's device API. Commands go out as BLE_SEND_ARRAY broadcasts to BLEConnection, replies come
 * back as BLE_RECEIVE notifications, are framed by SolBuffer, stored in SolEntity and announced to
 * the screens with the broadcast of shared/PROTOCOL.md's reply table.
 */
public class SolAPI extends Service
{
	private static final String TAG = "bcl";
	/**
	 * Used by statusTimer as the delay between two "6m" requests; the first request goes out at
	 * once.
	 */
	private static final int STATUS_PERIOD = 2000;		// Main status polling period, ms
	/**
	 * Passed to SolBuffer.readPacket for every packet the receiver reads.
	 */
	private static final int PACKET_SIZE = 20;

	/**
	 * Lets a screen bound to this service call its methods directly through getService.
	 */
	public class LocalBinder extends Binder
	{
		public SolAPI getService() {return SolAPI.this;}
	}

	private final IBinder mBinder = new LocalBinder();
	private BLEConnection ble;
	private SolEntity entity;
	private SolBuffer buffer;
	private Handler mHandler;
	/**
	 * Set on ACTION_DESCRIPTOR_WRITE and BLE_CONNECTED and cleared on BLE_DISCONNECTED; read by
	 * isConnected and getConnectedDeviceInfo.
	 */
	private boolean connected = false;
	private int lastPin;				// PIN sent last, stored once the device accepts it
	private String lastName = "";		// Name sent last, shown once the device accepts it

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Both singletons are initialised before the receiver is registered, so the first
		// BLE_RECEIVE finds them ready.
		entity = SolEntity.getInstance();
		entity.init();
		buffer = SolBuffer.getInstance();
		buffer.init();
		// Main looper, so the status timer's sends run on the same thread as the broadcast
		// receiver.
		mHandler = new Handler(Looper.getMainLooper());

		IntentFilter filter = new IntentFilter();
		filter.addAction(SolConstants.BLE_RECEIVE);
		filter.addAction(SolConstants.ACTION_DESCRIPTOR_WRITE);
		filter.addAction(SolConstants.BLE_CONNECTED);
		filter.addAction(SolConstants.BLE_DISCONNECTED);
		filter.addAction(SolConstants.WRITE_LOG);
		// Not exported, so other apps' broadcasts don't reach handlePacket or the connection
		// flags.
		ContextCompat.registerReceiver(this, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);

		// ble stays null until onServiceConnected runs, so the scan, connect and flag methods
		// below can be used only after that.
		bindService(new Intent(this, BLEConnection.class), bleConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	public void onDestroy()
	{
		// Removes a pending status poll first; otherwise statusTimer would keep posting itself
		// after the service is gone.
		stopGetStatus();
		unregisterReceiver(receiver);
		unbindService(bleConnection);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {return mBinder;}

	private final ServiceConnection bleConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			ble = ((BLEConnection.LocalBinder) binder).getService();
			// Auto-connect: the known devices marked for it, or the first device found when none are
			ble.setTryAutoconnect(true, new DevicesDS(SolAPI.this).getAutoconnectDevices());
			ble.bclScan(0);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {ble = null;}
	};

	// ******************* Connection *******************

	public boolean isConnected() {return connected;}

	public SolDevice getConnectedDeviceInfo()
	{
		// Returns null unless a link is up and BLEConnection is bound.
		return connected && ble != null ? ble.getConnectedDeviceInfo() : null;
	}

	public void startScan() {ble.bclScan(0);}

	public void stopScan() {ble.stopScan();}

	public void stopScanWithManualMode() {ble.setManualMode();}

	/**
	 * position indexes ble.getDevices() as that list stands when the call is made.
	 */
	public void connect(int position) {ble.bclConnect(ble.getDevices().get(position).getDeviceObject());}

	public void disconnect() {ble.bclDisconnect();}

	public void disableAutoconnect() {ble.setTryAutoconnect(false, null);}

	public void setDiscoverFlag(boolean value) {ble.setDiscoverFlag(value);}

	public void goToBackground() {ble.setBackgroundFlag(true);}

	public void resume() {ble.setBackgroundFlag(false);}

	// ******************* App settings *******************

	public boolean isAmPmHourMode()
	{
		// Read from the private preferences file "sol" under "amPmHourMode"; false until
		// setAmPmHour stores a value.
		return getSharedPreferences("sol", MODE_PRIVATE).getBoolean("amPmHourMode", false);
	}

	public void setAmPmHour(boolean value)
	{
		getSharedPreferences("sol", MODE_PRIVATE).edit().putBoolean("amPmHourMode", value).apply();
	}

	// ******************* Commands *******************

	public void sendCustomCommand(byte[] command)
	{
		// The bytes go out as given, with no terminator added.
		Intent intent = new Intent(SolConstants.BLE_SEND_ARRAY);
		intent.putExtra(SolConstants.BLE_COMMAND, command);
		sendBroadcast(intent);
	}

	/**
	 * Commands are a digit group, a letter and optional decimal arguments joined by commas:
	 * fanSpeed(3) sends "1f3" and updateColors(255, 0, 10) sends "3a255,0,10".
	 */
	private void send(String command)
	{
		sendCustomCommand(command.getBytes(StandardCharsets.US_ASCII));
	}

	public void turnOnOff() {send("1p");}
	public void fanSpeed(int level) {send("1f" + level);}
	public void fanSpeedUp() {send("1u");}
	public void fanSpeedDown() {send("1d");}
	public void aqsOnOff() {send("1a");}
	public void ionOnOff() {send("2i");}
	public void scentOnOff() {send("2s");}
	public void uvOnOff() {send("2u");}
	public void updateRoomSizeWithValue(int minutes) {send("2p" + minutes);}
	public void resetUvCounter() {send("2x");}
	public void resetTextileCounter() {send("2y");}
	public void resetWaterCounter() {send("2z");}
	public void rgbOnOff() {send("3c");}
	public void rgbProgramOnOff() {send("3d");}
	public void updateRed(int value) {send("3r" + value);}
	public void updateGreen(int value) {send("3g" + value);}
	public void updateBlue(int value) {send("3b" + value);}
	public void updateColors(int r, int g, int b) {send("3a" + r + "," + g + "," + b);}

	public void updateNightSettings(int startH, int startM, int endH, int endM)
	{
		send("4n" + startH + "," + startM + "," + endH + "," + endM);
	}

	public void updateRTC(int h, int m) {send("4t" + h + "," + m);}
	public void updateNightLightWithValue(int code) {send("4l" + code);}
	public void nightModeOnOff(int value) {send("4m" + value);}

	public void sendPrimaryPin(int pin)
	{
		lastPin = pin;
		send("5p" + pin);
	}

	public void changePin(String pin) {send("5c" + pin);}
	public void setPinRequest(int value) {send("5a" + value);}

	public void renameDevice(String name)
	{
		lastName = name;
		send("5n" + name);
	}

	public void getMainStatusBulk() {send("6b");}
	public void getAirManagementStatuses() {send("6a");}
	public void getModule() {send("6o");}
	public void getLightRelatedStatus() {send("6l");}
	public void getSettingsStatus() {send("6s");}
	public void getFirmwareVersion() {send("6v");}

	/**
	 * Reposts itself after every send, so polling goes on until its callbacks are removed.
	 */
	private final Runnable statusTimer = new Runnable()
	{
		@Override
		public void run()
		{
			send("6m");
			mHandler.postDelayed(this, STATUS_PERIOD);
		}
	};

	// Asks for the main status now and every STATUS_PERIOD ms until stopGetStatus
	public void getMainStatus()
	{
		// Removing first keeps a single chain alive; two calls in a row would otherwise poll twice
		// every period.
		mHandler.removeCallbacks(statusTimer);
		statusTimer.run();
	}

	public void stopGetStatus() {mHandler.removeCallbacks(statusTimer);}

	// ******************* Replies *******************

	private void handlePacket(String packet)
	{
		// Parses one reply of the form "KEY=a,b,c". It splits at the first '=', trims both sides
		// and turns each comma-separated value into an int, so every value must be a decimal
		// integer. For "RGB=3,4,5" the key is "RGB" and v is {3,4,5}, which colour maps to R=3,
		// G=4, B=5 before NEW_RGB_VALUE is sent.
		String[] parts = packet.split("=", 2);
		// Text without '=' is dropped with no log and no broadcast.
		if (parts.length < 2)
			return;
		String key = parts[0].trim();
		String[] s = parts[1].trim().split(",");
		int[] v = new int[s.length];
		for (int i = 0; i < s.length; i++)
			v[i] = Integer.parseInt(s[i].trim());

		// Any reply not given its own action below is announced as GUI_UPDATE.
		String action = SolConstants.GUI_UPDATE;
		switch (key)
		{
			case "PWR": entity.setIsTurnedOn(v[0]); break;
			case "FAN": entity.setFanSpeed(v[0]); break;
			case "AQS": entity.setAqs(v[0]); break;
			case "AQV": entity.setAqsValue(v[0]); action = SolConstants.NEW_AQS_VALUE; break;
			case "ION": entity.setIon(v[0]); break;
			case "SCT": entity.setScent(v[0]); break;
			case "UVL": entity.setUv(v[0]); break;
			case "SCR": entity.setScentProg(v[0]); action = SolConstants.NEW_SCR_VALUE; break;
			case "FUL": entity.addScentFuelValue(v[0]); break;
			// MOD carries two flags and CNT carries three counters, read in that order.
			case "MOD":
				entity.setIonEnabled(v[0] == 1);
				entity.setScentEnabled(v[1] == 1);
				break;
			case "CNT":
				entity.setUvCount(v[0]);
				entity.setOperatingHours(v[1]);
				entity.setWaterCount(v[2]);
				break;
			case "CBL": entity.setRgb(v[0]); action = SolConstants.NEW_CBL_VALUE; break;
			case "DEM": entity.setRgbProgram(v[0]); action = SolConstants.NEW_DEM_VALUE; break;
			case "RGB": entity.setRgbValues(colour(v)); action = SolConstants.NEW_RGB_VALUE; break;
			case "DAY": entity.setDaySettings(time(v)); action = SolConstants.SETTINGS_UPDATE; break;
			case "NGT": entity.setNightSettings(time(v)); action = SolConstants.SETTINGS_UPDATE; break;
			case "DIM": entity.setNightDim(v[0]); action = SolConstants.SETTINGS_UPDATE; break;
			case "NMD": entity.setNightMode(v[0]); action = SolConstants.SETTINGS_UPDATE; break;
			// TIM only updates the entity; it returns before the broadcast.
			case "TIM": entity.setTimeSettings(time(v)); return;
			case "FWV": entity.setFwVersion(v[0]); action = SolConstants.SETTINGS_UPDATE; break;
			case "ASK": entity.setAskPin(v[0] == 1); action = SolConstants.PIN_ASK_RESPONSE; break;
			case "PIN":
				// The PIN is saved under the device's serial only when the device accepted it and
				// a device is still connected; the outcome is broadcast either way.
				SolDevice device = getConnectedDeviceInfo();
				if (v[0] == 1 && device != null)
					new DevicesDS(this).setPinForDevice(device.getSolSerial(), lastPin);
				action = v[0] == 1 ? SolConstants.PIN_ACCEPTED : SolConstants.PIN_REJECTED;
				break;
			case "PNC":
				action = v[0] == 1 ? SolConstants.PIN_CHANGE_ACCEPTED : SolConstants.PIN_CHANGE_REJECTED;
				break;
			case "PNR":
				action = v[0] == 1 ? SolConstants.PIN_ASK_REQUEST_ACCEPTED : SolConstants.PIN_ASK_REQUEST_REJECTED;
				break;
			case "REN":
				// On success, BLEConnection's device info gets the name with the "SOL " prefix, so
				// "Hall" becomes "SOL Hall".
				if (v[0] == 1)
					ble.updateConnectedDeviceInfo("SOL " + lastName);
				action = v[0] == 1 ? SolConstants.RENAME_SUCCESS : SolConstants.RENAME_FAILED;
				break;
			default:
				// Unknown keys are logged and announce nothing.
				Log.w(TAG, "Unknown reply: " + packet);
				return;
		}
		sendBroadcast(new Intent(action));
	}

	/**
	 * Maps the first three values to "R", "G" and "B"; any further values are ignored.
	 */
	private static HashMap<String, Integer> colour(int[] v)
	{
		HashMap<String, Integer> map = new HashMap<>(3);
		map.put("R", v[0]);
		map.put("G", v[1]);
		map.put("B", v[2]);
		return map;
	}

	/**
	 * Maps the first two values to "H" and "M".
	 */
	private static HashMap<String, Integer> time(int[] v)
	{
		HashMap<String, Integer> map = new HashMap<>(2);
		map.put("H", v[0]);
		map.put("M", v[1]);
		return map;
	}

	/**
	 * Called on BLE_CONNECTED after connected is set. The PIN goes out through sendPrimaryPin, so
	 * the "PIN" reply that follows finds it in lastPin.
	 */
	private void deviceConnected()
	{
		// Stored among the known devices with its autoconnect flag kept, then its stored PIN sent
		SolDevice device = ble.getConnectedDeviceInfo();
		DevicesDS ds = new DevicesDS(this);
		device.setAutoconnect(ds.isAutoconnectDevice(device.getSolSerial()) ? 1 : 0);
		ds.addDevice(device);
		// A device with no stored PIN sends 0, the value DevicesDS returns for a new device.
		sendPrimaryPin(ds.getDevicePin(device.getSolSerial()));
	}

	private void writeLog(String line)
	{
		// Appends to sol_log.log at the external storage root, opening and closing the file on
		// each call.
		try (FileWriter writer = new FileWriter(new File(Environment.getExternalStorageDirectory(), "sol_log.log"), true))
		{
			// null becomes an empty line, and a missing trailing newline is added.
			writer.write(line == null ? "\n" : line.endsWith("\n") ? line : line + "\n");
		}
		catch (IOException e)
		{
			// A failed write is only logged, so logging never breaks out of the receiver.
			Log.e(TAG, "Log not written: " + e.getMessage());
		}
	}

	private final BroadcastReceiver receiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			switch (intent.getAction())
			{
				case SolConstants.BLE_RECEIVE:
					byte[] data = intent.getByteArrayExtra(SolConstants.BLE_PACKET);
					// Bytes are appended first, so a reply split over two notifications is parsed
					// once its remaining bytes arrive.
					buffer.write(data, data.length);
					// null is both "no whole packet" and an empty packet taken out: stop at two in a row
					for (int nulls = 0; nulls < 2; )
					{
						byte[] packet = buffer.readPacket(PACKET_SIZE);
						if (packet == null)
							nulls++;
						else
						{
							// Resetting after every packet drains any run of whole packets from
							// one notification.
							nulls = 0;
							handlePacket(new String(packet, StandardCharsets.US_ASCII));
						}
					}
					break;
				case SolConstants.ACTION_DESCRIPTOR_WRITE:
					// Sent just before BLE_CONNECTED: the screens, whose receivers come first, already
					// find the connection when they handle BLE_CONNECTED
					connected = true;
					break;
				case SolConstants.BLE_CONNECTED:
					connected = true;
					deviceConnected();
					break;
				case SolConstants.BLE_DISCONNECTED:
					// Only the flag changes; the status timer keeps running until stopGetStatus.
					connected = false;
					break;
				case SolConstants.WRITE_LOG:
					writeLog(intent.getStringExtra(SolConstants.LOG_CONTENT));
					break;
			}
		}
	};
}

/*
 * Lists the saved devices and lets the user connect to each, forget it, rename it, change its PIN,
 * or switch auto-connect and PIN asking. Rows come from KnownDevicesAdapter, fed by the DevicesDS
 * store plus the connected device info from the host activity's SolAPI, and row buttons call back
 * here through KnownDeviceViewHolderListener. Rename, PIN change, back and rejected-PIN events go
 * on to the activity through DeviceOptionsFragmentListener. A receiver registered while attached
 * rebuilds the table after each connection or PIN-ask broadcast, and resends the last PIN-ask
 * choice when an acceptance follows a rejection.
 */
package com.zaltefen.SolAndroid.Fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import androidx.core.content.ContextCompat;

import com.zaltefen.SolAndroid.Activity.NewHomeActivity;
import com.zaltefen.SolAndroid.Communication.SolAPI;
import com.zaltefen.SolAndroid.Database.DevicesDS;
import com.zaltefen.SolAndroid.Database.KnownDevicesAdapter;
import com.zaltefen.SolAndroid.Helpers.SolDevice;
import com.zaltefen.SolAndroid.Helpers.SolEntity;
import com.zaltefen.SolAndroid.R;

import java.util.ArrayList;

public class DeviceOptionsFragment extends Fragment implements
		AdapterView.OnItemClickListener,
		KnownDevicesAdapter.KnownDeviceViewHolder.KnownDeviceViewHolderListener
{
	private static IntentFilter bleIntentFilter;

	private DeviceOptionsFragmentListener parentActivityCallback;

	private ListView knownDevices;
	private Button okButton;

	private KnownDevicesAdapter deviceAdapter;
	private ArrayList<SolDevice> deviceList;
	private SolEntity entity;

	/**
	 * Last PIN-ask choice sent to the device, 1 for on and 0 for off. It is kept so it can be sent
	 * again after a rejection.
	 */
	private int tempAskPinValue;

	/**
	 * Set when the device rejects a PIN-ask request, and cleared once the stored choice is resent
	 * after the next acceptance.
	 */
	private boolean wrongPin;

	private SolAPI api;

	public DeviceOptionsFragment()
	{
	}

	public interface DeviceOptionsFragmentListener
	{
		void backFromOptionsPressed();

		void changePinButtonPressed();

		void renameButtonPressed();

		void askPinRejected();
	}

	/**
	 * Reloads the saved devices from a new DevicesDS on each call and gives them, with the
	 * connected device's info, to the adapter before redrawing. It uses api, so it can run only
	 * after onAttach.
	 */
	private void updateTable()
	{
		deviceAdapter.setConnectedDeviceInfo(api.getConnectedDeviceInfo());
		deviceList = new DevicesDS(getActivity().getApplicationContext())
				.getDevices();
		deviceAdapter.addDevices(deviceList);
		deviceAdapter.notifyDataSetChanged();
	}

	public static DeviceOptionsFragment newInstance()
	{
		DeviceOptionsFragment fragment = new DeviceOptionsFragment();
		Bundle args = new Bundle();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		getArguments();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		View fragmentView = inflater.inflate(
				R.layout.fragment_device_options, container, false);
		// api was set in onAttach, which runs first, so both the table fill in initGUI and the
		// settings request below can use it.
		entity = SolEntity.getInstance();
		initGUI(fragmentView);
		api.getSettingsStatus();
		// PIN-ask state starts clear for each new view.
		tempAskPinValue = 0;
		wrongPin = false;
		return fragmentView;
	}

	private void initGUI(View view)
	{
		knownDevices = view.findViewById(R.id.knownDevicesList);
		deviceAdapter = new KnownDevicesAdapter(this, new ArrayList<SolDevice>());
		knownDevices.setAdapter(deviceAdapter);
		knownDevices.setOnItemClickListener(this);
		updateTable();
		okButton = view.findViewById(R.id.okButton);
		okButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				parentActivityCallback.backFromOptionsPressed();
			}
		});
	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		try
		{
			parentActivityCallback = (DeviceOptionsFragmentListener) activity;
		} catch (ClassCastException e)
		{
			throw new ClassCastException(activity.toString()
					+ " must implement DeviceOptionsFragmentListener");
		}
		api = ((NewHomeActivity) activity).getSolApi();
		ContextCompat.registerReceiver(activity, mBluetoothLeReceiver,
				getGattUpdateIntentFilter(), ContextCompat.RECEIVER_NOT_EXPORTED);
	}

	@Override
	public void onDetach()
	{
		super.onDetach();
		parentActivityCallback = null;
		getActivity().unregisterReceiver(mBluetoothLeReceiver);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id)
	{
		// Scanning stops before connecting, and the clicked row's list position is what is passed
		// to connect.
		api.stopScan();
		api.connect(position);
	}

	private final BroadcastReceiver mBluetoothLeReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Every action in the filter ends in updateTable. Only the PIN-ask accept and reject
			// branches do more.
			if (intent.getAction().equals("com.zaltefen.SolAndroid.BLE_CONNECTED"))
			{
				// only the table refresh below
			} else if (intent.getAction().equals("com.zaltefen.SolAndroid.BLE_DISCONNECTED"))
			{
				// only the table refresh below
			} else if (intent.getAction().equals("com.zaltefen.SolAndroid.PIN_ASK_RESPONSE"))
			{
				// only the table refresh below
			} else if (intent.getAction().equals(
					"com.zaltefen.SolAndroid.PIN_ASK_REQUEST_ACCEPTED"))
			{
				// An acceptance after a rejection resends the stored choice once. For example,
				// toggling on sends 1; if that is rejected, the next acceptance sends 1 again and
				// clears the flag.
				if (wrongPin)
				{
					api.setPinRequest(tempAskPinValue);
					wrongPin = false;
				}
			} else if (intent.getAction().equals(
					"com.zaltefen.SolAndroid.PIN_ASK_REQUEST_REJECTED"))
			{
				wrongPin = true;
				parentActivityCallback.askPinRejected();
			}

			updateTable();
		}
	};

	private void setActiveDeviceValues()
	{
	}

	@Override
	public void forgetDeviceButtonPressed(String deviceSolSerial)
	{

		// A SolDevice carrying only the serial is compared with the connected device. With no
		// connection, activeDeviceInfo is null and the entry is deleted at once.
		SolDevice activeDeviceInfo = api.getConnectedDeviceInfo();
		final SolDevice dev = new SolDevice();
		dev.setSolSerial(deviceSolSerial);

		final DevicesDS devicesDataSource = new DevicesDS(getActivity()
				.getApplicationContext());
		if (activeDeviceInfo != null
				&& dev.getSolSerial().equals(activeDeviceInfo.getSolSerial()))
		{
			// Forgetting the connected device needs confirmation. On yes, the entry is deleted,
			// discovery is flagged and the link is dropped before the table is redrawn. On no,
			// nothing changes.
			new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_DARK)
					.setTitle("Forget device")
					.setMessage(
							"Do you want to forget a connected device?\nIn that case, the app will disconnect from the SOL-ONE device.")
					.setPositiveButton(android.R.string.yes,
							new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog,
										int which)
								{
									devicesDataSource.deleteDevice(dev
											.getSolSerial());
									api.setDiscoverFlag(true);
									api.disconnect();
									updateTable();
								}
							})
					.setNegativeButton(android.R.string.no,
							new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog,
										int which)
								{
								}
							}).setIcon(android.R.drawable.ic_dialog_alert)
					.show();
		} else
		{
			devicesDataSource.deleteDevice(dev.getSolSerial());
			updateTable();
		}

	}

	@Override
	public void changePinButtonPressed(String deviceSolSerial)
	{
		parentActivityCallback.changePinButtonPressed();
	}

	@Override
	public void renameButtonPressed(String deviceSolSerial)
	{
		parentActivityCallback.renameButtonPressed();
	}

	@Override
	public void askForPinSwitchToggled(boolean value, String deviceSolSerial)
	{
		// The choice is stored here and in SolEntity before the device answers. A later rejection
		// sets wrongPin, so this value is resent on the next acceptance.
		tempAskPinValue = value ? 1 : 0;
		entity.setAskPin(value);
		api.setPinRequest(tempAskPinValue);

	}

	@Override
	public void autoconnectSwitchToggled(boolean value, String deviceSolSerial)
	{
		// Writes only the autoconnect flag, 1 or 0, for the given serial, through a SolDevice that
		// carries just those two fields, then redraws the table.
		DevicesDS ds = new DevicesDS(getActivity().getApplicationContext());
		SolDevice dev = new SolDevice();
		dev.setSolSerial(deviceSolSerial);
		dev.setAutoconnect(value ? 1 : 0);
		ds.setAutoconnect(dev);
		updateTable();
	}

	/**
	 * Built once and shared by all instances. These five actions are the only ones the receiver
	 * sees.
	 */
	private static IntentFilter getGattUpdateIntentFilter()
	{
		if (bleIntentFilter == null)
		{
			bleIntentFilter = new IntentFilter();
			bleIntentFilter.addAction("com.zaltefen.SolAndroid.BLE_CONNECTED");
			bleIntentFilter.addAction("com.zaltefen.SolAndroid.BLE_DISCONNECTED");
			bleIntentFilter.addAction("com.zaltefen.SolAndroid.PIN_ASK_RESPONSE");
			bleIntentFilter
					.addAction("com.zaltefen.SolAndroid.PIN_ASK_REQUEST_ACCEPTED");
			bleIntentFilter
					.addAction("com.zaltefen.SolAndroid.PIN_ASK_REQUEST_REJECTED");
		}
		return bleIntentFilter;
	}
}

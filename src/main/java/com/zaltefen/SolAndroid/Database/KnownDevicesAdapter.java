package com.zaltefen.SolAndroid.Database;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.zaltefen.SolAndroid.CustomControls.ToggleButton;
import com.zaltefen.SolAndroid.Helpers.SolDevice;
import com.zaltefen.SolAndroid.Helpers.SolEntity;
import com.zaltefen.SolAndroid.R;

import java.util.ArrayList;

public class KnownDevicesAdapter extends BaseAdapter
{
	private LayoutInflater layoutInflater;
	private Activity context;
	
	private ArrayList<SolDevice> devices;
	private SolDevice connectedDeviceInfo; // Holds info about the device which is currently connected
	
	private KnownDeviceViewHolder.KnownDeviceViewHolderListener parentCallback;
	
	/**
	 * Holds one row's controls. A new holder is created for every getView call.
	 */
	public static class KnownDeviceViewHolder
	{
		// Callback, which is defined in the parent fragment
		public interface KnownDeviceViewHolderListener
		{
			public void renameButtonPressed(String deviceSolSerial);
			public void forgetDeviceButtonPressed(String deviceSolSerial);
			public void changePinButtonPressed(String deviceSolSerial);
			public void askForPinSwitchToggled(boolean state, String deviceSolSerial);
			public void autoconnectSwitchToggled(boolean state, String deviceSolSerial);
		};
		
		public KnownDeviceViewHolderListener parentCallback;
		
		public ToggleButton deviceButton;
		public ToggleButton askForPinSwitch;
		public ToggleButton autoconnectSwitch;
		public ToggleButton renameButton;
		public ToggleButton changePinButton;
		public ToggleButton forgetDeviceButton;
		
		public String serialNumber;
		
		// Method which must be called, in order to set GUI controls right
		public void initGUI(View view)
		{
			deviceButton = view.findViewById(R.id.singleDeviceButton);
			
			// Initialize button which is used for renaming the device:
			renameButton = view.findViewById(R.id.renameButton);
			renameButton.setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View v) 
				{
					parentCallback.renameButtonPressed(serialNumber);
				}
			});
			
			// Initialize button which is used for forgetting the device
			forgetDeviceButton = view.findViewById(R.id.forgetDeviceButton);
			forgetDeviceButton.setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View v) 
				{
					parentCallback.forgetDeviceButtonPressed(serialNumber);
				}
			});
			
			// Initialize button which is used for changing the PIN
			changePinButton = view.findViewById(R.id.changePinButton);
			changePinButton.setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View v) 
				{
					parentCallback.changePinButtonPressed(serialNumber);
				}
			});
			
			askForPinSwitch = view.findViewById(R.id.askForPinSwitch);
			// The switch flips itself first, so the callback receives the new state.
			askForPinSwitch.setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View v) 
				{
					// Toggle
					askForPinSwitch.toggle();
					
					parentCallback.askForPinSwitchToggled(askForPinSwitch.isSelected(), serialNumber);
				}
			});
			
			// If user clicks on the autoconnect switch:
			autoconnectSwitch = view.findViewById(R.id.autoconnectSwitch);
			// Unlike askForPinSwitch, this switch is not toggled here, so the callback receives
			// the state from before the click.
			autoconnectSwitch.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v) 
				{
					parentCallback.autoconnectSwitchToggled(autoconnectSwitch.isSelected(), serialNumber);
				}
			});
			
			serialNumber = "";
		}
		
		/**
		 * The PIN switch shows the global SolEntity setting, not a value stored per device.
		 */
		public void setActiveDevice()
		{
			deviceButton.select();
			
			renameButton.select();
			renameButton.setEnabled(true);
			
			changePinButton.select();
			changePinButton.setEnabled(true);
			
			if(SolEntity.getInstance().isAskPin())
				askForPinSwitch.select();
			else
				askForPinSwitch.deselect();
		}
		
		/**
		 * Rename and change-PIN are disabled for devices that are not connected, and the PIN
		 * switch is shown as not available.
		 */
		public void setInactiveDevice()
		{
			deviceButton.deselect();
			
			renameButton.deselect();
			renameButton.setEnabled(false);
			
			changePinButton.deselect();
			changePinButton.setEnabled(false);
			
			askForPinSwitch.notAvailable();
		}
		
		public void setToggles(SolDevice dev)
		{			
			// If the current device is marked as autoconnect device:
			if(dev.getAutoconnect() == 1)
				autoconnectSwitch.select();
			else
				autoconnectSwitch.deselect();
		}
	}
	
	/**
	 * Throws ClassCastException unless the fragment implements KnownDeviceViewHolderListener. The
	 * fragment must already be attached, because getActivity() is used.
	 */
	public KnownDevicesAdapter(Fragment parentFragment, ArrayList<SolDevice> theDevices)
	{
		try
		{
			parentCallback = (KnownDeviceViewHolder.KnownDeviceViewHolderListener) parentFragment;
		}
		catch(ClassCastException e)
		{
			throw new ClassCastException(parentFragment.toString() + " must implement KnownDeviceViewHolderListener");
		}
		
		layoutInflater = (LayoutInflater) parentFragment.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		this.devices = theDevices;
	}
	
	/**
	 * Replaces the list reference only. The ListView shows it after notifyDataSetChanged().
	 */
	public void addDevices(ArrayList<SolDevice> devices)
	{
		this.devices = devices;
	}

	@Override
	public int getViewTypeCount() 
	{
		return 1;
	}
	
	@Override
	public int getCount() 
	{
		return devices.size();
	}

	@Override
	public Object getItem(int position) 
	{
		return devices.get(position);
	}

	/**
	 * Ids are row positions, so they change whenever the list changes.
	 */
	@Override
	public long getItemId(int position) 
	{
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		KnownDeviceViewHolder deviceViewHolder = new KnownDeviceViewHolder();
		// Reference to the callback method, which is called when the row's buttons and switches are used
		deviceViewHolder.parentCallback = parentCallback;
		
		View rowView;
		
		// The row layout depends on how many devices there are in total: 1, 2, or 3 and more all
		// use the "three" layout.
		if(devices.size() == 1)
		{
			rowView = layoutInflater.inflate(R.layout.known_device_one, null);
		}
		else if(devices.size() == 2)
		{
			rowView = layoutInflater.inflate(R.layout.known_device_two, null);
		}
		else
		{
			rowView = layoutInflater.inflate(R.layout.known_device_three, null);
		}
		
		rowView.setTag(deviceViewHolder);
		
		deviceViewHolder.initGUI(rowView);
		
		SolDevice dev = devices.get(position);
		
		// Set the name of the current button in the ListView:
		deviceViewHolder.deviceButton.setText(dev.getName());
		// For the current button in ListView, we must store the serial # of the current item:
		deviceViewHolder.serialNumber = dev.getSolSerial();
		
		// Mark the row as active only if it belongs to the currently connected device
		if(connectedDeviceInfo != null)
		{
			if(connectedDeviceInfo.getSolSerial().equals(dev.getSolSerial()))
			{
				deviceViewHolder.setActiveDevice();
			}
			else
			{
				deviceViewHolder.setInactiveDevice();
			}
		}
		else
		{
			deviceViewHolder.setInactiveDevice();
		}
		
		// Set the switches checked or not according to the variables from the current device
		deviceViewHolder.setToggles(dev);
		
		return rowView;
	}
	
	public void setConnectedDeviceInfo(SolDevice dev)
	{
		this.connectedDeviceInfo = dev;
	}
}

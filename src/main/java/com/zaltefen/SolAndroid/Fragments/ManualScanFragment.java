/*
 * Shows a list of discovered devices and lets the user start a new scan, open options or connect
 * to a listed device. In onAttach the fragment takes the listener and the SolAPI from the hosting
 * activity and registers a receiver for three app broadcasts; onDetach unregisters it. A
 * start-scan broadcast empties the list and a device-discovered broadcast appends one named entry.
 * Tapping a row passes its position to the API, so row order is what picks the device. The
 * receiver relies on deviceList and deviceAdapter, which exist only once onCreateView has run.
 */
package com.zaltefen.SolAndroid.Fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import androidx.core.content.ContextCompat;

import com.zaltefen.SolAndroid.Activity.NewHomeActivity;
import com.zaltefen.SolAndroid.Communication.SolAPI;
import com.zaltefen.SolAndroid.Database.DevicesAdapter;
import com.zaltefen.SolAndroid.Helpers.SolDevice;
import com.zaltefen.SolAndroid.R;

import java.util.ArrayList;

/**
 * This fragment goes inside the main activity NewHomeActivity
 */
public class ManualScanFragment extends Fragment implements
		AdapterView.OnItemClickListener {
	/**
	 * The same list object is handed to the adapter, so it is changed in place and each change is
	 * followed by notifyDataSetChanged.
	 */
	private ArrayList<SolDevice> deviceList;
	private DevicesAdapter deviceAdapter;
	private Handler mHandler;
	private ListView scanResults;
	private Button manualScanButton;
	private Button optionsButton;
		
	private ManualScanFragmentListener parentActivityCallback;
	/**
	 * Static, so every instance shares one filter, built on first use.
	 */
	private static IntentFilter bleIntentFilter;
	
	private SolAPI api;
	
	private final BroadcastReceiver mBluetoothLeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if ("com.zaltefen.SolAndroid.ACTION_DEVICE_DISCOVERED".equals(action)) {
				Log.w("bcl", "Device discovered, table reload!");
				// The name travels as a Serializable extra under "discoveredDevice" and is cast to
				// String.
				String deviceName = (String)intent.getExtras().getSerializable("discoveredDevice");
				addDeviceToTable(deviceName);
			}
			else if (intent.getAction().equals("com.zaltefen.SolAndroid.ACTION_START_SCAN")){
				// Clearing here means each new scan starts from an empty table rather than adding
				// to the old results.
				deviceList.clear();
				deviceAdapter.notifyDataSetChanged();
			}
			else if (intent.getAction().equals("com.zaltefen.SolAndroid.ACTION_STOP_SCAN")){
				
			}
		}
	};	
	
	/**
	 * Only the name is set on the new device. Names are not checked for duplicates, so the same
	 * name broadcast twice gives two rows.
	 */
	private void addDeviceToTable(String deviceName) {
		SolDevice discoveredDevice = new SolDevice();
		discoveredDevice.setName(deviceName);
		deviceList.add(discoveredDevice);
		deviceAdapter.notifyDataSetChanged();
	}

	/**
	 * Built lazily and cached, so later calls return the same filter with the same three actions.
	 */
	private static IntentFilter getGattUpdateIntentFilter() {
		if (bleIntentFilter == null) {
			bleIntentFilter = new IntentFilter();
			bleIntentFilter.addAction("com.zaltefen.SolAndroid.ACTION_DEVICE_DISCOVERED");
			bleIntentFilter.addAction("com.zaltefen.SolAndroid.ACTION_START_SCAN");
			bleIntentFilter.addAction("com.zaltefen.SolAndroid.ACTION_STOP_SCAN");
		}
		return bleIntentFilter;
	}
	
    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment ManualScanFragment.
     */
    public static ManualScanFragment newInstance() {
        ManualScanFragment fragment = new ManualScanFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public ManualScanFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
        	
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {        
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_manual_scan, container, false);
        
        initGUI(rootView);
        
        mHandler = new Handler();
        
        return rootView;
    }
    
    private void initGUI(View rootView){
    	
    	//populate the list of devices
        deviceList = new ArrayList<SolDevice>();
        // The adapter wraps deviceList directly, which is why the receiver can add to or clear
        // that list and then only notify.
        deviceAdapter = new DevicesAdapter(getActivity(), deviceList);
        scanResults = rootView.findViewById(R.id.deviceList);
        scanResults.setAdapter(deviceAdapter);
        scanResults.setOnItemClickListener(this);
        
        //set up button listeners
        manualScanButton = rootView.findViewById(R.id.manualScanButton);
        manualScanButton.setOnClickListener( new View.OnClickListener(){
     		@Override
     		public void onClick(View v){
     			manualScanButtonPressed();
     		}
     	});
        
        optionsButton = rootView.findViewById(R.id.optionsButton);
        optionsButton.setOnClickListener( new View.OnClickListener(){
     		@Override
     		public void onClick(View v){
     			parentActivityCallback.optionsButtonPressed();
     		}
     	});
    }
    
    /**
     * Manual-mode scanning is stopped before a new scan is started.
     */
    private void manualScanButtonPressed() {
    	api.stopScanWithManualMode();	
    	api.startScan();
	}

    
	@Override
	public void onAttach(Activity activity){
		super.onAttach(activity);

        try {
        	parentActivityCallback = (ManualScanFragmentListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement ManualScanFragmentListener");
        }
        
        // The cast requires the host to be a NewHomeActivity, on top of implementing the listener;
        // any other host throws ClassCastException here.
        api = ((NewHomeActivity)activity).getSolApi();
        
        // RECEIVER_NOT_EXPORTED means only broadcasts sent from this app reach the receiver.
        ContextCompat.registerReceiver(activity, mBluetoothLeReceiver, getGattUpdateIntentFilter(), ContextCompat.RECEIVER_NOT_EXPORTED);

	}
	
    @Override
    public void onDetach() {
        super.onDetach();
        parentActivityCallback = null;
        mHandler = null;
        
        // Matches the single register in onAttach; unregistering an unregistered receiver throws
        // IllegalArgumentException.
        getActivity().unregisterReceiver(mBluetoothLeReceiver);
    }

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Scanning is stopped first, and the row position is then passed to connect as the device
		// index.
		api.stopScan();
		api.connect(position);		
	}
    
    
    
    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface ManualScanFragmentListener {
        public void optionsButtonPressed();
    }

    
    
    

}

/*
 * Lets the user type a new PIN, sends it to the connected purifier and reports the outcome. The OK
 * button stores the text in newPin and calls SolAPI.changePin. The receiver, registered on attach
 * and unregistered on detach, waits for the accepted or rejected action. On acceptance it saves
 * newPin in DevicesDS as the connected device's PIN, so the text must parse as an int and a device
 * must be connected when the reply arrives.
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
import android.widget.Button;
import android.widget.EditText;

import androidx.core.content.ContextCompat;

import com.zaltefen.SolAndroid.Activity.NewHomeActivity;
import com.zaltefen.SolAndroid.Communication.SolAPI;
import com.zaltefen.SolAndroid.Database.DevicesDS;
import com.zaltefen.SolAndroid.R;

/**
 * This fragment goes inside the main activity NewHomeActivity
 */
public class PinChangeFragment extends Fragment{
	private Button okButton;
	private EditText pinText;

	private PinChangeFragmentListener parentActivityCallback;
	/**
	 * Built once and shared by every instance, since its two actions never change.
	 */
	private static IntentFilter bleIntentFilter;

	private SolAPI api;
	/**
	 * Text of the last OK press, read when the acceptance arrives; a second press before the reply
	 * replaces it.
	 */
	private String newPin;

	private final BroadcastReceiver mBluetoothLeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (action.equals("com.zaltefen.SolAndroid.PIN_CHANGE_ACCEPTED")){
				//store the new PIN for the connected device
				DevicesDS devicesDS = new DevicesDS(getActivity());
				// Integer.parseInt drops leading zeros, so a typed "0123" is stored as 123.
				devicesDS.setPinForDevice(api.getConnectedDeviceInfo().getSolSerial(), Integer.parseInt(newPin));

				showDialog("PIN change success!", "You have successfully changed the PIN of your SOL device!");
			}
			else if (action.equals("com.zaltefen.SolAndroid.PIN_CHANGE_REJECTED")){
				showDialog("PIN change", "PIN change failed! Please try again.");
			}
		}
	};

	private void showDialog(String title, String message) {
		// An info dialog whose positive button only closes it.
		new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_DARK)
	    .setTitle(title)
	    .setMessage(message)
	    .setPositiveButton(android.R.string.yes, null)
	    .setIcon(android.R.drawable.ic_dialog_info)
	    .show();
	}

	private static IntentFilter getGattUpdateIntentFilter() {
		if (bleIntentFilter == null) {
			bleIntentFilter = new IntentFilter();
			bleIntentFilter.addAction("com.zaltefen.SolAndroid.PIN_CHANGE_ACCEPTED");
			bleIntentFilter.addAction("com.zaltefen.SolAndroid.PIN_CHANGE_REJECTED");
		}
		return bleIntentFilter;
	}

    public static PinChangeFragment newInstance() {
        PinChangeFragment fragment = new PinChangeFragment();
        // Empty arguments; the fragment takes no parameters.
        fragment.setArguments(new Bundle());
        return fragment;
    }

    public PinChangeFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_pin_change, container, false);

        pinText = rootView.findViewById(R.id.pinChangePrompt);
        okButton = rootView.findViewById(R.id.pinChangeOkButton);
        okButton.setOnClickListener( new View.OnClickListener(){
     		@Override
     		public void onClick(View v){
     			newPin = pinText.getText().toString();
     			api.changePin(newPin);
     		}
     	});

        return rootView;
    }

	@Override
	public void onAttach(Activity activity){
		super.onAttach(activity);

        try {
        	// Fails at attach if the host activity doesn't implement the listener.
        	parentActivityCallback = (PinChangeFragmentListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement PinChangeFragmentListener");
        }

        // The host must also be a NewHomeActivity, and the API is taken from it at attach time.
        api = ((NewHomeActivity)activity).getSolApi();

        // Registered on the activity, so replies are heard for as long as the fragment stays
        // attached.
        ContextCompat.registerReceiver(activity, mBluetoothLeReceiver, getGattUpdateIntentFilter(), ContextCompat.RECEIVER_NOT_EXPORTED);
	}

    @Override
    public void onDetach() {
        super.onDetach();
        parentActivityCallback = null;

        // Unregistered from the same activity it was registered on.
        getActivity().unregisterReceiver(mBluetoothLeReceiver);
    }

    /**
     * Implemented by the activity that holds this fragment.
     */
    public interface PinChangeFragmentListener {
    }
}

/*
 * Lets the user type a new name for the connected device, sends it through SolAPI and reacts to
 * the broadcast that reports the outcome. Pressing OK sends the raw text and keeps it in
 * deviceName. A later RENAME_SUCCESS stores "SOL " plus that text in DevicesDS, keyed by the
 * connected device's serial, passes the same string to the host activity and shows a dialog.
 * RENAME_FAILED only shows a retry dialog. The receiver is registered in onAttach; onDetach
 * unregisters it and hides the keyboard.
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
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import androidx.core.content.ContextCompat;

import com.zaltefen.SolAndroid.Activity.NewHomeActivity;
import com.zaltefen.SolAndroid.Communication.SolAPI;
import com.zaltefen.SolAndroid.Database.DevicesDS;
import com.zaltefen.SolAndroid.Helpers.SolDevice;
import com.zaltefen.SolAndroid.R;

/**
 * This fragment goes inside the main activity NewHomeActivity
 */
public class RenameFragment extends Fragment{
	private Button okButton;
	private EditText renameText;
	
	private RenameFragmentListener parentActivityCallback;
	private static IntentFilter bleIntentFilter;
	
	private SolAPI api;
	/**
	 * Holds the text last sent by okButtonPressed and is read when the success broadcast arrives;
	 * if OK is pressed again before a result, the newer text is used.
	 */
	private String deviceName;
	
	private final BroadcastReceiver mBluetoothLeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			// Example: the user types "Kitchen", so the database entry and the callback both get
			// "SOL Kitchen" while the API was sent "Kitchen".
			if (action.equals("com.zaltefen.SolAndroid.RENAME_SUCCESS")){
				// The serial used as the database key comes from the API's current
				// connected-device info, read when the broadcast arrives.
				SolDevice dev = api.getConnectedDeviceInfo();
				
				//rename in our database also
				DevicesDS devicesDS = new DevicesDS(getActivity());
				// A new DevicesDS is created on each success broadcast, using the activity as its
				// context.
				devicesDS.renameDevice(dev.getSolSerial(), "SOL "+deviceName);

				//perform a callback to update the name
				parentActivityCallback.renameSuccess("SOL "+deviceName);
				
				// The positive button's listener is empty, so pressing it just dismisses the
				// dialog.
				new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_DARK)
			    .setTitle("Rename success!")
			    .setMessage("You have successfully renamed your SOL device to SOL " + deviceName + "!")
			    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog, int which) {						      
			        }
			     })
			     .setIcon(android.R.drawable.ic_dialog_info)
			     .show();
			}
			else if (action.equals("com.zaltefen.SolAndroid.RENAME_FAILED")){
				// A failure changes no stored name and makes no callback; it only tells the user
				// to try again.
				new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_DARK)
			    .setTitle("Device rename")
			    .setMessage("Rename failed! Please try again.")
			    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog, int which) {						      
			        }
			     })
			     .setIcon(android.R.drawable.ic_dialog_info)
			     .show();
			}
		}
	};	
	
	private static IntentFilter getGattUpdateIntentFilter() {
		if (bleIntentFilter == null) {
			bleIntentFilter = new IntentFilter();
			bleIntentFilter.addAction("com.zaltefen.SolAndroid.RENAME_SUCCESS");
			bleIntentFilter.addAction("com.zaltefen.SolAndroid.RENAME_FAILED");
		}
		return bleIntentFilter;
	}
	
    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return the fragment
     */
    public static RenameFragment newInstance() {
        RenameFragment fragment = new RenameFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public RenameFragment() {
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
        View rootView = inflater.inflate(R.layout.fragment_rename, container, false);
        
        initGUI(rootView);
        
        // Reset each time the view is built, so a success broadcast before any OK press would
        // report just "SOL ".
        deviceName = "";
        
        return rootView;
    }
    
    private void initGUI(View rootView){
    	
       //set up button listeners
        renameText = rootView.findViewById(R.id.renamePrompt);
       
        okButton = rootView.findViewById(R.id.renameOkButton);
        okButton.setOnClickListener( new View.OnClickListener(){
     		@Override
     		public void onClick(View v){
     			okButtonPressed();
     		}
     	});
        
    }
    
    private void okButtonPressed() {
    	// The API gets the text without the "SOL " prefix that the success handler adds locally.
    	api.renameDevice(renameText.getText().toString());
    	deviceName = renameText.getText().toString();
    }
    
	@Override
	public void onAttach(Activity activity){
		super.onAttach(activity);

        try {
        	parentActivityCallback = (RenameFragmentListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement RenameFragmentListener");
        }
        
        api = ((NewHomeActivity)activity).getSolApi();
        
        // Not exported, so only this app's own rename broadcasts are delivered.
        ContextCompat.registerReceiver(activity, mBluetoothLeReceiver, getGattUpdateIntentFilter(), ContextCompat.RECEIVER_NOT_EXPORTED);

	}
	
    @Override
    public void onDetach() {
        super.onDetach();
        parentActivityCallback = null;
        
        // Pairs with the register in onAttach; a second unregister of the same receiver would
        // throw IllegalArgumentException.
        getActivity().unregisterReceiver(mBluetoothLeReceiver);
        
        //hide the keyboard
        View view = getActivity().getCurrentFocus();
        // getCurrentFocus returns null when no view has focus, in which case there is no keyboard
        // window to hide.
        if (view != null) {  
            InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface RenameFragmentListener {
        /**
         * Receives the full prefixed name, such as "SOL Kitchen".
         */
        public void renameSuccess(String newName);
    }

    
    
    

}

package com.zaltefen.SolAndroid.Fragments;

import android.app.Activity;
import android.app.Fragment;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.zaltefen.SolAndroid.Animations.PulseAnimation;
import com.zaltefen.SolAndroid.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/*
 * Fragment is used to display the main GUI
 */
public class WelcomeFragment extends Fragment {

    private Button trialModeButton; // Button to show trial mode
    private Button boostButton; // Boost button
    private TextView notification; // View to show the connection notification
    private List<String> problematicManufacturers = new ArrayList<>(Arrays.asList("Lenovo", "Blackview"));

    // Interface to communicate with the parent activity
    public interface WelcomeFragmentListener {
        void boostButtonPressed();

        void boostButtonReleased();

        void trialModeButtonPressed();
    }

    // Fragment parent callback variable
    private WelcomeFragmentListener parentActivityCallback;

    /**
     * Factory method
     *
     * @return New instance of this fragment
     */
    public static WelcomeFragment newInstance() {
        WelcomeFragment fragment = new WelcomeFragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    public WelcomeFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.getArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_welcome, container, false);

        // initGUI assigns boostButton and notification, which the two following calls use, so it
        // must run first.
        initGUI(view); //Initializing widgets
        startPulseAnimation();
        // The notification is shown only below Android 6.0 (API 23). On newer versions it keeps
        // its layout visibility.
        if (!isDeviceFullySupported())
            showNotification();
        return view;
    }

    /*
     * Initialize gui widgets
     */
    private void initGUI(View view) {

        // Boost button
        boostButton = view.findViewById(R.id.boostButton);
        boostButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Masking strips the pointer index bits. Only the first finger down and the last
                // finger up or a cancelled gesture call back, and moves and other actions are
                // consumed without a callback.
                if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN) {
                    // The callback is set in onAttach and cleared in onDetach, so it is non-null
                    // only while the fragment is attached.
                    parentActivityCallback.boostButtonPressed();
                } else if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP
                        || (event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_CANCEL) {
                    parentActivityCallback.boostButtonReleased();
                }
                // Returning true claims the gesture, so the later UP event reaches this listener.
                // Returning false on DOWN would mean boostButtonReleased never fires. It also
                // keeps the button's own click handling from running.
                return true;
            }
        });

        // Trial mode button
        trialModeButton = view.findViewById(R.id.trialModeButton);
        trialModeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                parentActivityCallback.trialModeButtonPressed();
            }
        });

        // Notification view
        notification = view.findViewById(R.id.notification);

    }

    /*
     * Start pulse animation to highlight the boost button
     */
    private void startPulseAnimation() {
        // Detaches any earlier animation so only one pulse runs on the button.
        boostButton.setAnimation(null);
        PulseAnimation pulse = new PulseAnimation(0.2f, 1.0f, 1700L);
        boostButton.startAnimation(pulse);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Interface to connect fragment with parent activity
        try {
            // The host activity must implement WelcomeFragmentListener. Otherwise attaching fails
            // with a message naming the activity.
            parentActivityCallback = (WelcomeFragmentListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement WelcomeFragmentListener");
        }

    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the activity reference so the fragment does not keep a detached activity alive.
        parentActivityCallback = null;
    }

    /*
     * Check if the Android version of the device is fully supported
     */
    private boolean isDeviceFullySupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    /*
     * Get the current device name and its manufacturer
     */
    private String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return model;
        } else {
            return manufacturer + " " + model;
        }
    }

    /*
     * Show connection notification
     */
    private void showNotification() {
        // Skips when already visible, so a repeated call does not restart the pulse.
        if (notification.getVisibility() != View.VISIBLE) {
            notification.setVisibility(View.VISIBLE);
            notification.setAnimation(null);
            PulseAnimation pulse = new PulseAnimation(0.7f, 1.0f, 1700L);
            notification.startAnimation(pulse);
        }
    }

}

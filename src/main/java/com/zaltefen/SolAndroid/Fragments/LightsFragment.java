/*
 * Presents a light-control screen with a button that calls api.rgbOnOff, ten mood-theme buttons of
 * which at most one is selected, and three circular red, green and blue sliders whose values reach
 * the device through the SolAPI taken from the host activity. Device state arrives as broadcasts
 * caught by a receiver registered in onAttach and removed in onDetach. These either refresh the
 * buttons from the SolEntity singleton or reset the sliders to its RGB values. Slider drags are
 * throttled by a shared flag that a 400 ms Handler loop re-opens, and one full color is sent when
 * the touch ends. Each mood theme writes colors through setRed, setGreen, setBlue and
 * api.updateColors from a self-reposting Handler runnable held in moodTimer, which swaps between a
 * falling and a rising runnable at fixed bounds.
 */
package com.zaltefen.SolAndroid.Fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.zaltefen.SolAndroid.Activity.NewHomeActivity;
import com.zaltefen.SolAndroid.Communication.SolAPI;
import com.zaltefen.SolAndroid.CustomControls.CircularSeekBar;
import com.zaltefen.SolAndroid.CustomControls.ToggleButton;
import com.zaltefen.SolAndroid.Helpers.SolEntity;
import com.zaltefen.SolAndroid.R;

import java.util.ArrayList;
import java.util.List;

/**
 * This fragment listens to all three sliders itself, so onProgressChanged tells them apart by
 * reference.
 */
public class LightsFragment extends Fragment implements CircularSeekBar.OnCircularSeekBarChangeListener {

    /**
     * Its selected state decides, in grayScaleButtonToggled, whether the sliders and mood buttons
     * get the colored or the gray look. A click only calls api.rgbOnOff; the selection itself is
     * set in updateGUI from entity.getRgb().
     */
    private ToggleButton grayScaleButton;
    private ToggleButton deepSeaButton;
    private ToggleButton summerRainButton;
    private ToggleButton himalayaProButton;
    private ToggleButton lavaVaultButton;
    private ToggleButton niagaraDewButton;
    private ToggleButton rainbowButton;
    private ToggleButton morningSunButton;
    private ToggleButton clubFeverButton;
    private ToggleButton lullabyButton;
    private ToggleButton northPoleButton;

    /**
     * The mood themes write values between 0 and 20 to these sliders.
     */
    private CircularSeekBar redSlider;
    private CircularSeekBar greenSlider;
    private CircularSeekBar blueSlider;

    /**
     * Plus and minus signs beside each slider; the ...SliderProgressChanged methods hide the plus
     * at 18 or above and the minus at 2 or below.
     */
    private TextView redPlus;
    private TextView redMinus;
    private TextView greenPlus;
    private TextView greenMinus;
    private TextView bluePlus;
    private TextView blueMinus;

    /**
     * Holds the ten mood buttons in a fixed order. It is what keeps at most one theme selected and
     * what toggleSliderControl scans. It is built in onCreateView, so updateGUI and
     * grayScaleButtonToggled need the view to exist first.
     */
    private List<ToggleButton> moodThemes;
    /**
     * Set in onAttach and cleared in onDetach; while it is null, grayScaleButtonToggled changes
     * nothing, not even the sliders.
     */
    private LightsFragmentListener parentActivityCallback;
    /**
     * Taken from NewHomeActivity in onAttach, which runs before onCreateView, so it is ready for
     * the status request and the click handlers set up there.
     */
    private SolAPI api;

    /**
     * Throttle flag shared by all three sliders. A value of 1 lets the next progress change send
     * its channel and resets the flag to 0, so during a drag at most one single-channel update
     * goes out per 400 ms tick of colorUpdateTimer.
     */
    private int colorUpdateAllowed;
    /**
     * Created in onCreateView on the main thread's looper, so every timer runnable posted to it
     * runs on that thread next to the views it changes.
     */
    private Handler mHandler;
    /**
     * The runnable now driving a mood theme. It is replaced each time a theme starts or a fade
     * changes direction, and stopMoodTimer removes only whatever runnable the field holds at that
     * moment.
     */
    Runnable moodTimer;
    private int demoValue;

    private SolEntity entity; // get entity singleton instance

    /**
     * Maps the three broadcast actions: CBL and DEM values re-sync the buttons and slider lock
     * through updateGUI, while an RGB value moves the sliders to the entity's colors through
     * setSliderDefaults.
     */
    private final BroadcastReceiver mBluetoothLeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.zaltefen.SolAndroid.NEW_CBL_VALUE")) {
                updateGUI();
            }else if(intent.getAction().equals("com.zaltefen.SolAndroid.NEW_RGB_VALUE")){
                setSliderDefaults();
            }else if(intent.getAction().equals("com.zaltefen.SolAndroid.NEW_DEM_VALUE")){
                updateGUI();
            }
        }
    };
    /**
     * Built lazily on first use and kept in a static field, so every instance of the fragment
     * registers with the same filter object holding the three actions the receiver handles.
     */
    private static IntentFilter bleIntentFilter;

    // Code below allows for selective receiving of Intents broadcast by the service
    private static IntentFilter getGattUpdateIntentFilter() {
        if (bleIntentFilter == null) {
            bleIntentFilter = new IntentFilter();
            bleIntentFilter.addAction("com.zaltefen.SolAndroid.NEW_CBL_VALUE");
            bleIntentFilter.addAction("com.zaltefen.SolAndroid.NEW_RGB_VALUE");
            bleIntentFilter.addAction("com.zaltefen.SolAndroid.NEW_DEM_VALUE");
        }
        return bleIntentFilter;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();
    }

    // constructor
    public LightsFragment() {
    }

    /**
     * Attaches an empty Bundle; no keys are put into it, so the instance is configured only by its
     * lifecycle callbacks.
     */
    public static LightsFragment newInstance() {
        LightsFragment fragment = new LightsFragment();
        // Supply data input through bundle
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Views must be bound by initGUI before anything below touches the buttons or sliders.
        View v = inflater.inflate(R.layout.fragment_lights, container, false);
        initGUI(v);

        // init
        mHandler = new Handler();
        // updateGUI, setSliderDefaults and the rgbProgram check below all read this.
        entity = SolEntity.getInstance();

        // ALLOWS USER TO CHANGE COLORS ON SLIDER
        grayScaleButton.select();

        // reset color update for sliders
        allowColorUpdate();

        // Asks the device for its light status. This fragment changes its buttons from that status
        // only through the broadcasts that mBluetoothLeReceiver handles.
        api.getLightRelatedStatus();

        // rainbow demo step
        demoValue = 1;

        // resume the rainbow if the rgb program is running
        if (entity.getRgbProgram() > 0) {
            // If the freshly inflated rainbow button starts deselected, the press toggles it on.
            // Because rgbProgram is already above 0, moodThemeButtonPressed skips both
            // rgbProgramOnOff calls and starts the 2 s status poll in startRainbow. mHandler has
            // to exist by this point for that timer.
            moodThemeButtonPressed(rainbowButton);
        }

        return v;
    }

    /**
     * Binds views and listeners in a set order: the toggle button, then the mood list with its
     * click handlers, then the sliders with this fragment as listener, then the sign labels.
     */
    private void initGUI(View v) {

        grayScaleButton = v.findViewById(R.id.grayscaleModeButton);
        grayScaleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                api.rgbOnOff();
            }
        });

        initMoodThemes(v);
        initColorSliders(v);
        initColorSliderSigns(v);
    }

    // change button status to current light values
    private void updateGUI() {

        /* MAKE COLORS CURRENT */
        // select buttons associated with current light values

        /** GRAY SCALE BUTTON **/
        if (entity.getRgb() == 1) {
            // An rgb value of 1 selects the button; any other value, including 0, deselects it.
            grayScaleButton.select();
        } else {
            grayScaleButton.deselect();
        }
        // Called after the selection is set because it reads isSelected() to choose colored or
        // gray sliders. toggleSliderControl runs after it, so a selected mood theme locks touch
        // again even when this call has just enabled the sliders.
        grayScaleButtonToggled();

        /** RAINBOW **/
        if (entity.getRgbProgram() == 0) {
            // The rainbow button shows as selected for any nonzero rgbProgram, not only for 1.
            rainbowButton.deselect();
        } else {
            rainbowButton.select();
        }

        /* ENABLE SLIDER CONTROL IF A MOOD LIGHT IS NOT TOGGLED */
        toggleSliderControl();
    }

    /**
     * Copies the entity's live RGB map into its default map, then moves each slider to the R, G
     * and B entries. The progress calls that follow refresh the sign labels. If colorUpdateAllowed
     * is 1, the red call also sends red through api.updateRed and closes the flag, so green and
     * blue are not sent.
     */
    private void setSliderDefaults() {

        // get rgb values
        entity.setDefaultRgbValues(entity.getRgbValues());

        // set sliders to current colors
        redSlider.setProgress(entity.getDefaultRgbValues().get("R"));
        greenSlider.setProgress(entity.getDefaultRgbValues().get("G"));
        blueSlider.setProgress(entity.getDefaultRgbValues().get("B"));

        // update plus/minus labels according to progress
        redSliderProgressChanged();
        greenSliderProgressChanged();
        blueSliderProgressChanged();
    }

    private void allowColorUpdate() {
        colorUpdateAllowed = 1;
    }

    /**
     * Selected means the colored mode: the sliders regain touch and color, and each mood button is
     * told grayScaleModeDisabled. Deselected applies the gray colors, removes touch and tells each
     * mood button grayScaleModeEnabled.
     */
    private void grayScaleButtonToggled() {
        if (grayScaleButton.isSelected()) {
            if (parentActivityCallback != null) {
                parentActivityCallback.grayScaleModeDisabled();
                enableSliders();
                for (ToggleButton b : moodThemes) {
                    b.grayScaleModeDisabled();
                }
            }
        } else {
            if (parentActivityCallback != null) {
                parentActivityCallback.grayScaleModeEnabled();
                disableSliders();
                for (ToggleButton b : moodThemes) {
                    b.grayScaleModeEnabled();
                }
            }
        }
    }

    /**
     * Each slider uses one color for its circle, progress and pointer halo, and touch is turned
     * back on. disableSliders reverses this with a second set of fixed colors.
     */
    private void enableSliders() {

        redSlider.setIsTouchEnabled(true);
        redSlider.setCircleColor(Color.parseColor("#ef4a39"));
        redSlider.setCircleProgressColor(Color.parseColor("#ef4a39"));
        redSlider.setPointerHaloColor(Color.parseColor("#ef4a39"));
        greenSlider.setIsTouchEnabled(true);
        greenSlider.setCircleColor(Color.parseColor("#c9fe56"));
        greenSlider.setCircleProgressColor(Color.parseColor("#c9fe56"));
        greenSlider.setPointerHaloColor(Color.parseColor("#c9fe56"));
        blueSlider.setIsTouchEnabled(true);
        blueSlider.setCircleColor(Color.parseColor("#0066ff"));
        blueSlider.setCircleProgressColor(Color.parseColor("#0066ff"));
        blueSlider.setPointerHaloColor(Color.parseColor("#0066ff"));

    }

    private void disableSliders() {

        redSlider.setIsTouchEnabled(false);
        redSlider.setCircleColor(Color.parseColor("#7a7a7a"));
        redSlider.setCircleProgressColor(Color.parseColor("#7a7a7a"));
        redSlider.setPointerHaloColor(Color.parseColor("#7a7a7a"));
        greenSlider.setIsTouchEnabled(false);
        greenSlider.setCircleColor(Color.parseColor("#dcdcdc"));
        greenSlider.setCircleProgressColor(Color.parseColor("#dcdcdc"));
        greenSlider.setPointerHaloColor(Color.parseColor("#dcdcdc"));
        blueSlider.setIsTouchEnabled(false);
        blueSlider.setCircleColor(Color.parseColor("#585858"));
        blueSlider.setCircleProgressColor(Color.parseColor("#585858"));
        blueSlider.setPointerHaloColor(Color.parseColor("#585858"));
    }

    /**
     * The list and its click handlers are built only after all ten lookups, since
     * addMoodThemeHandlers iterates moodThemes.
     */
    private void initMoodThemes(View v) {
        deepSeaButton = v.findViewById(R.id.deepSeaButton);
        summerRainButton = v.findViewById(R.id.summerRainButton);
        himalayaProButton = v.findViewById(R.id.himalayaProButton);
        lavaVaultButton = v.findViewById(R.id.lavaVaultButton);
        niagaraDewButton = v.findViewById(R.id.niagaraDewButton);
        rainbowButton = v.findViewById(R.id.rainbowButton);
        morningSunButton = v.findViewById(R.id.morningSunButton);
        clubFeverButton = v.findViewById(R.id.clubFeverButton);
        lullabyButton = v.findViewById(R.id.lullabyButton);
        northPoleButton = v.findViewById(R.id.northPoleButton);

        addMoodThemesToList();
        addMoodThemeHandlers();

    }

    /**
     * All three sliders feed one listener, this fragment, which routes by reference in
     * onProgressChanged.
     */
    private void initColorSliders(View v) {

        redSlider = v.findViewById(R.id.redSlider);
        blueSlider = v.findViewById(R.id.blueSlider);
        greenSlider = v.findViewById(R.id.greenSlider);

        // assign this class as the observer
        redSlider.setOnSeekBarChangeListener(this);
        blueSlider.setOnSeekBarChangeListener(this);
        greenSlider.setOnSeekBarChangeListener(this);

    }

    private void initColorSliderSigns(View v) {

        redPlus = v.findViewById(R.id.redPlusSign);
        redMinus = v.findViewById(R.id.redMinusSign);
        greenPlus = v.findViewById(R.id.greenPlusSign);
        greenMinus = v.findViewById(R.id.greenMinusSign);
        bluePlus = v.findViewById(R.id.bluePlusSign);
        blueMinus = v.findViewById(R.id.blueMinusSign);
    }

    /**
     * The capacity of 10 matches the ten buttons. The rainbow button is in the list, so it is
     * deselected when another theme is pressed and it counts in toggleSliderControl.
     */
    private void addMoodThemesToList() {

        moodThemes = new ArrayList<ToggleButton>(10);
        moodThemes.add(deepSeaButton);
        moodThemes.add(summerRainButton);
        moodThemes.add(himalayaProButton);
        moodThemes.add(lavaVaultButton);
        moodThemes.add(niagaraDewButton);
        moodThemes.add(rainbowButton);
        moodThemes.add(morningSunButton);
        moodThemes.add(clubFeverButton);
        moodThemes.add(lullabyButton);
        moodThemes.add(northPoleButton);
    }

    /**
     * Each listener captures its own button, which is why b is final, and passes it to
     * moodThemeButtonPressed, which compares by reference to pick the theme.
     */
    private void addMoodThemeHandlers() {

        for (final ToggleButton b : moodThemes) {
            b.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    moodThemeButtonPressed(b);
                }
            });
        }
    }

    /**
     * Touch is locked if any mood button reports selected and unlocked otherwise. Only touch
     * changes here; the slider colors set by enableSliders or disableSliders stay as they are.
     */
    private void toggleSliderControl() {

        boolean toggle = false;
        for (ToggleButton b : moodThemes) {
            if (b.isSelected()) {
                toggle = true;
                break;
            }
        }

        // enable or disable sliders depending on if mood theme is toggled
        if (toggle) {
            redSlider.setIsTouchEnabled(false);
            greenSlider.setIsTouchEnabled(false);
            blueSlider.setIsTouchEnabled(false);
        } else {
            redSlider.setIsTouchEnabled(true);
            greenSlider.setIsTouchEnabled(true);
            blueSlider.setIsTouchEnabled(true);
        }

    }

    /**
     * Stopping the running runnable first keeps two themes from writing colors at once.
     * Deselecting every other button before the toggle leaves at most one theme selected.
     */
    private void moodThemeButtonPressed(ToggleButton pressedButton) {

        stopMoodTimer();

        // ensure only one button selected at a time
        for (ToggleButton b : moodThemes) {
            if (b != pressedButton) {
                b.deselect();
            }
        }

        // Pressing the theme that is already selected toggles it off. With the timer stopped
        // above, its animation simply ends and the sliders keep their last values.
        pressedButton.toggle();

        // deactivate the rgb program unless the rainbow button was just toggled on
        if (entity.getRgbProgram() > 0 && !(pressedButton == rainbowButton && rainbowButton.isSelected())) {
            // Example: with the program running, pressing rainbow from off to on leaves the
            // program alone. Pressing rainbow again to turn it off, or pressing any other theme,
            // calls rgbProgramOnOff once to stop it.
            api.rgbProgramOnOff();
        }

        // When selected, touch is locked and the matching theme is started. When deselected, touch
        // is restored directly, without regard to grayScaleButton's state.
        if (pressedButton.isSelected()) {
            // disable sliders while a mood theme runs
            redSlider.setIsTouchEnabled(false);
            greenSlider.setIsTouchEnabled(false);
            blueSlider.setIsTouchEnabled(false);

            if (pressedButton == deepSeaButton) {
                startDeepSea();
            } else if (pressedButton == summerRainButton) {
                startSummerRain();
            } else if (pressedButton == himalayaProButton) {
                startHimalayaPro();
            } else if (pressedButton == lavaVaultButton) {
                startLavaVault();
            } else if (pressedButton == niagaraDewButton) {
                startNiagaraDew();
            } else if (pressedButton == rainbowButton) {
                // rgbProgramOnOff is called here only when the entity reports the program off, so
                // selecting rainbow while the program already runs does not switch it off.
                stopMoodTimer();
                // ensure mood program is active
                if (entity.getRgbProgram() == 0) {
                    api.rgbProgramOnOff();
                }
                startRainbow();
            } else if (pressedButton == morningSunButton) {
                startMorningSun();
            } else if (pressedButton == clubFeverButton) {
                startClubFever();
            } else if (pressedButton == lullabyButton) {
                startLullaby();
            } else if (pressedButton == northPoleButton) {
                startNorthPole();
            }
        } else { // toggle off
            // re-enable sliders
            redSlider.setIsTouchEnabled(true);
            greenSlider.setIsTouchEnabled(true);
            blueSlider.setIsTouchEnabled(true);
        }
    }

    /**
     * The activity has to implement LightsFragmentListener and also be a NewHomeActivity;
     * otherwise a ClassCastException ends the attach. The receiver is registered with
     * RECEIVER_NOT_EXPORTED, so it only takes broadcasts sent from within this app.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            parentActivityCallback = (LightsFragmentListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(
                    activity.toString() + " must implement FanSensorFragmentListener");
        }

        // get SolAPI from the parent activity
        api = ((NewHomeActivity)activity).getSolApi();

        // Register the broadcast receiver
        ContextCompat.registerReceiver(activity, mBluetoothLeReceiver, getGattUpdateIntentFilter(), ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // stop color timer
        stopColorUpdateTimer();

        // stop mood light timers
        stopMoodTimer();


        // Both timers are removed first, so no queued runnable writes to the sliders after this
        // point. This call can still send one red update if colorUpdateAllowed is 1.
        setSliderDefaults();
        parentActivityCallback = null;

        // Un-register the broadcast receiver
        getActivity().unregisterReceiver(mBluetoothLeReceiver);
    }

    private void redSliderProgressChanged() {

        // Example: progress 19 hides the plus and shows the minus; progress 2 shows the plus and
        // hides the minus.
        int p = redSlider.getProgress();

        // adjust labels to current progress
        if (p >= 18) {
            redPlus.setVisibility(View.INVISIBLE);
        } else {
            redPlus.setVisibility(View.VISIBLE);
        }
        if (p <= 2) {
            redMinus.setVisibility(View.INVISIBLE);
        } else {
            redMinus.setVisibility(View.VISIBLE);
        }

        // update if allowed
        if (colorUpdateAllowed == 1) {

            // The flag is closed right after sending, so a green or blue change that follows waits
            // for the next colorUpdateTimer tick or for allowColorUpdate.
            api.updateRed(p);
            colorUpdateAllowed = 0;
        } // otherwise, wait until the color update timer allows updates again
    }

    private void greenSliderProgressChanged() {

        // Same rules as the red method, with the green labels and api.updateGreen. It shares the
        // one flag, so green can lose its 400 ms slot to red.
        int p = greenSlider.getProgress();

        // adjust labels to current progress
        if (p >= 18) {
            greenPlus.setVisibility(View.INVISIBLE);
        } else {
            greenPlus.setVisibility(View.VISIBLE);
        }
        if (p <= 2) {
            greenMinus.setVisibility(View.INVISIBLE);
        } else {
            greenMinus.setVisibility(View.VISIBLE);
        }

        // update if allowed
        if (colorUpdateAllowed == 1) {

            api.updateGreen(p);
            colorUpdateAllowed = 0;
        } // otherwise, wait until the color update timer allows updates again
    }

    private void blueSliderProgressChanged() {

        // Same rules again, with the blue labels and api.updateBlue, under the same shared flag.
        int p = blueSlider.getProgress();

        // adjust labels to current progress
        if (p >= 18) {
            bluePlus.setVisibility(View.INVISIBLE);
        } else {
            bluePlus.setVisibility(View.VISIBLE);
        }
        if (p <= 2) {
            blueMinus.setVisibility(View.INVISIBLE);
        } else {
            blueMinus.setVisibility(View.VISIBLE);
        }

        // update if allowed
        if (colorUpdateAllowed == 1) {

            api.updateBlue(p);
            colorUpdateAllowed = 0;
        } // otherwise, wait until the color update timer allows updates again
    }

    /**
     * Runs the runnable directly instead of posting it, so the flag opens at once and the next
     * opening comes 400 ms later.
     */
    private void startColorUpdateTimer() {
        colorUpdateTimer.run();
    }

    /**
     * Re-opens the shared throttle flag and reposts itself every 400 ms until stopColorUpdateTimer
     * removes it. That happens at the end of a touch and on detach.
     */
    Runnable colorUpdateTimer = new Runnable() {
        @Override
        public void run() {
            allowColorUpdate();
            mHandler.postDelayed(colorUpdateTimer, 400);
        }
    };

    private void stopColorUpdateTimer() {
        mHandler.removeCallbacks(colorUpdateTimer);
    }

    /**
     * Moves the slider, runs the same label and throttled-send logic as a user drag, and returns p
     * so the call can sit inline as an argument of api.updateColors. Those arguments are evaluated
     * left to right: red, then green, then blue, then the full send.
     */
    private int setRed(int p){
        redSlider.setProgress(p);
        redSliderProgressChanged();
        return p;
    }

    private int setGreen(int p){
        greenSlider.setProgress(p);
        greenSliderProgressChanged();
        return p;
    }

    private int setBlue(int p){
        blueSlider.setProgress(p);
        blueSliderProgressChanged();
        return p;
    }

    /**
     * fromUser is ignored, so any call that reaches here, from a drag or not, goes through the
     * same throttled path.
     */
    @Override
    public void onProgressChanged(CircularSeekBar circularSeekBar, int progress, boolean fromUser) {
        if (circularSeekBar == redSlider) {
            redSliderProgressChanged();
        } else if (circularSeekBar == greenSlider) {
            greenSliderProgressChanged();
        } else if (circularSeekBar == blueSlider) {
            blueSliderProgressChanged();
        }
    }

    /**
     * Opens the flag and starts the 400 ms loop, so the first change of a drag is sent at once.
     */
    @Override
    public void onStartTrackingTouch(CircularSeekBar seekBar) {
        allowColorUpdate();
        startColorUpdateTimer();
    }

    /**
     * The loop is stopped before sending, so no tick reopens the flag mid-send. The three channels
     * then go out together as the final state, and the flag is reopened so the next single change
     * can send.
     */
    @Override
    public void onStopTrackingTouch(CircularSeekBar seekBar) {
        stopColorUpdateTimer();
        api.updateColors(redSlider.getProgress(), greenSlider.getProgress(), blueSlider.getProgress());
        allowColorUpdate();
    }

    /**
     * Calls run() directly, so the first step happens synchronously inside the caller and the
     * runnable then schedules its own next run.
     */
    private void startMoodTimer() {
        moodTimer.run();
    }

    /**
     * Each direction switch calls this before reassigning moodTimer, so the runnable being
     * replaced is the one removed.
     */
    private void stopMoodTimer() {
        mHandler.removeCallbacks(moodTimer);
    }

    /** MOOD THEMES **/

    private void startDeepSea() {
        // Blue falls one step per 500 ms from 20 down to 2, which takes 18 steps, then climbs back
        // one step per 250 ms.
        stopMoodTimer();
        // A deep blue, its brightness changing every half second from a very dim shine to a soft glow.
        // rgb = 00 03 20
        api.updateColors(setRed(0), setGreen(3), setBlue(20));
         moodTimer = new Runnable() {
            @Override
            public void run() {
                fadeInDeepSea();
                // postDelayed reads the moodTimer field after the step. If fadeInDeepSea has just
                // switched direction, it posts the newly assigned runnable rather than this one.
                mHandler.postDelayed(moodTimer, 500);
            }
        };
        startMoodTimer();
    }

    /**
     * Red and green are held at 0 and 3 on every step. Once blue reaches 2, the rising runnable is
     * assigned and runs its first step immediately through startMoodTimer.
     */
    private void fadeInDeepSea() {
            // blue is between 3 and 20
        if (blueSlider.getProgress() > 2) {
            api.updateColors(setRed(0), setGreen(3), setBlue(blueSlider.getProgress() - 1));
        }
        else {
            stopMoodTimer();

            moodTimer = new Runnable() {
                @Override
                public void run() {
                    fadeOutDeepSea();
                    mHandler.postDelayed(moodTimer, 250);
                }
            };
            startMoodTimer();
        }
    }

    /**
     * Mirror of fadeInDeepSea: blue rises until it reaches 20, then the falling runnable takes
     * over at 500 ms.
     */
    private void fadeOutDeepSea() {
            if (blueSlider.getProgress() < 20) {
                api.updateColors(setRed(0), setGreen(3), setBlue(blueSlider.getProgress() + 1));
            } else {
                stopMoodTimer();
                moodTimer = new Runnable() {
                    @Override
                    public void run() {
                        fadeInDeepSea();
                        mHandler.postDelayed(moodTimer, 500);
                    }
                };
                startMoodTimer();
            }
    }

    /**
     * Steps every 750 ms in both directions, starting from red 2, green 3, blue 0.
     */
    private void startSummerRain() {
        stopMoodTimer();
        // Light blue, sapphire, lavender. The light changes a little slower.
        // rgb = 02 03 00
        api.updateColors(setRed(2), setGreen(3), setBlue(0));
        moodTimer = new Runnable() {
            @Override
            public void run() {
                fadeInSummerRain();
                mHandler.postDelayed(moodTimer, 750);
            }
        };
        startMoodTimer();
    }

    /**
     * Red climbs one per step up to 9 while green stays 3. Blue is set to 1 on the step from red 5
     * and to 2 on the step from red 7, and is kept otherwise. From the start, blue stays 0 until
     * red goes from 5 to 6.
     */
    private void fadeInSummerRain() {
        if (redSlider.getProgress() < 9) {
            int b = blueSlider.getProgress();
            if (redSlider.getProgress() == 5) b = 1;
            else if (redSlider.getProgress() == 7) b = 2;
            api.updateColors(setRed(redSlider.getProgress()+1), setGreen(3), setBlue(b));
        } else {
            stopMoodTimer();
            moodTimer = new Runnable() {
                @Override
                public void run() {
                    fadeOutSummerRain();
                    mHandler.postDelayed(moodTimer, 750);
                }
            };
            startMoodTimer();
        }
    }

    /**
     * Red falls to 3 under the same checks, so blue is set to 2 again on the step from red 7 and
     * to 1 on the step from red 5. After the first cycle, blue moves between 1 and 2 and never
     * returns to 0.
     */
    private void fadeOutSummerRain() {
        if (redSlider.getProgress() > 3) {
            int b = blueSlider.getProgress();
            if (redSlider.getProgress() == 5) b = 1;
            else if (redSlider.getProgress() == 7) b = 2;
            api.updateColors(setRed(redSlider.getProgress()-1), setGreen(3), setBlue(b));
            }
         else {
            stopMoodTimer();
            moodTimer = new Runnable() {
                @Override
                public void run() {
                    fadeInSummerRain();
                    mHandler.postDelayed(moodTimer, 750);
                }
            };
            startMoodTimer();
        }
    }

    /**
     * Alternates every 300 ms between (20,1,1) and all channels at 0. Each step is a jump, not a
     * fade.
     */
    private void startHimalayaPro() {
        stopMoodTimer();
        // Red blinking on and off
        // rgb = 20 01 01 / 00 00 00
        api.updateColors(setRed(20), setGreen(1), setBlue(1));
        moodTimer = new Runnable() {
            @Override
            public void run() {
                fadeInHimalayaPro();
                mHandler.postDelayed(moodTimer, 300);
            }
        };
        startMoodTimer();
    }

    /**
     * The start has already set red to 20, so the first run switches straight to the off runnable,
     * whose first step clears all channels in the same call.
     */
    private void fadeInHimalayaPro() {
        if (redSlider.getProgress() < 20) {
            api.updateColors(setRed(20), setGreen(1), setBlue(1));
        } else {
            stopMoodTimer();
            moodTimer = new Runnable() {
                @Override
                public void run() {
                    fadeOutHimalayaPro();
                    mHandler.postDelayed(moodTimer, 300);
                }
            };
            startMoodTimer();
        }
    }

    /**
     * Red equal to 20 means the light is on, so everything is set to 0. On the next tick red is 0,
     * which switches back to the on runnable, and that runnable sets the red color on its first
     * step.
     */
    private void fadeOutHimalayaPro() {
            if (redSlider.getProgress() == 20) {
                api.updateColors(setRed(0), setGreen(0), setBlue(0));
            } else {
                stopMoodTimer();
                moodTimer = new Runnable() {
                    @Override
                    public void run() {
                        fadeInHimalayaPro();
                        mHandler.postDelayed(moodTimer, 300);
                    }
                };
                startMoodTimer();
            }
    }

    /**
     * Runs at 366 ms per step while falling and 333 ms per step while rising.
     */
    private void startLavaVault() {
        stopMoodTimer();
        // Warm reddish yellow (rgb 20 1 3) that changes its intensity
        api.updateColors(setRed(20), setGreen(1), setBlue(3));
        moodTimer = new Runnable() {
            @Override
            public void run() {
                fadeInLavaVault();
                mHandler.postDelayed(moodTimer, 366);
            }
        };
        startMoodTimer();
    }

    /**
     * The check red > 17 means red is at least 18, so green is always 1 here. Red and blue fall
     * together, from 20 and 3 to 17 and 0 in three steps, and then the rising runnable takes over.
     */
    private void fadeInLavaVault() {
        if (redSlider.getProgress() > 17) {
            int g = (redSlider.getProgress()>=18) ? 1 : 0;
            api.updateColors(setRed(redSlider.getProgress()-1), setGreen(g), setBlue(blueSlider.getProgress()-1));
        } else {
            stopMoodTimer();
            moodTimer = new Runnable() {
                @Override
                public void run() {
                    fadeOutLavaVault();
                    mHandler.postDelayed(moodTimer, 333);
                }
            };
            startMoodTimer();
        }
    }

    /**
     * The step from red 17 sets green to 0; the steps from red 18 and 19 set it to 1. Red and blue
     * climb back to 20 and 3, where the falling runnable restarts.
     */
    private void fadeOutLavaVault() {
        if (redSlider.getProgress() < 20) {
            int g = (redSlider.getProgress()<18) ? 0 : 1;
            api.updateColors(setRed(redSlider.getProgress()+1), setGreen(g), setBlue(blueSlider.getProgress()+1));
        } else {
            stopMoodTimer();
            moodTimer = new Runnable() {
                @Override
                public void run() {
                    fadeInLavaVault();
                    mHandler.postDelayed(moodTimer, 366);
                }
            };
            startMoodTimer();
        }
    }

    /**
     * Falls at 830 ms per step and rises at 500 ms per step.
     */
    private void startNiagaraDew() {
        stopMoodTimer();
        // green twinkling shades, slow rate
        api.updateColors(setRed(3), setGreen(20), setBlue(9));
        moodTimer = new Runnable() {
            @Override
            public void run() {
                fadeInNiagaraDew();
                mHandler.postDelayed(moodTimer, 830);
            }
        };
        startMoodTimer();
    }

    /**
     * Trace: green goes from 20 to 14 in six steps. Red is 3 on the steps from green 20, 19 and
     * 18, and 4 on the later ones. Blue drops on the steps from green 20 down to 16, going from 9
     * to 4. At green 14 the rising runnable starts.
     */
    private void fadeInNiagaraDew() {
        if (greenSlider.getProgress() > 14) {
            int r = 4;
            int g = greenSlider.getProgress() - 1;
            int b = blueSlider.getProgress();
            if (greenSlider.getProgress() > 17) r = 3;
            if (greenSlider.getProgress() >= 16) b--;
            api.updateColors(setRed(r), setGreen(g), setBlue(b));
        } else {
            stopMoodTimer();
            moodTimer = new Runnable() {
                @Override
                public void run() {
                    fadeOutNiagaraDew();
                    mHandler.postDelayed(moodTimer, 500);
                }
            };
            startMoodTimer();
        }
    }

    /**
     * Green climbs back from 14 to 20. At 20 the falling runnable takes over at 830 ms.
     */
    private void fadeOutNiagaraDew() {
        if (greenSlider.getProgress() < 20) {
            int r = 3;
            int g = greenSlider.getProgress() + 1;
            int b = blueSlider.getProgress();
            // Red is 4 up to green 17 and 3 from 18 on. Blue rises on the steps from green 15
            // through 19, as many as it fell, so it comes back to where it started.
            if (greenSlider.getProgress() <= 17) r = 4;
            if (greenSlider.getProgress() >= 15) b++;
            api.updateColors(setRed(r), setGreen(g), setBlue(b));
        } else {
            stopMoodTimer();
            moodTimer = new Runnable() {
                @Override
                public void run() {
                    fadeInNiagaraDew();
                    mHandler.postDelayed(moodTimer, 830);
                }
            };
            startMoodTimer();
        }
    }

    /**
     * Unlike the other themes, this sends no colors. It stops any theme, resets demoValue and
     * re-requests light status every 2 s. The lights follow the rgb program that
     * moodThemeButtonPressed turned on, and the GUI follows the resulting broadcasts.
     */
    private void startRainbow() {
        stopMoodTimer();
        demoValue = 1;
        // poll light status every 2 seconds
        moodTimer = new Runnable() {
            @Override
            public void run() {
                api.getLightRelatedStatus();
                mHandler.postDelayed(moodTimer, 2000);
            }
        };
        startMoodTimer();
    }

    private void fadeRainbow() {
        switch (demoValue) {
            case 1:
                if (redSlider.getProgress() < 20) {
                    api.updateRed(setRed(redSlider.getProgress() + 1));
                } else if (greenSlider.getProgress() < 20) {
                    api.updateGreen(setGreen(greenSlider.getProgress() + 1));
                } else if (blueSlider.getProgress() < 20) {
                    api.updateBlue(setBlue(blueSlider.getProgress() + 1));
                } else {
                    demoValue = 2;
                }
                break;
            case 2:
                if (redSlider.getProgress() > 0) {
                    api.updateRed(setRed(redSlider.getProgress() - 1));
                } else if (greenSlider.getProgress() > 0) {
                    api.updateGreen(setGreen(greenSlider.getProgress() - 1));
                } else if (blueSlider.getProgress() > 0) {
                    api.updateBlue(setBlue(blueSlider.getProgress() - 1));
                } else {
                    demoValue = 3;
                }
                break;
            case 3:
                if (greenSlider.getProgress() < 20) {
                    api.updateGreen(setGreen(greenSlider.getProgress() + 1));
                } else if (blueSlider.getProgress() < 20) {
                    api.updateBlue(setBlue(blueSlider.getProgress() + 1));
                } else if (redSlider.getProgress() < 20) {
                    api.updateRed(setRed(redSlider.getProgress() + 1));
                } else {
                    demoValue = 4;
                }
                break;
            case 4:
                if (greenSlider.getProgress() > 0) {
                    api.updateGreen(setGreen(greenSlider.getProgress() - 1));
                } else if (blueSlider.getProgress() > 0) {
                    api.updateBlue(setBlue(blueSlider.getProgress() - 1));
                } else if (redSlider.getProgress() > 0) {
                    api.updateRed(setRed(redSlider.getProgress() - 1));
                } else {
                    demoValue = 5;
                }
                break;
            case 5:
                if (blueSlider.getProgress() < 20) {
                    api.updateBlue(setBlue(blueSlider.getProgress() + 1));
                } else if (redSlider.getProgress() < 20) {
                    api.updateRed(setRed(redSlider.getProgress() + 1));
                } else if (greenSlider.getProgress() < 20) {
                    api.updateGreen(setGreen(greenSlider.getProgress() + 1));
                } else {
                    demoValue = 6;
                }
                break;
            case 6:
                if (blueSlider.getProgress() > 0) {
                    api.updateBlue(setBlue(blueSlider.getProgress() - 1));
                } else if (redSlider.getProgress() > 0) {
                    api.updateRed(setRed(redSlider.getProgress() - 1));
                } else if (greenSlider.getProgress() > 0) {
                    api.updateGreen(setGreen(greenSlider.getProgress() - 1));
                } else {
                    demoValue = 1;
                }
                break;
        }
    }

    /**
     * Starts at (20,20,2), falls at 1500 ms per step and rises at 1000 ms per step.
     */
    private void startMorningSun() {
        stopMoodTimer();
        // spring neon yellows (20 20 02 - 10 10 00)
        api.updateColors(setRed(20), setGreen(20), setBlue(2));
        moodTimer = new Runnable() {
            @Override
            public void run() {
                fadeInMorningSun();
                mHandler.postDelayed(moodTimer, 1500);
            }
        };
        startMoodTimer();
    }

    /**
     * Red and green fall together from 20 to 10. Blue is 1 on the steps from red 20 down to 16 and
     * 0 from red 15 down, so the starting blue of 2 lasts only until the first step.
     */
    private void fadeInMorningSun() {
        if (redSlider.getProgress() > 10) {
            int b = (redSlider.getProgress() > 15) ? 1 : 0;
            api.updateColors(setRed(redSlider.getProgress()-1), setGreen(greenSlider.getProgress()-1), setBlue(b));
        } else {
            stopMoodTimer();
            moodTimer = new Runnable() {
                @Override
                public void run() {
                    fadeOutMorningSun();
                    mHandler.postDelayed(moodTimer, 1000);
                }
            };
            startMoodTimer();
        }
    }

    /**
     * Rising mirror: blue is 0 on the steps from red 10 to 14 and 1 from red 15 on.
     */
    private void fadeOutMorningSun() {
        if (redSlider.getProgress() < 20) {
            int b = (redSlider.getProgress() < 15) ? 0 : 1;
            api.updateColors(setRed(redSlider.getProgress()+1), setGreen(greenSlider.getProgress()+1), setBlue(b));
        } else {
            stopMoodTimer();
            // reset blueness
            api.updateBlue(2);
            moodTimer = new Runnable() {
                @Override
                public void run() {
                    fadeInMorningSun();
                    mHandler.postDelayed(moodTimer, 1500);
                }
            };
            startMoodTimer();
        }
    }

    /**
     * A two-state switch at 1000 ms between (20,20,20) and (15,7,7), chosen by whether red is 20.
     */
    private void startClubFever() {
        stopMoodTimer();
        // white, then pink. very slow.
        api.updateColors(setRed(20), setGreen(20), setBlue(20));
        moodTimer = new Runnable() {
            @Override
            public void run() {
                fadeInClubFever();
                mHandler.postDelayed(moodTimer, 1000);
            }
        };
        startMoodTimer();
    }

    /**
     * The start leaves red at 20, so the first run switches to fadeOutClubFever at once, and that
     * call sends (15,7,7).
     */
    private void fadeInClubFever() {
        if (redSlider.getProgress() < 20) {
            api.updateColors(setRed(20), setGreen(20), setBlue(20));
        } else {
            stopMoodTimer();
            moodTimer = new Runnable() {
                @Override
                public void run() {
                    fadeOutClubFever();
                    mHandler.postDelayed(moodTimer, 1000);
                }
            };
            startMoodTimer();
        }
    }

    private void fadeOutClubFever() {
        if (redSlider.getProgress() == 20) {
            api.updateColors(setRed(15), setGreen(7), setBlue(7));
        } else {
            stopMoodTimer();
            moodTimer = new Runnable() {
                @Override
                public void run() {
                    fadeInClubFever();
                    mHandler.postDelayed(moodTimer, 1000);
                }
            };
            startMoodTimer();
        }
    }

    /**
     * Red runs between 15 and 3 at 1250 ms per step in both directions.
     */
    private void startLullaby() {
        stopMoodTimer();
        // dimming blue shades of (15 5 11 - 3 4 9) at slow rate.
        api.updateColors(setRed(15), setGreen(5), setBlue(11));
        moodTimer = new Runnable() {
            @Override
            public void run() {
                fadeInLullaby();
                mHandler.postDelayed(moodTimer, 1250);
            }
        };
        startMoodTimer();
    }

    /**
     * Green and blue are picked from red before the step. Green is 5 from red 9 up and 4 below
     * that. Blue is 11 from red 12, 10 from red 9, 9 from red 6, and 8 below. Example: red 10
     * gives (9,5,10).
     */
    private void fadeInLullaby() {
        if (redSlider.getProgress() > 3) {
            int r = redSlider.getProgress() - 1;
            int b = 8;
            int g = (redSlider.getProgress()>=9) ? 5 : 4;
            if (redSlider.getProgress() >= 12) b = 11;
            else if (redSlider.getProgress()>=9) b = 10;
            else if (redSlider.getProgress()>=6) b = 9;
            api.updateColors(setRed(r), setGreen(g), setBlue(b));
        } else {
            stopMoodTimer();
            moodTimer = new Runnable() {
                @Override
                public void run() {
                    fadeOutLullaby();
                    mHandler.postDelayed(moodTimer, 1250);
                }
            };
            startMoodTimer();
        }
    }

    /**
     * The same bands apply on the way up, except that blue defaults to 9 and drops to 8 below red
     * 6. Example: red 4 gives (5,4,8), and red 12 gives (13,5,11).
     */
    private void fadeOutLullaby() {
        if (redSlider.getProgress() < 15) {
            int r = redSlider.getProgress() + 1;
            int b = 9;
            int g = (redSlider.getProgress()>=9) ? 5 : 4;
            if (redSlider.getProgress() >= 12) b = 11;
            else if (redSlider.getProgress()>=9) b = 10;
            else if (redSlider.getProgress()<6) b = 8;
            api.updateColors(setRed(r), setGreen(g), setBlue(b));
        } else {
            stopMoodTimer();
            moodTimer = new Runnable() {
                @Override
                public void run() {
                    fadeInLullaby();
                    mHandler.postDelayed(moodTimer, 1250);
                }
            };
            startMoodTimer();
        }
    }

    /**
     * Steps every 930 ms in both directions.
     */
    private void startNorthPole() {
        stopMoodTimer();
        // a halo white light that shines more brightly (10 10 10 - 4 4 4) at a medium rate.
        api.updateColors(setRed(10), setGreen(10), setBlue(10));
        moodTimer = new Runnable() {
            @Override
            public void run() {
                fadeInNorthPole();
                mHandler.postDelayed(moodTimer, 930);
            }
        };
        startMoodTimer();
    }

    /**
     * Only red is checked. Green and blue start equal to red and move in the same steps, so all
     * three fall together from 10 to 4 in six steps.
     */
    private void fadeInNorthPole() {
        if (redSlider.getProgress() > 4) {
            api.updateColors(setRed(redSlider.getProgress() - 1), setGreen(greenSlider.getProgress()-1), setBlue(blueSlider.getProgress()-1));
        } else {
            stopMoodTimer();
            moodTimer = new Runnable() {
                @Override
                public void run() {
                    fadeOutNorthPole();
                    mHandler.postDelayed(moodTimer, 930);
                }
            };
            startMoodTimer();
        }
    }

    /**
     * Rising mirror back up to 10, at the same 930 ms rate.
     */
    private void fadeOutNorthPole() {
        if (redSlider.getProgress() < 10) {
            api.updateColors(setRed(redSlider.getProgress()+1), setGreen(greenSlider.getProgress()+1), setBlue(blueSlider.getProgress()+1));
        } else {
            stopMoodTimer();
            moodTimer = new Runnable() {
                @Override
                public void run() {
                    fadeInNorthPole();
                    mHandler.postDelayed(moodTimer, 930);
                }
            };
            startMoodTimer();
        }
    }

    /**
     * Implemented by the host activity. grayScaleButtonToggled calls grayScaleModeDisabled when
     * grayScaleButton is selected and grayScaleModeEnabled when it is not.
     */
    public interface LightsFragmentListener {
        void grayScaleModeEnabled();
        void grayScaleModeDisabled();
    }

}

/*
 * Shows and edits a device's night schedule on a circular range slider. It also covers which
 * lights stay on at night, night mode on or off, and a live local clock shown in 12- or 24-hour
 * form. A slider position p stands for 12:00 plus 2p minutes; saving converts positions to hours
 * and minutes and sends them through SolAPI. Device values arrive in the shared SolEntity, and a
 * SETTINGS_UPDATE broadcast makes updateGUI map them onto the slider, light buttons and wheel
 * state. onAttach must run before onCreateView, because initGUI reads the api it sets; onDetach
 * stops the one-second clock and unregisters the receiver.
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
import android.widget.Button;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.zaltefen.SolAndroid.Activity.NewHomeActivity;
import com.zaltefen.SolAndroid.Communication.SolAPI;
import com.zaltefen.SolAndroid.CustomControls.ToggleButton;
import com.zaltefen.SolAndroid.Helpers.SolEntity;
import com.zaltefen.SolAndroid.R;
import com.bozapro.circularsliderrange.CircularSliderRange;
import com.bozapro.circularsliderrange.ThumbEvent;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Implements the slider listener so that dragging either thumb rewrites the matching time label
 * and stored position.
 */
public class SchedulerFragment extends Fragment implements CircularSliderRange.OnSliderRangeMovedListener {


    /**
     * Has no methods; onAttach only requires the host activity to implement it.
     */
    public interface SchedulerFragmentListener {}

    private SchedulerFragmentListener parentActivityCallback;
    /**
     * The largest minute index, 12 hours. A position is half an index, and updateGUI also uses
     * this value to cap positions.
     */
    private static final int MAX_MINUTE_COUNT = 720;
    /**
     * The last start and end positions set by a drag or by updateGUI, read by
     * saveTimesButtonPressed. Both are 0 until one of these runs.
     */
    private double startPos;
    private double endPos;

    private SolEntity entity;

    /**
     * The firmware threshold. Below it the night mode switch is hidden and updateSchedulerWheel
     * always leaves the wheel active.
     */
    private final int FAN_BACKWARD_COMPATIBILITY = 37;

    /**
     * Created in onCreateView on the thread that runs it. It drives the clock timer and the
     * delayed sends.
     */
    private Handler mHandler;

    private CircularSliderRange schedulerRangeSlider;
    private ToggleButton topLightsButton;
    private ToggleButton uvButton;
    private ToggleButton bottomLightsButton;

    private TextView startLabel;
    private TextView endLabel;

    private ToggleButton nightModeButton;
    private TextView nightModeOnLabel;
    private TextView nightModeOffLabel;

    private ToggleButton hourModeButton;
    private TextView localHourLabel;
    private TextView localHourModeIndicator;
    private Button saveTimesButton;

    private TextView nightStartTimeLabel;
    private TextView nightEndTimeLabel;
    private TextView nightStartHourIndicator;
    private TextView nightEndHourIndicator;

    private SolAPI api;
    /**
     * Built once and shared by every instance of this fragment.
     */
    private static IntentFilter bleIntentFilter;

    public SchedulerFragment() {}

    private static IntentFilter getGattUpdateIntentFilter() {
        if(bleIntentFilter == null){
            bleIntentFilter = new IntentFilter();
            bleIntentFilter.addAction("com.zaltefen.SolAndroid.SETTINGS_UPDATE");
        }
        return bleIntentFilter;
    }

    // BLE
    private final BroadcastReceiver mBluetoothLeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction().equals("com.zaltefen.SolAndroid.SETTINGS_UPDATE")) {
                // Any settings update redraws the slider, light buttons and wheel from SolEntity.
                updateGUI();
            }
        }
    };

    public static SchedulerFragment newInstance() {
        SchedulerFragment fragment = new SchedulerFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_scheduler, container, false);
        // initGUI reads api, which onAttach has already set by this point in the lifecycle.
        initGUI(view);

        // Get a reference to the single entity object
        entity = SolEntity.getInstance();

        // The handler must exist before startLocalHourTimer, because its first tick posts the next
        // one to mHandler.
        mHandler = new Handler();
        startLocalHourTimer();
        api.getSettingsStatus();
        // This custom command goes out 1.3 s after the settings status request, on the same
        // handler.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                api.sendCustomCommand(new byte[]{54, 118});
            }
        },1300);

        // Both calls read entity or views set up above, so they must stay after initGUI and the
        // entity lookup.
        updateNightLabels();
        updateNightModeSwitch();

        return view;
    }

    /**
     * Rewrites only the start label's hour for the current hour mode; the end label always stays
     * in 12-hour form.
     */
    private void updateNightLabels(){
        if(hourModeButton.isSelected()){
            nightStartHourIndicator.setVisibility(View.INVISIBLE);
            nightEndHourIndicator.setVisibility(View.INVISIBLE);
        } else {
            nightStartHourIndicator.setVisibility(View.VISIBLE);
            nightEndHourIndicator.setVisibility(View.VISIBLE);
        }
        String nightStartLabel = nightStartTimeLabel.getText().toString();
        String[] split = nightStartLabel.split(":");

        String fillZeroString = "";
        // In 12-hour mode, "21:00" becomes 9 and is padded to "09:00". In 24-hour mode, "09:00"
        // becomes "21:00", while hours 0 to 5 such as "02:00" stay unchanged.
        if(Integer.parseInt(split[0]) > 12 && !hourModeButton.isSelected()){
            split[0] = Integer.parseInt(split[0])%12 + "";
            if(Integer.parseInt(split[0]) < 10){
                fillZeroString = "0";
            }
        } else if(Integer.parseInt(split[0]) > 5 && hourModeButton.isSelected()){
            split[0] = Integer.parseInt(split[0]) + 12 + "";
        }
        nightStartLabel = fillZeroString + split[0] + ":" + split[1];
        nightStartTimeLabel.setText(nightStartLabel);
    }

    private void updateNightModeSwitch(){
        if(entity.getFwVersion() < FAN_BACKWARD_COMPATIBILITY){
            nightModeButton.setVisibility(View.INVISIBLE);
            nightModeOnLabel.setVisibility(View.INVISIBLE);
            nightModeOffLabel.setVisibility(View.INVISIBLE);
        } else {
            nightModeButton.setVisibility(View.VISIBLE);
            nightModeOnLabel.setVisibility(View.VISIBLE);
            nightModeOffLabel.setVisibility(View.VISIBLE);
        }
    }

    private void updateGUI(){

        // Day settings feed the slider end and night settings feed the slider start.
        int startH = entity.getDaySettings().get("H");
        int startM = entity.getDaySettings().get("M");

        int endH = entity.getNightSettings().get("H");
        int endM = entity.getNightSettings().get("M");

        // When both hours are 0, the slider and labels are left as they were, but the buttons and
        // wheel below still refresh.
        if(endH != 0 || startH != 0){

            int end = 0;
            // This inverts the save conversion. Night 21:00 gives 9*60/2 = 270, and day 7:30 gives
            // 450/2 = 225. Integer division drops odd minutes, so 7:31 also gives 225.
            if(startH > 12){
                end = ((startH%12*60) + startM)/2;
            } else {
                end = ((startH*60) + startM)/2;
            }
            int start = 0;
            if(endH > 12){
                start = ((endH%12*60) + endM)/2;
            } else {
                start = ((endH*60) + endM)/2;
            }

            if(end > MAX_MINUTE_COUNT) end = MAX_MINUTE_COUNT;
            if(start > MAX_MINUTE_COUNT) start = MAX_MINUTE_COUNT;
            // Each handler is called right after its setter, so the labels and startPos/endPos
            // match the new angles.
            schedulerRangeSlider.setEndAngle(end);
            endSliderMoved(end);
            schedulerRangeSlider.setStartAngle(start);
            startSliderMoved(start);

            // Forces the slider to redraw with the new angles.
            schedulerRangeSlider.invalidate();
        }
        updateUpperButtons();
        updateSchedulerWheel();
    }

    private void updateUpperButtons(){
        // Each value from 0 to 7 sets all three buttons, and any other value leaves them
        // unchanged. upperButtonPressed does the reverse mapping.
        switch(entity.getNightDim()){
            case 0: //All Lights On
                topLightsButton.select();
                uvButton.select();
                bottomLightsButton.select();
            break;
            case 1: //Top & UV Lights On
                topLightsButton.select();
                uvButton.select();
                bottomLightsButton.deselect();
            break;
            case 2: //Top & Bottom Lights On
                topLightsButton.select();
                bottomLightsButton.select();
                uvButton.deselect();
            break;
            case 3: //Only Top Lights On
                topLightsButton.select();
                uvButton.deselect();
                bottomLightsButton.deselect();
            break;
            case 4: //Bottom & UV Lights On
                topLightsButton.deselect();
                uvButton.select();
                bottomLightsButton.select();
            break;
            case 5: //Only UV Lights On
                topLightsButton.deselect();
                uvButton.select();
                bottomLightsButton.deselect();
            break;
            case 6: //Only Bottom Lights On
                topLightsButton.deselect();
                uvButton.deselect();
                bottomLightsButton.select();
            break;
            case 7: //All Lights Off
                topLightsButton.deselect();
                uvButton.deselect();
                bottomLightsButton.deselect();
            break;
        }
    }

    private void updateSchedulerWheel() {
        // The wheel is disabled only when night mode is 0 on firmware that has the switch. On
        // older firmware it always stays active.
        if (entity.getNightMode() == 0 && entity.getFwVersion() >= FAN_BACKWARD_COMPATIBILITY) {
            nightModeButton.deselect();
            schedulerRangeSlider.setEnabled(false);
            schedulerRangeSlider.setArcColor(Color.parseColor("#1a1a1a"));
            schedulerRangeSlider.hideThumbs();
            nightStartHourIndicator.setVisibility(View.INVISIBLE);
            nightStartTimeLabel.setVisibility(View.INVISIBLE);
            nightEndHourIndicator.setVisibility(View.INVISIBLE);
            nightEndTimeLabel.setVisibility(View.INVISIBLE);
            startLabel.setVisibility(View.INVISIBLE);
            endLabel.setVisibility(View.INVISIBLE);
        } else {
            // On older firmware the switch is selected here, but updateNightModeSwitch keeps it
            // hidden.
            nightModeButton.select();
            schedulerRangeSlider.setEnabled(true);
            schedulerRangeSlider.setArcColor(Color.parseColor("#ffffff"));
            schedulerRangeSlider.showThumbs();
            // The AM/PM indicators stay hidden in 24-hour mode, as updateNightLabels leaves them.
            nightStartHourIndicator.setVisibility(hourModeButton.isSelected() ? View.INVISIBLE : View.VISIBLE);
            nightStartTimeLabel.setVisibility(View.VISIBLE);
            nightEndHourIndicator.setVisibility(hourModeButton.isSelected() ? View.INVISIBLE : View.VISIBLE);
            nightEndTimeLabel.setVisibility(View.VISIBLE);
            startLabel.setVisibility(View.VISIBLE);
            endLabel.setVisibility(View.VISIBLE);
        }
    }



    private void initGUI(View view){
        schedulerRangeSlider = view.findViewById(R.id.schedulerRangeSlider);
        schedulerRangeSlider.setOnSliderRangeMovedListener(this);
        // Turns the slider a quarter turn counterclockwise.
        schedulerRangeSlider.setRotation(-90);

        topLightsButton = view.findViewById(R.id.topLightsButton);
        topLightsButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                topLightsButtonPressed();
            }
        });

        uvButton = view.findViewById(R.id.uvIndicatorButton);
        uvButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                uvButtonPressed();
            }
        });

        bottomLightsButton = view.findViewById(R.id.bottomLightsButton);
        bottomLightsButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                bottomLightsButtonPressed();
            }
        });

        hourModeButton = view.findViewById(R.id.hourModeButton);
        hourModeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                hourModeButtonPressed();
            }
        });

        localHourLabel = view.findViewById(R.id.localHourLabel);
        localHourModeIndicator = view.findViewById(R.id.hourModeIndicator);

        nightStartHourIndicator = view.findViewById(R.id.nightStartTimeModeIndicator);
        nightEndHourIndicator = view.findViewById(R.id.nightEndTimeModeIndicator);

        nightStartTimeLabel = view.findViewById(R.id.nightStartTime);
        nightEndTimeLabel = view.findViewById(R.id.nightEndTime);

        saveTimesButton = view.findViewById(R.id.localHourSetButton);
        saveTimesButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                saveTimesButtonPressed();
            }
        });

        startLabel = view.findViewById(R.id.startLabel);
        endLabel = view.findViewById(R.id.endLabel);

        nightModeButton = view.findViewById(R.id.nightModeSwitch);
        nightModeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                nightModeButtonPressed();
            }
        });
        nightModeOffLabel = view.findViewById(R.id.nightModeOffLabel);
        nightModeOnLabel = view.findViewById(R.id.nightModeOnLabel);

        // Throughout this class, a selected hourModeButton means 24-hour display, as checkTime's
        // "HH:mm" shows. Its starting state comes from api.isAmPmHourMode().
        if(api.isAmPmHourMode()) hourModeButton.select();
        else hourModeButton.deselect();
    }

    /**
     * The switch flips locally and sends 1 or 0. The wheel changes only when a later
     * SETTINGS_UPDATE runs updateGUI.
     */
    private void nightModeButtonPressed(){
        nightModeButton.toggle();
        api.nightModeOnOff(nightModeButton.isSelected() ? 1 : 0);
    }

    /**
     * Sends the night start and end, then sets the device clock 1.5 s later. The clock value is
     * captured at the press, not at sending. Start goes out as a 24-hour hour and end as 12-hour:
     * start position 270 gives 21:00, start position 60 (02:00 AM) gives 2:00, and end position
     * 225 gives 7:30.
     */
    private void saveTimesButtonPressed(){
        Date today = new Date();
        SimpleDateFormat localHourFormat = new SimpleDateFormat("HH:mm");
        String s = localHourFormat.format(today);
       // Final, so the delayed Runnable can read the clock value captured at the press.
       final String[] localTime = s.split(":");

        int endPositionForNight = (int)endPos;
        int startPositionForNight = (int)startPos;

        int minutesIndexStart = startPositionForNight * 2;
        // The 12-hour flag switches at index 360, inclusive. Position 180 gives (360+720)/60 % 12
        // = 6, while position 181 gives index 362 and hour 18.
        int hourOfStart = getFormattedHourFromMinutes(minutesIndexStart, minutesIndexStart <= MAX_MINUTE_COUNT / 2);
        int minutesOfStart = getFormattedMinutesFromMinutes(minutesIndexStart);
        int minutesIndexEnd = endPositionForNight * 2;
        int hourOfEnd = getFormattedHourFromMinutes(minutesIndexEnd, true);
        int minutesOfEnd = getFormattedMinutesFromMinutes(minutesIndexEnd);

        api.updateNightSettings(hourOfStart, minutesOfStart, hourOfEnd, minutesOfEnd);
        mHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                api.updateRTC(Integer.parseInt(localTime[0]), Integer.parseInt(localTime[1]));
            }
        }, 1500);
    }

    /**
     * The first tick runs at once. Later ticks repost every second until stopLocalHourTimer runs.
     */
    private void startLocalHourTimer(){
        localHourTimer.run();
    }

   /**
    * Each tick posts itself again on mHandler, so one chain keeps running until removeCallbacks
    * clears it.
    */
   Runnable localHourTimer = new Runnable() {
        @Override
        public void run() {
            checkTime();
            mHandler.postDelayed(this, 1000);
        }
    };

    private void stopLocalHourTimer(){
        mHandler.removeCallbacks(localHourTimer);
    }

    /**
     * Formats the current time with the default locale. In 12-hour mode the marker from pattern
     * "a" is upper-cased into the indicator, and in 24-hour mode the indicator is hidden.
     */
    private void checkTime(){
        Date today = new Date();
        String pattern = "";
        if(hourModeButton.isSelected()){
            localHourModeIndicator.setVisibility(View.INVISIBLE);
            pattern = "HH:mm";
        } else {
            SimpleDateFormat formatter = new SimpleDateFormat("a");
            localHourModeIndicator.setText(formatter.format(today).toUpperCase());
            localHourModeIndicator.setVisibility(View.VISIBLE);
            pattern = "hh:mm";
        }
        SimpleDateFormat localHourFormat = new SimpleDateFormat(pattern);
        String dateFormatted = localHourFormat.format(today);
        localHourLabel.setText(dateFormatted);
    }

    /**
     * Each light button flips its own state, then sends the combined state of all three.
     */
    private void topLightsButtonPressed(){
        topLightsButton.toggle();
        upperButtonPressed();
    }

    private void uvButtonPressed(){
        uvButton.toggle();
        upperButtonPressed();
    }

    private void bottomLightsButtonPressed(){
        bottomLightsButton.toggle();
        upperButtonPressed();
    }

    /**
     * Exactly one branch matches each on/off combination. For example, top off with UV and bottom
     * on sends 4, the same code updateUpperButtons reads back.
     */
    private void upperButtonPressed(){
        boolean topLightsOn = topLightsButton.isSelected();
        boolean uvOn = uvButton.isSelected();
        boolean bottomLightsOn = bottomLightsButton.isSelected();
        if(topLightsOn && uvOn && bottomLightsOn) {
            api.updateNightLightWithValue(0);
        }else if(topLightsOn && uvOn && !bottomLightsOn) {
            api.updateNightLightWithValue(1);
        }else if(topLightsOn && !uvOn && bottomLightsOn) {
            api.updateNightLightWithValue(2);
        }else if(!topLightsOn && uvOn && bottomLightsOn) {
            api.updateNightLightWithValue(4);
        }else if(topLightsOn && !uvOn && !bottomLightsOn) {
            api.updateNightLightWithValue(3);
        }else if(!topLightsOn && !uvOn && bottomLightsOn) {
            api.updateNightLightWithValue(6);
        }else if(!topLightsOn && uvOn && !bottomLightsOn) {
            api.updateNightLightWithValue(5);
        }else if(!topLightsOn && !uvOn && !bottomLightsOn) {
            api.updateNightLightWithValue(7);
        }
    }

    /**
     * The setting is sent, then the clock and start label are redrawn at once instead of waiting
     * for the next tick.
     */
    private void hourModeButtonPressed(){
        hourModeButton.toggle();
        api.setAmPmHour(hourModeButton.isSelected());
        checkTime();
        updateNightLabels();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A host that does not implement the listener fails here with a message naming the
        // activity.
        try {
           parentActivityCallback = (SchedulerFragmentListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement SchedulerFragmentListener");
        }

        // The host must also be a NewHomeActivity, which supplies the shared SolAPI.
        api = ((NewHomeActivity) activity).getSolApi();

        // The receiver lives from attach to detach and is not exported outside the app.
        ContextCompat.registerReceiver(activity, mBluetoothLeReceiver, getGattUpdateIntentFilter(), ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Without this, the timer would keep posting ticks that write to views after detach.
        stopLocalHourTimer();
        parentActivityCallback = null;

        getActivity().unregisterReceiver(mBluetoothLeReceiver);
    }

    /**
     * In 24-hour mode, indexes 361 to 720 show a 24-hour hour under "PM". All other indexes show a
     * 12-hour hour under "AM". Position 270 shows "09:00" PM, or "21:00" in 24-hour mode, and
     * position 60 shows "02:00" AM.
     */
    private void startSliderMoved(double position){
        startPos = position;
        int startIndex = ((int) position) * 2;

        String amPm = "PM";
        boolean isAmPmFormat = true;
        if(startIndex <= MAX_MINUTE_COUNT && startIndex > MAX_MINUTE_COUNT/2){
            amPm = "PM";
            if(hourModeButton.isSelected()){
                isAmPmFormat = false;
            }
        } else {
            amPm = "AM";
            isAmPmFormat = true;
        }

        int hour = getFormattedHourFromMinutes(startIndex, isAmPmFormat);
        int minute = getFormattedMinutesFromMinutes(startIndex);
        String time = getFormattedTime(hour, minute);

        nightStartHourIndicator.setText(amPm);
        nightStartTimeLabel.setText(time);
    }

    /**
     * The end is always labelled "AM" with a 12-hour hour. Position 225 gives index 450 and the
     * label "07:30".
     */
    private void endSliderMoved(double position){
        endPos = position;
        int endIndex = ((int) position) * 2;

        String amPm = "AM";
        int hour = getFormattedHourFromMinutes(endIndex, true);
        int minute = getFormattedMinutesFromMinutes(endIndex);
        String time = getFormattedTime(hour, minute);

        nightEndHourIndicator.setText(amPm);
        nightEndTimeLabel.setText(time);


    }

    // Slider minutes are counted from 12:00
    private int getFormattedHourFromMinutes(int minutes, boolean is12HourFormat){
        // Adds 720 minutes so index 0 is 12:00. Index 450 gives 1170/60 = 19, or 7 in 12-hour
        // mode. In 12-hour mode the result runs from 0 to 11, so 12:00 comes out as 0.
        int time = (minutes + (1440/2))/60;
        if(is12HourFormat){
            time %= 12;
        }
        return time;
    }

    private int getFormattedMinutesFromMinutes(int minutes){
        // 720 is a multiple of 60, so the offset leaves the minutes unchanged; index 450 gives 30.
        return ((minutes + (1440/2))%60);
    }

    private String getFormattedTime(int hours, int minutes){
        String hoursFormatted;
        String minutesFormatted;
        // Pads each part to two digits, so 7 and 0 give "07:00".
        if(hours <= 9){
            hoursFormatted = "0" + hours;
        } else {
            hoursFormatted = "" + hours;
        }
        if(minutes <= 9){
            minutesFormatted = "0" + minutes;
        } else {
            minutesFormatted = "" + minutes;
        }
        return hoursFormatted + ":" + minutesFormatted;
    }

    /**
     * Slider drags reach the same handlers that updateGUI calls, so both paths write labels and
     * positions the same way.
     */
    @Override
    public void onStartSliderMoved(double position) {
        startSliderMoved(position);
    }

    @Override
    public void onEndSliderMoved(double position) {
        endSliderMoved(position);
    }

    /**
     * Thumb touch events are ignored; only position changes are used.
     */
    @Override
    public void onStartSliderEvent(ThumbEvent event) {}

    @Override
    public void onEndSliderEvent(ThumbEvent event) {}
}

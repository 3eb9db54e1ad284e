/*
 * Shows and controls a fan through a circular slider and an auto-mode toggle, and draws a
 * scrolling bar history of air-quality readings. The host activity supplies the SolAPI on attach,
 * and a receiver registered at the same time turns two broadcast actions into fan refreshes or
 * chart rebuilds, reading device state from the shared SolEntity singleton. Slider moves send a
 * speed command only while fanSpeedUpdateAllowed is 2; a 500 ms handler timer sets it back to 2
 * during a touch, so commands are throttled. Each new reading is trimmed into and appended to the
 * entity's list, all 800 bars are rebuilt and the view is recentered; dragging the chart
 * highlights the bar under the center.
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
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.zaltefen.SolAndroid.Activity.NewHomeActivity;
import com.zaltefen.SolAndroid.Animations.PulseAnimation;
import com.zaltefen.SolAndroid.Communication.SolAPI;
import com.zaltefen.SolAndroid.CustomControls.CircularSeekBar;
import com.zaltefen.SolAndroid.CustomControls.ToggleButton;
import com.zaltefen.SolAndroid.Helpers.SolEntity;
import com.zaltefen.SolAndroid.R;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.listener.ChartTouchListener;
import com.github.mikephil.charting.listener.OnChartGestureListener;

import java.util.ArrayList;
import java.util.List;

/**
 * The host activity must be a NewHomeActivity that also implements FanSensorFragmentListener,
 * since onAttach casts it to both.
 */
public class FanSensorFragment extends Fragment implements OnChartGestureListener {
    private FanSensorFragmentListener parentActivityCallback;
    /**
     * Static, so one filter is built lazily and shared by every instance.
     */
    private static IntentFilter bleIntentFilter;
    private TextView fanPercentage;
    private TextView aqsNumberIndicator;
    private TextView aqsLabelIndicator;
    private CircularSeekBar fanSlider;
    private BarChart aqsChart;
    private ToggleButton autoModeButton;
    private SolAPI api;
    private SolEntity entity;
    private TextView fanNotification;

    private Handler mHandler;
    /**
     * Last on/off value read from the entity; it starts at 0, so the first GUI_UPDATE that reports
     * the device on copies the fan speed into the slider.
     */
    private int deviceState;
    // 1 = idle, 2 = speed change allowed, 3 = speed change being sent
    private int fanSpeedUpdateAllowed;
    /**
     * Rebuilt in full by updateAqsValues, then wrapped in a new data set by updateChart.
     */
    private List<BarEntry> yVals;
    private Entry lastEntry;

    /**
     * Used as the visible window width in bars, as the default center x, and halved (30) as the
     * first bar index for readings.
     */
    private final float CHART_DEFAULT_CENTER = 60.0f;
    /**
     * The reading list is trimmed once its size exceeds 725, so it holds at most 726 readings,
     * which occupy bars 30..755 and stay below the fixed bar at 799.
     */
    private final float CHART_LAST_ALLOWED_INDEX = 725.0f;
    /**
     * Firmware versions 1 to 36 get single step-up/step-down commands instead of an absolute
     * speed.
     */
    private final int FAN_BACKWARD_COMPATIBILITY = 37;

    public interface FanSensorFragmentListener {
    }

    /**
     * Both actions are handled by mBluetoothLeReceiver.
     */
    private static IntentFilter getGattUpdateIntentFilter() {
        if (bleIntentFilter == null) {
            bleIntentFilter = new IntentFilter();
            bleIntentFilter.addAction("com.zaltefen.SolAndroid.GUI_UPDATE");
            bleIntentFilter.addAction("com.zaltefen.SolAndroid.NEW_AQS_VALUE");
        }
        return bleIntentFilter;
    }

    public FanSensorFragment() {
    }

    /**
     * The bundle is empty and onCreate reads nothing from it.
     */
    public static FanSensorFragment newInstance() {
        FanSensorFragment fragment = new FanSensorFragment();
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
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_fan_sensor, container, false);
        // Starting idle means slider changes send nothing until a touch arms the flag.
        this.fanSpeedUpdateAllowed = 1;
        this.deviceState = 0;
        this.mHandler = new Handler();
        this.entity = SolEntity.getInstance();
        // aqsChartInit reads the entity, so the entity must be assigned before initGUI runs.
        initGUI(v);
        // api is set in onAttach, which runs before onCreateView, so it is present here.
        api.getFirmwareVersion();
        // Main status is requested 500 ms after the firmware version; onDetach clears this
        // callback if the fragment leaves first.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                api.getMainStatus();
            }
        }, 500);
        return v;
    }

    private void initGUI(View v) {
        fanPercentage = v.findViewById(R.id.fanSpeed);
        aqsNumberIndicator = v.findViewById(R.id.airQualityNumberIndicator);
        aqsLabelIndicator = v.findViewById(R.id.airQualityIndicator);
        fanSlider = v.findViewById(R.id.fanSlider);
        fanSliderInit();
        aqsChart = v.findViewById(R.id.aqsChart);
        aqsChartInit();
        autoModeButton = v.findViewById(R.id.autoModeButton);
        autoModeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                autoModeButtonPressed();
            }
        });
        fanNotification = v.findViewById(R.id.notification);
    }

    private void fanSliderInit() {
        fanSlider.setRotation(180);
        fanSlider.setOnSeekBarChangeListener(new CircularSeekBar.OnCircularSeekBarChangeListener() {
            @Override
            public void onProgressChanged(CircularSeekBar circularSeekBar, int progress, boolean fromUser) {
                fanPercentage.setText("" + progress);

                //Show/Hide warning notification
                if (progress >= 195){
                    showNotification();
                } else {
                    hideNotification();
                }

                // Moving to 3 allows only one command per arming. The flag becomes 2 again when
                // the timer fires or the touch ends, so a drag sends at most about one command per
                // 500 ms.
                if (fanSpeedUpdateAllowed == 2) {
                    fanSpeedUpdateAllowed = 3;
                    // Example: the entity speed is 1360, which gives 190 percent. Progress 175 is
                    // below 180, so fanSpeedDown is sent. Progress 185 is within 10 either way, so
                    // nothing is sent, but the flag still becomes 3.
                    if (entity.getFwVersion() > 0 && entity.getFwVersion() < FAN_BACKWARD_COMPATIBILITY) {
                        int currentFanValue = (int) getFanSpeedPercentage();
                        if (progress > currentFanValue + 10) {
                            api.fanSpeedUp();
                        } else if (progress < currentFanValue - 10) {
                            api.fanSpeedDown();
                        }
                    } else {
                        // Example: progress 75 maps to 4 before it is sent.
                        int convertedValue = getFanValueForSpeed(progress);
                        api.fanSpeed(convertedValue);
                    }
                }
            }

            @Override
            public void onStopTrackingTouch(CircularSeekBar seekBar) {
                // The timer is stopped before the flag is set to 2, so once the touch ends the
                // flag stays 2 until the next progress change sends a command.
                stopFanUpdateTimer();
                allowFanSpeedUpdate();
            }

            @Override
            public void onStartTrackingTouch(CircularSeekBar seekBar) {
                // This runs the timer at once, which arms the flag at the start of the touch and
                // then again every 500 ms.
                startFanUpdateTimer();
            }
        });
    }

    private void aqsChartInit() {
        aqsChart.setNoDataText("More AQS data needed.");
        Description description = new Description();
        description.setText("");
        aqsChart.setDescription(description);
        aqsChart.setTouchEnabled(true);
        aqsChart.setDragEnabled(true);
        aqsChart.setScaleYEnabled(false);
        aqsChart.setScaleXEnabled(false);
        aqsChart.getXAxis().setDrawAxisLine(false);
        aqsChart.getXAxis().setDrawGridLines(false);
        aqsChart.getXAxis().setDrawLabels(false);
        aqsChart.getAxisLeft().setDrawAxisLine(false);
        aqsChart.getAxisLeft().setDrawGridLines(false);
        aqsChart.getAxisLeft().setDrawLabels(false);
        aqsChart.getAxisRight().setDrawAxisLine(false);
        aqsChart.getAxisRight().setDrawGridLines(false);
        aqsChart.getAxisRight().setDrawLabels(false);
        aqsChart.getLegend().setEnabled(false);
        aqsChart.setDrawValueAboveBar(false);
        aqsChart.setPinchZoom(false);
        aqsChart.setViewPortOffsets(0f, 0f, 0f, 0f);
        aqsChart.setHighlightPerTapEnabled(false);
        aqsChart.setOnChartGestureListener(this);

        // There are 800 filler bars of 20, and the last bar is 1000 high so that the chart's
        // auto-scaled y range reaches at least 1000.
        List<BarEntry> aqsData = new ArrayList<>();
        for (int i = 0; i < 800; i++) {
            if (i == 799) {
                aqsData.add(new BarEntry(i, 1000f));
            } else {
                aqsData.add(new BarEntry(i, 20f));
            }
        }
        BarDataSet barDataSet = new BarDataSet(aqsData, "AQS");
        barDataSet.setColor(Color.parseColor("#686b78"));
        barDataSet.setHighLightColor(Color.parseColor("#ffffff"));
        BarData data = new BarData(barDataSet);
        data.setBarWidth(0.6f);
        data.setDrawValues(false);
        aqsChart.setData(data);
        aqsChart.invalidate();
        // Setting the minimum and maximum to the same value fixes the window at 60 bars and
        // disables zooming.
        aqsChart.setVisibleXRangeMinimum(CHART_DEFAULT_CENTER);
        aqsChart.setVisibleXRangeMaximum(CHART_DEFAULT_CENTER);
        aqsChart.centerViewTo(CHART_DEFAULT_CENTER, entity.getAqsValue(), YAxis.AxisDependency.RIGHT);
        aqsChart.highlightValue(CHART_DEFAULT_CENTER, 0, 0);
        aqsChart.invalidate();
        this.lastEntry = new Entry(CHART_DEFAULT_CENTER, 20f);
    }

    private void autoModeButtonPressed() {
        // Only sends the toggle; the button's look changes later, when a GUI_UPDATE makes
        // updateFan read the new aqs state.
        api.aqsOnOff();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            parentActivityCallback = (FanSensorFragmentListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement FanSensorFragmentListener");
        }
        api = ((NewHomeActivity)activity).getSolApi();
        // Registered on the activity context as not exported, and unregistered on that same
        // activity in onDetach.
        ContextCompat.registerReceiver(activity, mBluetoothLeReceiver, getGattUpdateIntentFilter(), ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.parentActivityCallback = null;
        // Pending status requests and timer ticks are cleared before the handler is dropped, so
        // none of them runs after detach.
        this.mHandler.removeCallbacksAndMessages(null);
        this.mHandler = null;
        getActivity().unregisterReceiver(mBluetoothLeReceiver);
        api.stopGetStatus();
    }

    private final BroadcastReceiver mBluetoothLeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // GUI_UPDATE refreshes the fan controls, and NEW_AQS_VALUE appends the entity's
            // current reading to the chart.
            if ("com.zaltefen.SolAndroid.GUI_UPDATE".equals(intent.getAction())) {
                updateFan();
            } else if ("com.zaltefen.SolAndroid.NEW_AQS_VALUE".equals(intent.getAction())) {
                updateChart();
            }
        }
    };

    private void updateIndicatorNumber(int value) {
        aqsNumberIndicator.setText("" + value);
    }

    /**
     * The first matching branch wins, so 250 reads "Clean" and 300 reads "Good". Negative values
     * match no branch and leave the label as it was.
     */
    private void updateIndicatorLabel(int value) {
        //Indicator Label
        if (value >= 0 && value <= 250) {
            aqsLabelIndicator.setText("Clean");
            aqsLabelIndicator.setTextColor(Color.parseColor("#ffffff"));
        } else if (value >= 250 && value <= 300) {
            aqsLabelIndicator.setText("Good");
            aqsLabelIndicator.setTextColor(Color.parseColor("#ffffff"));
        } else if (value >= 300 && value <= 350) {
            aqsLabelIndicator.setText("Satisfactory");
            aqsLabelIndicator.setTextColor(Color.parseColor("#686b78"));
        } else if (value >= 350 && value <= 400) {
            aqsLabelIndicator.setText("Average");
            aqsLabelIndicator.setTextColor(Color.parseColor("#ff8482"));
        } else if (value >= 400 && value <= 450) {
            aqsLabelIndicator.setText("Slightly polluted");
            aqsLabelIndicator.setTextColor(Color.parseColor("#f03d38"));
        } else if (value >= 450 && value <= 500) {
            aqsLabelIndicator.setText("Polluted");
            aqsLabelIndicator.setTextColor(Color.parseColor("#ff0100"));
        } else if (value > 500) {
            aqsLabelIndicator.setText("Unhealthy");
            aqsLabelIndicator.setTextColor(Color.parseColor("#b50100"));
        }
    }

    /**
     * With an index given, getEntryForXValue looks up the bar at that x, using yAxis as the y to
     * match when rounding.
     */
    private void highlightCenterValue(int xAxis, int yAxis) {
        Entry e;
        // (0, 0) means the entry under the chart's center point is used, else the bar at index xAxis.
        if (xAxis == 0 && yAxis == 0)
            e = aqsChart.getEntryByTouchPoint(aqsChart.getCenterOffsets().getX(), aqsChart.getCenterOffsets().getY());
        else
            e = aqsChart.getData().getDataSetByIndex(0).getEntryForXValue(xAxis, yAxis);
        if (e != null) {
            // A filler bar right of the default center counts as an empty slot and is shown as "No
            // data".
            if (e.getX() > CHART_DEFAULT_CENTER && e.getY() == 20f) {
                aqsNumberIndicator.setText("0");
                aqsLabelIndicator.setText("No data");
                aqsLabelIndicator.setTextColor(Color.WHITE);
            } else {
                // With an explicit index, the requested x is highlighted rather than the x of the
                // entry that was found.
                float xValue = xAxis;
                if (xAxis == 0 && yAxis == 0)
                    xValue = e.getX();
                float yValue = e.getY();
                // Bars below index 30 are always padding, so the highlight and indicators are left
                // unchanged there.
                if (xValue >= CHART_DEFAULT_CENTER / 2) {
                    aqsChart.highlightValue(xValue, 0, 0);
                    updateIndicatorNumber((int) yValue);
                    updateIndicatorLabel((int) yValue);
                }
            }
        }
    }

    private void updateFan(){
        // In auto mode the device controls the speed, so manual dragging is disabled.
        if (entity.getAqs() == 1) {
            this.autoModeButton.select();
            this.fanSlider.setIsTouchEnabled(false);
        } else {
            this.autoModeButton.deselect();
            this.fanSlider.setIsTouchEnabled(true);
        }
        // The slider is synced only when the state changes from 0 to on. For example, after
        // deviceState is 1, later updates in manual mode leave the user's slider position alone.
        if (deviceState == 0 && entity.getIsTurnedOn() == 1) {
            this.fanSlider.setProgress((int) getFanSpeedPercentage());
            this.fanPercentage.setText("" + fanSlider.getProgress());
        }
        deviceState = entity.getIsTurnedOn();
        setCurrentFanValue();
    }

    private void setCurrentFanValue() {
        // In auto mode the slider follows the device speed on every GUI_UPDATE.
        if (entity.getAqs() == 1) {
            this.fanSlider.setProgress((int) getFanSpeedPercentage());
        }
    }

    /**
     * Reposts itself every 500 ms until stopFanUpdateTimer removes it.
     */
    Runnable fanUpdateTimer = new Runnable() {
        @Override
        public void run() {
            allowFanSpeedUpdate();
            mHandler.postDelayed(fanUpdateTimer, 500);
        }
    };

    private void startFanUpdateTimer() {
        fanUpdateTimer.run();
    }

    private void stopFanUpdateTimer() {
        mHandler.removeCallbacks(fanUpdateTimer);
    }

    private void allowFanSpeedUpdate() {
        fanSpeedUpdateAllowed = 2;
    }

    /**
     * Only exact device values map to a percentage, in steps of 20 from 10 to 190. Any other
     * value, 0 included, gives 0.
     */
    private double getFanSpeedPercentage() {
        int fanValue = entity.getFanSpeed();
        switch (fanValue) {
            case 136:
                return 10;
            case 272:
                return 30;
            case 408:
                return 50;
            case 544:
                return 70;
            case 680:
                return 90;
            case 816:
                return 110;
            case 952:
                return 130;
            case 1088:
                return 150;
            case 1224:
                return 170;
            case 1360:
                return 190;
            default:
                return 0;
        }
    }

    private void updateChart() {
        if (aqsChart.getData().getDataSetCount() > 0) {
            // Removing the oldest reading before adding the new one keeps the list at no more than
            // 726 entries.
            if (entity.getAqsValues().size() > CHART_LAST_ALLOWED_INDEX) {
                entity.getAqsValues().remove(0);
            }
            entity.addAqsValue(entity.getAqsValue());
            updateAqsValues();
            BarDataSet newDataSet = new BarDataSet(yVals, "AQS");
            newDataSet.setColor(Color.parseColor("#686b78"));
            newDataSet.setHighLightColor(Color.parseColor("#ffffff"));
            BarData newData = new BarData(newDataSet);
            newData.setBarWidth(0.6f);
            newData.setDrawValues(false);
            aqsChart.setData(newData);
            aqsChart.invalidate();
            // With fewer than 30 readings they end at bar 60, so centering on 60 puts the newest
            // reading under the center, where highlightCenterValue(0, 0) picks it.
            if (entity.getAqsValues().size() < CHART_DEFAULT_CENTER / 2) {
                aqsChart.centerViewTo(CHART_DEFAULT_CENTER, entity.getAqsValue(), YAxis.AxisDependency.LEFT);
                highlightCenterValue(0, 0);
            } else {
                // With n readings at bars 30..n+29, centering on n+29 puts the newest reading in
                // the middle. Example: for n = 40, the center and the last reading are both at 69.
                aqsChart.centerViewTo(entity.getAqsValues().size() + CHART_DEFAULT_CENTER / 2 - 1, entity.getAqsValue(), YAxis.AxisDependency.LEFT);
                highlightCenterValue((int) (CHART_DEFAULT_CENTER / 2 + entity.getAqsValues().size() - 1), entity.getAqsValue());
            }
            // Records the bar position of the newest reading, matching the index highlighted
            // above.
            lastEntry = new Entry(CHART_DEFAULT_CENTER / 2 + entity.getAqsValues().size() - 1, entity.getAqsValue());
        }
    }

    /**
     * Rebuilds all 800 bars, with 20 as the "no reading" filler and 1000 at index 799. With 30 or
     * more readings they start at index 30. Otherwise they end at index 60, so with 10 readings
     * they fill 51..60.
     */
    private void updateAqsValues() {
        yVals = new ArrayList<BarEntry>();
        if (entity.getAqsValues().size() >= CHART_DEFAULT_CENTER / 2) {
            int counter = 0;
            for (int i = 0; i < 800; i++) {
                BarEntry entry;
                if (i < CHART_DEFAULT_CENTER / 2) {
                    entry = new BarEntry(i, 20f);
                } else if (i == 799) {
                    entry = new BarEntry(i, 1000f);
                } else {
                    // The counter walks the list from its start, so the oldest reading is leftmost
                    // and the newest is at the highest filled index.
                    if (entity.getAqsValues().size() > counter) {
                        entry = new BarEntry(i, entity.getAqsValues().get(counter++));
                    } else {
                        entry = new BarEntry(i, 20f);
                    }
                }
                yVals.add(entry);
            }
        } else {
            int counter = 0;
            for (int i = 0; i < 800; i++) {
                BarEntry entry;
                if (i == 799) {
                    entry = new BarEntry(i, 1000f);
                } else if (i < CHART_DEFAULT_CENTER / 2) {
                    entry = new BarEntry(i, 20f);
                } else if (i <= (CHART_DEFAULT_CENTER - entity.getAqsValues().size())) {
                    entry = new BarEntry(i, 20f);
                } else {
                    if (entity.getAqsValues().size() > counter) {
                        entry = new BarEntry(i, entity.getAqsValues().get(counter++));
                    } else {
                        entry = new BarEntry(i, 20f);
                    }
                }
                yVals.add(entry);
            }
        }
    }

    private void showNotification() {
        // Starting the pulse only when the view is hidden stops it from restarting on every
        // progress change above the threshold.
        if(fanNotification.getVisibility() != View.VISIBLE){
            fanNotification.setVisibility(View.VISIBLE);
            fanNotification.setAnimation(null);
            PulseAnimation animation = new PulseAnimation(0, 1, 1300);
            fanNotification.startAnimation(animation);
        }
    }

    private void hideNotification() {
        // Clearing the animation stops the pulse so it does not keep running while the view is
        // hidden.
        fanNotification.setVisibility(View.INVISIBLE);
        fanNotification.setAnimation(null);
    }

    @Override
    public void onChartGestureStart(MotionEvent me, ChartTouchListener.ChartGesture lastPerformedGesture) {

    }

    @Override
    public void onChartGestureEnd(MotionEvent me, ChartTouchListener.ChartGesture lastPerformedGesture) {

    }

    @Override
    public void onChartLongPressed(MotionEvent me) {

    }

    @Override
    public void onChartDoubleTapped(MotionEvent me) {

    }

    @Override
    public void onChartSingleTapped(MotionEvent me) {

    }

    @Override
    public void onChartFling(MotionEvent me1, MotionEvent me2, float velocityX, float velocityY) {

    }

    @Override
    public void onChartScale(MotionEvent me, float scaleX, float scaleY) {

    }

    @Override
    public void onChartTranslate(MotionEvent me, float dX, float dY) {
        // While dragging, the indicators follow whichever bar is under the chart's center.
        highlightCenterValue(0, 0);
    }

    /**
     * Progress maps to levels 1 to 10 in bands of 20. Example: 75 gives 4, 200 gives 10, and
     * anything below 0 or above 200 gives 1.
     */
    private int getFanValueForSpeed(int speed) {
        if (speed >= 0 && speed <= 5) {
            return 1;
        } else if (speed >= 5 && speed <= 20) {
            return 1;
        } else if (speed > 20 && speed <= 40) {
            return 2;
        } else if (speed > 40 && speed <= 60) {
            return 3;
        } else if (speed > 60 && speed <= 80) {
            return 4;
        } else if (speed > 80 && speed <= 100) {
            return 5;
        } else if (speed > 100 && speed <= 120) {
            return 6;
        } else if (speed > 120 && speed <= 140) {
            return 7;
        } else if (speed > 140 && speed <= 160) {
            return 8;
        } else if (speed > 160 && speed <= 180) {
            return 9;
        } else if (speed > 180 && speed <= 200) {
            return 10;
        } else {
            return 1;
        }
    }
}

/*
 * Runs the main screen of an app that controls a Bluetooth device through the bound SolAPI
 * service, swapping fragments into one container as the user moves between the welcome, control,
 * options, help and manual scan screens. onCreate requests permissions, registers a receiver for
 * the app's own BLE broadcasts and binds the service. From then on the receiver drives the scan,
 * connect, disconnect and PIN flow by calling deviceConnected, deviceDisconnected and the prompt
 * methods. appState records which screen is active and decides whether a connection change may
 * take the user off it. Fragments call back through the listener interfaces, and the dialogs share
 * one generalAlertDialog slot, so only one of them is tracked at a time.
 */
package com.zaltefen.SolAndroid.Activity;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.StrictMode;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.zaltefen.SolAndroid.Animations.PulseAnimation;
import com.zaltefen.SolAndroid.Communication.SolAPI;
import com.zaltefen.SolAndroid.CustomControls.ToggleButton;
import com.zaltefen.SolAndroid.Fragments.AirManagementFragment;
import com.zaltefen.SolAndroid.Fragments.DeviceOptionsFragment;
import com.zaltefen.SolAndroid.Fragments.FanSensorFragment;
import com.zaltefen.SolAndroid.Fragments.LightsFragment;
import com.zaltefen.SolAndroid.Fragments.ManualScanFragment;
import com.zaltefen.SolAndroid.Fragments.PinChangeFragment;
import com.zaltefen.SolAndroid.Fragments.RenameFragment;
import com.zaltefen.SolAndroid.Fragments.SchedulerFragment;
import com.zaltefen.SolAndroid.Fragments.ShowmodeFragment;
import com.zaltefen.SolAndroid.Fragments.WelcomeFragment;
import com.zaltefen.SolAndroid.Helpers.SolDevice;
import com.zaltefen.SolAndroid.Helpers.SolEntity;
import com.zaltefen.SolAndroid.Helpers.SolUncaughtExceptionHandler;
import com.zaltefen.SolAndroid.R;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Each listener interface lets the matching hosted fragment report its button presses back to this
 * activity, which then talks to the service or swaps the fragment.
 */
public class NewHomeActivity extends AppCompatActivity implements
        WelcomeFragment.WelcomeFragmentListener,
        FanSensorFragment.FanSensorFragmentListener,
        AirManagementFragment.AirManagementFragmentListener,
        SchedulerFragment.SchedulerFragmentListener,
        LightsFragment.LightsFragmentListener,
        ManualScanFragment.ManualScanFragmentListener,
        DeviceOptionsFragment.DeviceOptionsFragmentListener,
        PinChangeFragment.PinChangeFragmentListener,
        RenameFragment.RenameFragmentListener,
        ShowmodeFragment.ShowmodeFragmentListener
{
    private ImageView welcomeSpinner;
    private ImageView emptyBackground;
    private ConstraintLayout welcomeContainer;
    private ConstraintLayout helpContainer;
    private ConstraintLayout lightsContainer;
    private TextView globalNotification;

    private FrameLayout mainContainer;
    private ToggleButton schedulerButton;
    private ToggleButton airManagementButton;
    private ToggleButton fanSensorButton;
    private ToggleButton lightsButton;
    private ToggleButton showModeButton;
    /**
     * Last menu screen chosen other than show mode, which backFromOptionsPressed restores. It is
     * null until a menu button is first pressed, and then the fan sensor screen is used instead.
     */
    private ToggleButton lastMenuButton;
    private ToggleButton powerButton;
    private Button scanButton;
    private ImageView arrowIndicator;
    private Button connectedDeviceButton;
    private Button helpButton;
    private Button helpBackButton;
    private ImageView lightsGradient;
    private WebView helpView;

    /**
     * Static, so it is built once by getGattUpdateIntentFilter and shared by every instance of the
     * activity.
     */
    private static IntentFilter bleIntentFilter;

    /**
     * Milliseconds per full turn of the welcome spinner. The slow value is the one used whenever
     * the welcome screen is shown.
     */
    private final int WELCOME_SPINNER_ANIMATION_SLOW = 10000;
    private final int WELCOME_SPINNER_ANIMATION_FAST = 7000;

    /**
     * Process-wide device state from SolEntity.getInstance, read by updateGUI for the power button
     * and by the scent period dialog for its starting choice.
     */
    private SolEntity entity;
    /**
     * Set only by apiConnection once binding completes and cleared if the service disconnects. It
     * is therefore still null while onCreate runs, and handlers that use it directly need the
     * binding to be done.
     */
    private SolAPI api;

    private List<ToggleButton> menuButtons;
    /**
     * Holds one of the APP_STATE_ values. deviceConnected and deviceDisconnected read it to decide
     * whether to leave the current screen.
     */
    private int appState;
    private final int APP_STATE_CONNECTING = 1;
    private final int APP_STATE_CONTROL = 2;
    private final int APP_STATE_OPTIONS = 3;
    private final int APP_STATE_HELP = 4;
    private final int APP_STATE_MANUAL_SCAN = 5;

    /**
     * The one dialog currently tracked. Each dialog method first cancels the previous dialog
     * through cancelGeneralAlertDialog and then stores its own.
     */
    private AlertDialog generalAlertDialog;
    /**
     * Main-thread handler created at the end of onCreate and used to hide the global notification
     * after a delay.
     */
    private Handler mHandler;

    /**
     * Built lazily on first use. It lists the eight app-defined actions that mBluetoothLeReceiver
     * dispatches on.
     */
    private static IntentFilter getGattUpdateIntentFilter() {
        if(bleIntentFilter == null) {
            bleIntentFilter = new IntentFilter();
            bleIntentFilter.addAction("com.zaltefen.SolAndroid.ACTION_START_SCAN");
            bleIntentFilter.addAction("com.zaltefen.SolAndroid.ACTION_STOP_SCAN");
            bleIntentFilter.addAction("com.zaltefen.SolAndroid.BLE_CONNECTED");
            bleIntentFilter.addAction("com.zaltefen.SolAndroid.BLE_DISCONNECTED");
            bleIntentFilter.addAction("com.zaltefen.SolAndroid.BLE_CONNECTION_STARTED");
            bleIntentFilter.addAction("com.zaltefen.SolAndroid.PIN_REJECTED");
            bleIntentFilter.addAction("com.zaltefen.SolAndroid.GUI_UPDATE");
            bleIntentFilter.addAction("com.zaltefen.SolAndroid.GATT_FAILURE");
        }
        return bleIntentFilter;
    }

    private boolean askForPermissions()
    {
        // Only the two location permissions are checked, but if either is missing all seven are
        // requested together. Request code 1 is the value matched in onRequestPermissionsResult.
        if ((ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) ||
                (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED))
        {

            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_COARSE_LOCATION,
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.BLUETOOTH,
                            Manifest.permission.BLUETOOTH_ADMIN,
                            Manifest.permission.BLUETOOTH_SCAN,
                            Manifest.permission.BLUETOOTH_CONNECT},
                    1);
            // False means a system request dialog is now pending, and the answer arrives later in
            // onRequestPermissionsResult.
            return false;
        }

        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        if (requestCode == 1)
        {
            // Only the first entry, coarse location, decides success. The scan is stopped and
            // started again so that it runs with the new grant, and nothing is restarted while the
            // service is unbound.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                // Permission granted.
                if (api != null)
                {
                    api.stopScan();
                    api.startScan();
                }
            }
            else
            {
                Toast.makeText(this, "Permission denied to Bluetooth communcation.", Toast.LENGTH_SHORT).show();
            }
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Installed first, so a crash in the rest of setup goes to SolUncaughtExceptionHandler.
        Thread.setDefaultUncaughtExceptionHandler(new SolUncaughtExceptionHandler(this));

        if (Build.VERSION.SDK_INT >= 23)
        {
            askForPermissions();

            try
            {
                // StrictMode.disableDeathOnFileUriExposure is not public API, so it is looked up
                // by reflection. If it cannot be found or invoked, the exception is printed and
                // startup continues.
                Method m = StrictMode.class.getMethod("disableDeathOnFileUriExposure");
                m.invoke(null);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        // Runs before setContentView, so the layout is inflated with the adjusted density.
        updateDensity();

        BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
        // getDefaultAdapter returns null on hardware without Bluetooth. enable turns the radio on
        // without asking the user and returns before the radio is on, so the adapter may still be
        // off when the later setup runs.
        if (btAdapter != null && !btAdapter.isEnabled())
        {
            btAdapter.enable();
        }

        setContentView(R.layout.new_home_layout);
        // The receiver is registered before initGUI and bindApi. Its callbacks run on the main
        // thread, so they come only after onCreate returns and the views are assigned.
        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app.
        ContextCompat.registerReceiver(this, mBluetoothLeReceiver, getGattUpdateIntentFilter(), ContextCompat.RECEIVER_NOT_EXPORTED);

        initGUI();
        bindApi();

        entity = SolEntity.getInstance();
        appState = APP_STATE_CONNECTING;

        addWelcomeFragment();
        // The welcome fragment and the slow spinner together form the starting screen, in the
        // connecting state.
        startWelcomeSpinnerAnimation(WELCOME_SPINNER_ANIMATION_SLOW);

        mHandler = new Handler();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Pairs with bindApi and the receiver registration in onCreate.
        unbindService(apiConnection);
        unregisterReceiver(mBluetoothLeReceiver);
    }

    private void updateDensity()
    {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        Configuration configuration = getResources().getConfiguration();

        // Only high-density screens are changed. 240 dpi is rewritten to the default 160 dpi, so a
        // 100dp view takes 100 pixels instead of 150 and the layout looks as it would on a
        // medium-density screen. Other densities go to updateConfiguration unchanged.
        if(displayMetrics.densityDpi == DisplayMetrics.DENSITY_HIGH)
        {
            displayMetrics.densityDpi = DisplayMetrics.DENSITY_DEFAULT;
            configuration.densityDpi = DisplayMetrics.DENSITY_DEFAULT;
        }

        getResources().updateConfiguration(configuration, displayMetrics);
    }


    private void initGUI()
    {
        welcomeSpinner = findViewById(R.id.welcomeSpinner);
        emptyBackground = findViewById(R.id.emptyBackground);
        welcomeContainer = findViewById(R.id.welcomeContainer);
        helpContainer = findViewById(R.id.helpContainer);
        mainContainer = findViewById(R.id.mainContainer);

        schedulerButton = findViewById(R.id.schedulerButton);
        airManagementButton = findViewById(R.id.airManagementButton);
        fanSensorButton = findViewById(R.id.fanSensorButton);
        lightsButton = findViewById(R.id.lightsButton);
        showModeButton = findViewById(R.id.showModeButton);

        lightsContainer = findViewById(R.id.lightsContainer);
        lightsGradient = findViewById(R.id.lightsGradient);

        // The view with id appStatusButton serves as the scan button. The receiver rewrites its
        // label to SCAN, SCANNING... or CONNECTING... as the scan state changes.
        scanButton = findViewById(R.id.appStatusButton);
        scanButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                scanButtonPressed();
            }
        });

        connectedDeviceButton = findViewById(R.id.connectedDeviceButton);
        connectedDeviceButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                connectedDeviceButtonPressed();
            }
        });

        arrowIndicator = findViewById(R.id.arrow_indicator);

        powerButton = findViewById(R.id.powerButton);
        powerButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                powerButtonPressed();
            }
        });

        helpButton = findViewById(R.id.userGuideButton);
        // Opening help hides every top-level control and the main container, then loads the
        // bundled start page from the app's assets.
        helpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                helpContainer.setVisibility(View.VISIBLE);
                helpButton.setVisibility(View.INVISIBLE);
                powerButton.setVisibility(View.INVISIBLE);
                scanButton.setVisibility(View.INVISIBLE);
                connectedDeviceButton.setVisibility(View.INVISIBLE);
                mainContainer.setVisibility(View.INVISIBLE);
                helpView.loadUrl("file:///android_asset/help/Welcome.html");
            }
        });

        helpView = findViewById(R.id.helpWebView);
        helpBackButton = findViewById(R.id.helpBackButton);
        helpBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // On the start page, or on a page whose URL contains support-en, the help screen
                // closes. Deeper pages step back through WebView history first. Which button
                // returns, scan or connected device, depends on the live connection, so api must
                // be bound when help is closed.
                if(helpView.getUrl().contains("Welcome") || helpView.getUrl().contains("support-en")) {
                    helpContainer.setVisibility(View.INVISIBLE);
                    helpButton.setVisibility(View.VISIBLE);
                    powerButton.setVisibility(View.VISIBLE);
                    mainContainer.setVisibility(View.VISIBLE);

                    if(api.isConnected()) {
                        connectedDeviceButton.setVisibility(View.VISIBLE);
                    } else {
                        scanButton.setVisibility(View.VISIBLE);
                    }
                } else {
                    helpView.goBack();
                }
            }
        });

        globalNotification = findViewById(R.id.globalNotification);

        // Menu buttons start out disabled and deselected. Only deviceConnected and
        // trialModeButtonPressed enable them.
        addMenuButtons();
        disableMenuButtons();
    }

    private void updateGUI()
    {
        // Only the value 1 selects the power button, and any other value deselects it. This runs
        // on each GUI_UPDATE broadcast, which is how the button's look is set after turnOnOff.
        if (entity.getIsTurnedOn() == 1)
        {
            powerButton.select();
        }
        else
        {
            powerButton.deselect();
        }
    }

    // ******************* Button handlers *******************

    private void scanButtonPressed()
    {
        // The manual scan state keeps deviceDisconnected from replacing this screen with the
        // welcome screen. The automatic scan is stopped only when the service is bound.
        appState = APP_STATE_MANUAL_SCAN;

        if(api != null) {
            api.stopScan();
        }

        hideWelcomeContainer();
        replaceFragment(ManualScanFragment.newInstance());
    }

    private void connectedDeviceButtonPressed()
    {
        // Shares the manual scan screen with the scan button, but it also hides the lights
        // overlay, which can be showing while connected.
        appState = APP_STATE_MANUAL_SCAN;

        hideWelcomeContainer();
        emptyBackground.setVisibility(View.INVISIBLE);
        lightsContainer.setVisibility(View.INVISIBLE);
        replaceFragment(ManualScanFragment.newInstance());
    }

    private void powerButtonPressed()
    {
        // Only sends the toggle command. The power button's selection is set by updateGUI on a
        // GUI_UPDATE broadcast, not here.
        api.turnOnOff();
    }

    // ******************* Button handlers end *******************


    private void hideConnectedDeviceButton()
    {
        connectedDeviceButton.setVisibility(View.INVISIBLE);
        arrowIndicator.setVisibility(View.INVISIBLE);
    }

    private void showConnectedDeviceButton()
    {
        // While help is open the button stays hidden. The help back handler shows it again if the
        // device is still connected.
        if(helpContainer.getVisibility() == View.INVISIBLE) {
            connectedDeviceButton.setVisibility(View.VISIBLE);
            arrowIndicator.setVisibility(View.VISIBLE);
        }
    }

    private void hideScanButton()
    {
        scanButton.setVisibility(View.INVISIBLE);
    }

    private void showScanButton()
    {
        scanButton.setVisibility(View.VISIBLE);
    }

    /**
     * BIND_AUTO_CREATE starts the service if it is not running. api is filled in later by
     * apiConnection, not by this call.
     */
    private void bindApi() {
        Intent intent = new Intent(this, SolAPI.class);
        bindService(intent, apiConnection, Context.BIND_AUTO_CREATE);
    }


    private void addMenuButtons()
    {
        // The list fixes the five menu buttons that menuButtonPressed, toggleHelperContainers and
        // the enable and disable loops walk over.
        menuButtons = new ArrayList<>(5);
        menuButtons.add(schedulerButton);
        menuButtons.add(airManagementButton);
        menuButtons.add(fanSensorButton);
        menuButtons.add(lightsButton);
        menuButtons.add(showModeButton);
        for(ToggleButton button : menuButtons)
        {
            // Each listener captures its own button from the loop variable, so every button passes
            // itself to menuButtonPressed.
            button.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    menuButtonPressed(button);
                }
            });
        }
    }

    private void disableMenuButtons()
    {
        for(ToggleButton button : menuButtons)
        {
            button.setEnabled(false);
            button.deselect();
        }
    }

    private void enableMenuButtons()
    {
        for(ToggleButton button : menuButtons)
        {
            button.setEnabled(true);
        }
    }

    private void addWelcomeFragment()
    {
        Fragment fragment = WelcomeFragment.newInstance();
        replaceFragment(fragment);
    }

    private void replaceFragment(Fragment fragment)
    {
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.mainContainer, fragment);
        // commitAllowingStateLoss lets fragments be swapped from broadcasts and dialogs even after
        // the activity state is saved, without an IllegalStateException. Such a commit can be lost
        // if the activity is later restored.
        fragmentTransaction.commitAllowingStateLoss();
    }


    private void startWelcomeSpinnerAnimation(int millis)
    {
        // Any running rotation is cancelled first, so a new speed replaces it instead of stacking
        // on top.
        if(welcomeSpinner.getAnimation()!=null)
        {
            welcomeSpinner.getAnimation().cancel();
        }

        // Pivots at the view's centre and makes one linear 0 to 360 degree turn per millis,
        // repeated forever. With 10000 the spinner turns 36 degrees per second.
        RotateAnimation rotation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotation.setInterpolator(new LinearInterpolator());
        rotation.setRepeatCount(Animation.INFINITE);
        rotation.setDuration(millis);

        rotation.setFillAfter(true);
        rotation.setFillEnabled(true);
        welcomeSpinner.startAnimation(rotation);
    }

    // ******************* Listeners *******************

    @Override
    public void trialModeButtonPressed()
    {
        // Enters the control screens with no connected device: scanning stops in manual mode, the
        // menu is enabled and the fan sensor screen is selected. api must already be bound.
        appState = APP_STATE_CONTROL;
        hideWelcomeContainer();
        api.stopScanWithManualMode();
        replaceFragment(FanSensorFragment.newInstance());
        enableMenuButtons();
        menuButtonPressed(fanSensorButton);
    }

    @Override
    public void boostButtonPressed()
    {
        Log.e("bcl", "down");
    }

    @Override
    public void boostButtonReleased()
    {
        Log.e("bcl", "up");
    }

    private void hideWelcomeContainer()
    {
        emptyBackground.setVisibility(View.INVISIBLE);
        welcomeContainer.setVisibility(View.INVISIBLE);
    }

    @Override
    public void uvLampResetPressed() {
        showResetAlertDialog("uv");
    }

    @Override
    public void silverTextileResetPressed() {
        showResetAlertDialog("silverTextile");
    }

    @Override
    public void waterBowlResetPressed() {
        showResetAlertDialog("waterBowl");
    }

    @Override
    public void airScentingPeriodButtonPressed(final ArrayAdapter adapter) {
        cancelGeneralAlertDialog();
        View layout = LayoutInflater.from(this).inflate(R.layout.air_scenting_period, null);

        final Spinner airScentingSpinner = layout.findViewById(R.id.airScentingSpinner);
        airScentingSpinner.setAdapter(adapter);

        airScentingSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            // Each time a choice is made, the view of the selected item is recoloured white.
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                ((TextView) adapterView.getSelectedView()).setTextColor(Color.parseColor("#ffffff"));
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {}
        });

        // Spinner positions map to multiples of 5 starting at 5. A scentProg of 15 gives index
        // 15/5-1 = 2, and on OK index 2 gives (2+1)*5 = 15 again. A scentProg of 0 gives index -1.
        airScentingSpinner.setSelection((entity.getScentProg() / 5) - 1, true);

        AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_DARK);
        builder.setView(layout);

        builder.setCancelable(false);

        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                int value = (airScentingSpinner.getSelectedItemPosition() + 1) * 5;
                // The chosen period is sent through updateRoomSizeWithValue. Cancel sends nothing.
                api.updateRoomSizeWithValue(value);
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                dialog.cancel();
            }
        });

        generalAlertDialog = builder.create();
        generalAlertDialog.show();
    }
    private void showResetAlertDialog(final String sender)
    {
        cancelGeneralAlertDialog();
        AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_DARK);
        // An unknown sender gets an empty message, and OK then resets no counter.
        builder.setMessage(getResetMessage(sender));
        builder.setTitle("Reset");

        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if(sender.equals("uv")) {
                    api.resetUvCounter();
                } else if(sender.equals("silverTextile")) {
                    api.resetTextileCounter();
                } else if(sender.equals("waterBowl")) {
                    api.resetWaterCounter();
                }
                dialog.cancel();
            }
        });

        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        generalAlertDialog = builder.create();
        generalAlertDialog.show();
    }

    @Override
    public void grayScaleModeEnabled()
    {
        lightsGradient.setBackground(getResources().getDrawable(R.drawable.lights_background_grs));
    }

    @Override
    public void grayScaleModeDisabled()
    {
        // Also called by showFragment each time the lights screen opens, so the lights screen
        // always starts with the colour gradient.
        lightsGradient.setBackground(getResources().getDrawable(R.drawable.lights_background_3));
    }

    // ******************* Api *******************

    public SolAPI getSolApi()
    {
        // Returns null until the service binding completes.
        return api;
    }

    public void deviceConnected()
    {
        // Scanning stops once a device is connected, and the welcome views are hidden directly
        // rather than through hideWelcomeContainer.
        api.stopScan();

        emptyBackground.setVisibility(View.INVISIBLE);
        welcomeContainer.setVisibility(View.INVISIBLE);

        SolDevice device = api.getConnectedDeviceInfo();
        System.out.println("Connected: " + device.getName());
        // Appending an empty string turns a null name into the text null instead of throwing.
        connectedDeviceButton.setText(device.getName() + "");

        hideScanButton();
        showConnectedDeviceButton();

        // On the options screen a connection only updates the header. In any other state the fan
        // sensor screen opens and the menu is enabled.
        if(appState != APP_STATE_OPTIONS) {
            menuButtonPressed(fanSensorButton);
            enableMenuButtons();
        }
    }

    public void deviceDisconnected()
    {
        scanButton.setText("SCAN");
        showScanButton();
        Log.w("bcl","STATE: " + appState);

        // The SCAN button returns in every state. In manual scan or options the user stays on the
        // current screen; otherwise the lights overlay is hidden and the welcome screen comes
        // back.
        if(appState == APP_STATE_MANUAL_SCAN || appState == APP_STATE_OPTIONS){
            return;
        }

        lightsContainer.setVisibility(View.INVISIBLE);
        setupWelcomeScreen();
    }


    private void showPinPrompt()
    {
        cancelGeneralAlertDialog();

        View layout = LayoutInflater.from(this).inflate(R.layout.pin_prompt, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_DARK);
        builder.setView(layout);

        final EditText input = layout.findViewById(R.id.pinPrompt);

        builder.setCancelable(false);

        builder.setPositiveButton("OK", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                String pin = input.getText().toString();
                // An empty entry is sent as PIN 0. Otherwise the text goes through
                // Integer.parseInt.
                if (pin.isEmpty())
                {
                    pin = "0";
                }
                api.sendPrimaryPin(Integer.parseInt(pin));
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                dialog.cancel();
                // Unlike the PIN request prompt, Cancel here turns autoconnect off, drops the
                // connection and returns to the welcome screen in the connecting state.
                api.disableAutoconnect();
                api.disconnect();
                setupWelcomeScreen();
                appState = APP_STATE_CONNECTING;
            }
        });

        generalAlertDialog = builder.create();
        generalAlertDialog.show();
    }

    /**
     * Shown when a fragment reports askPinRejected. The dialog matches showPinPrompt, but Cancel
     * only closes it and keeps the connection.
     */
    private void showPinRequestPrompt()
    {
        cancelGeneralAlertDialog();

        View layout = LayoutInflater.from(this).inflate(R.layout.pin_prompt, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_DARK);
        builder.setView(layout);

        final EditText input = layout.findViewById(R.id.pinPrompt);

        builder.setCancelable(false);

        builder.setPositiveButton("OK", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                String pin = input.getText().toString();
                if (pin.isEmpty())
                {
                    pin = "0";
                }
                api.sendPrimaryPin(Integer.parseInt(pin));
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                dialog.cancel();
            }
        });

        generalAlertDialog = builder.create();
        generalAlertDialog.show();
    }

    private void cancelGeneralAlertDialog()
    {
        // Clears the slot after cancelling, so a second call does nothing.
        if (generalAlertDialog != null)
        {
            generalAlertDialog.cancel();
            generalAlertDialog = null;
        }
    }

    private void setupWelcomeScreen() {
        // Resets the whole control session: the welcome fragment replaces the current one, the
        // menu is disabled and deselected, and the device header is hidden.
        appState = APP_STATE_CONNECTING;
        replaceFragment(WelcomeFragment.newInstance());
        disableMenuButtons();

        hideConnectedDeviceButton();

        emptyBackground.setVisibility(View.VISIBLE);
        welcomeContainer.setVisibility(View.VISIBLE);

        startWelcomeSpinnerAnimation(WELCOME_SPINNER_ANIMATION_SLOW);
    }

    @Override
    public void optionsButtonPressed() {
        // The options state keeps deviceConnected and deviceDisconnected from switching screens
        // while options are open.
        appState = APP_STATE_OPTIONS;

        emptyBackground.setVisibility(View.INVISIBLE);
        lightsContainer.setVisibility(View.INVISIBLE);
        replaceFragment(DeviceOptionsFragment.newInstance());
    }

    @Override
    public void backFromOptionsPressed() {
        // Returns to the last menu screen other than show mode, or to fan sensor if none was
        // chosen yet, then applies the lights overlay again for that selection.
        if(lastMenuButton != null) {
            menuButtonPressed(lastMenuButton);
        } else {
            menuButtonPressed(fanSensorButton);
        }
        toggleHelperContainers();
    }

    @Override
    public void askPinRejected() {
        showPinRequestPrompt();
    }

    @Override
    public void changePinButtonPressed() {
        replaceFragment(PinChangeFragment.newInstance());
    }

    @Override
    public void renameButtonPressed() {
        replaceFragment(RenameFragment.newInstance());
    }

    @Override
    public void renameSuccess(String name) {
        connectedDeviceButton.setText(name);
    }

    private void showGlobalNotification(String message) {
        // A message that arrives while another is visible is dropped, not queued. The hide runs
        // 2000 ms later through mHandler, whatever happens in between.
        if(globalNotification.getVisibility() != View.VISIBLE) {
            globalNotification.setText(message);
            globalNotification.setVisibility(View.VISIBLE);
            globalNotification.setAnimation(null);

            PulseAnimation anim = new PulseAnimation(0.7f, 1.0f, 1700);
            globalNotification.startAnimation(anim);

            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    hideGlobalNotification();
                }
            }, 2000);
        }
    }

    private void hideGlobalNotification() {
        globalNotification.setVisibility(View.INVISIBLE);
    }

    private void menuButtonPressed(ToggleButton pressedButton) {
        appState = APP_STATE_CONTROL;

        // Show mode is never remembered, so returning from options never lands on it.
        if(pressedButton != showModeButton) {
            lastMenuButton = pressedButton;
        }

        // Every button is deselected first so that at most one stays selected. The pressed button
        // is selected and its fragment shown only if it does not still report itself selected
        // afterwards.
        for (ToggleButton button : menuButtons) {
            button.deselect();
        }
        if (!pressedButton.isSelected()) {
            pressedButton.select();
            showFragment(pressedButton);
        }
    }

    private void showFragment(ToggleButton button) {
        if (button == schedulerButton) {
            replaceFragment(SchedulerFragment.newInstance());
        } else if (button == airManagementButton) {
            replaceFragment(AirManagementFragment.newInstance());
        } else if (button == fanSensorButton) {
            replaceFragment(FanSensorFragment.newInstance());
        } else if (button == lightsButton) {
            replaceFragment(LightsFragment.newInstance());
            grayScaleModeDisabled();
        } else if (button == showModeButton) {
            replaceFragment(ShowmodeFragment.newInstance());
        }
        // Runs after the fragment is chosen, so the lights overlay follows the button that is now
        // selected.
        toggleHelperContainers();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Skipped while api is null, for example before the binding callback. The service then
        // gets no background or resume notice for that transition.
        if(api != null) {
            Log.i("bcl","Background mode ON.");
            api.goToBackground();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if(api != null) {
            Log.i("bcl","Background mode OFF.");
            api.resume();
        }
    }

    @Override
    public void onBackPressed() {
        // Back navigation is disabled.
    }

    private void showComingSoonDialog() {
        cancelGeneralAlertDialog();

        AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_DARK);
        builder.setMessage("\nComing soon!\n");

        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                menuButtonPressed(fanSensorButton);
            }
        });

        generalAlertDialog = builder.create();
        generalAlertDialog.show();
    }

    /**
     * Only the lights button affects the overlay. When it is selected, the empty background and
     * lights container are shown; otherwise both are hidden.
     */
    private void toggleHelperContainers() {
        for (ToggleButton button : menuButtons) {
            if (button == lightsButton) {
                if (button.isSelected()) {
                    emptyBackground.setVisibility(View.VISIBLE);
                    lightsContainer.setVisibility(View.VISIBLE);
                } else {
                    emptyBackground.setVisibility(View.INVISIBLE);
                    lightsContainer.setVisibility(View.INVISIBLE);
                }
            }
        }
    }

    private String getResetMessage(String sender) {
        String msg = "";
        if(sender.equals("uv")) {
            msg = "\nReset UV lamp counter?\n";
        } else if(sender.equals("silverTextile")) {
            msg = "\nReset Silver Textile counter?\n";
        } else if(sender.equals("waterBowl")) {
            msg = "\nReset Water Bowl counter?\n";
        }
        return msg;
    }

    // ******************* Api end *******************




    // ******************* Event handlers *******************

    private final BroadcastReceiver mBluetoothLeReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // The filter admits only these eight actions, so getAction is always one of them, and
            // each branch returns once it is handled. The stop-scan, connect and GATT failure
            // paths call api directly and need the service bound.
            if (intent.getAction().equals("com.zaltefen.SolAndroid.ACTION_START_SCAN"))
            {
                scanButton.setText("SCANNING...");
                hideConnectedDeviceButton();
                showScanButton();
                return;
            }
            if (intent.getAction().equals("com.zaltefen.SolAndroid.ACTION_STOP_SCAN"))
            {
                // The SCAN label returns only when no device is connected, so a scan that stops
                // after connecting leaves the connected-device button in place.
                if(!api.isConnected()) {
                    scanButton.setText("SCAN");
                    showScanButton();
                }
                return;
            }
            if (intent.getAction().equals("com.zaltefen.SolAndroid.BLE_CONNECTED"))
            {
                deviceConnected();
                return;
            }
            if (intent.getAction().equals("com.zaltefen.SolAndroid.BLE_DISCONNECTED"))
            {
                deviceDisconnected();
                return;
            }
            if (intent.getAction().equals("com.zaltefen.SolAndroid.BLE_CONNECTION_STARTED"))
            {
                // Only the label changes here. The screen switches later, on BLE_CONNECTED or
                // BLE_DISCONNECTED.
                scanButton.setText("CONNECTING...");
                return;
            }
            if (intent.getAction().equals("com.zaltefen.SolAndroid.PIN_REJECTED"))
            {
                showPinPrompt();
                return;
            }
            if (intent.getAction().equals("com.zaltefen.SolAndroid.GUI_UPDATE"))
            {

                updateGUI();
                return;
            }
            if (intent.getAction().equals("com.zaltefen.SolAndroid.GATT_FAILURE"))
            {
                // Recovers from a GATT failure by disconnecting and starting a fresh scan, while
                // the notification stays up for 2000 ms.
                showGlobalNotification("Bluetooth connection lost. Reconnecting...");
                api.disconnect();
                api.startScan();
                return;
            }
        }
    };

    private final ServiceConnection apiConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder iBinder) {
            // The binder is cast to SolAPI.LocalBinder to get the service instance. From here on
            // the handlers that use api can run.
            api = ((SolAPI.LocalBinder)iBinder).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Android calls this when the connection to the service is lost, not on unbindService.
            // The null checks in onPause, onResume and the scan handlers cover this case.
            api = null;
        }
    };

    // ******************* Event handlers end *******************
}

/*
 * Drives the whole app under Robolectric through each task a user performs, and checks both the
 * screen and what the purifier received or now holds. Each test starts the app through the launch
 * or launchConnected it inherits from AppTest. It then acts with click, drag and the dialog
 * buttons, and calls run between steps where the app must wait for replies. The purifier answers
 * each write by its own rules and records every command string in commands, so tests check sent
 * commands as well as its fields. Stored devices are read back through DevicesDS.
 */
package com.zaltefen.SolAndroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.zaltefen.SolAndroid.Activity.ExceptionActivity;
import com.zaltefen.SolAndroid.Activity.NewHomeActivity;
import com.zaltefen.SolAndroid.Animations.PulseAnimation;
import com.zaltefen.SolAndroid.CustomControls.CircularSeekBar;
import com.zaltefen.SolAndroid.CustomControls.ToggleButton;
import com.zaltefen.SolAndroid.Database.DevicesDS;
import com.zaltefen.SolAndroid.Helpers.SolDevice;
import com.zaltefen.SolAndroid.Helpers.SolEntity;
import com.zaltefen.SolAndroid.Helpers.SolUncaughtExceptionHandler;
import com.zaltefen.SolAndroid.ShowMode.ShowView;
import com.zaltefen.SolAndroid.host.ReportServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.security.Permission;
import java.util.List;

/** One test for each thing the app does for its user, done as its user does it. */
public class JobsTest extends AppTest {
    /**
     * This is the purifier's serial, which the app must store for the device it connects to.
     */
    static final String SERIAL = "SOLA1B2C3";

    private List<SolDevice> known() {
        return new DevicesDS(app).getDevices();
    }

    @Test
    public void startShowsWelcomeScreenAndScans() {
        // With power off the purifier never advertises, so the app stays on the welcome screen and
        // keeps scanning.
        purifier.on = false;
        launch();
        assertNotNull(view(R.id.welcomeSpinner).getAnimation());
        assertTrue(view(R.id.boostButton).getAnimation() instanceof PulseAnimation);
        // A cancelled touch must end the press as a release does: the last message logged under
        // the tag bcl is expected to be up.
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_CANCEL})
            view(R.id.boostButton).dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 5, 5, 0));
        List<ShadowLog.LogItem> log = ShadowLog.getLogsForTag("bcl");
        assertEquals("up", log.get(log.size() - 1).msg);
        assertTrue(view(R.id.trialModeButton).isShown());
        assertTrue(view(R.id.userGuideButton).isShown());
        assertEquals("SCANNING...", text(R.id.appStatusButton));
        assertTrue(scanning());
        assertFalse(view(R.id.fanSensorButton).isEnabled());
    }

    @Test
    public void autoConnectOpensFanTabAndStoresDevice() {
        launchConnected();
        assertEquals("SOL Purifier", text(R.id.connectedDeviceButton));
        assertTrue(view(R.id.schedulerButton).isEnabled());
        assertTrue(((ToggleButton) view(R.id.fanSensorButton)).isSelected());
        assertNotNull(view(R.id.fanSlider));
        assertEquals(SERIAL, known().get(0).getSolSerial());
        assertEquals(1, known().get(0).getAutoconnect());
        // The app's first write is a PIN of 0. The purifier does not ask for a PIN here, so it
        // still answers PIN=1 to a wrong one and the connection goes on.
        assertEquals("5p0", purifier.commands.get(0));
    }

    @Test
    public void pinAtConnectIsAskedAndStored() {
        // Now a wrong PIN gets PIN=0 and leaves the purifier locked, which must bring up a second,
        // new prompt. Only the right PIN unlocks it, and that PIN is saved for the serial.
        purifier.asksPin = true;
        launchConnected();
        AlertDialog prompt = dialog();
        assertTrue(prompt.isShowing());
        ((EditText) prompt.findViewById(R.id.pinPrompt)).setText("1111");
        press(prompt, DialogInterface.BUTTON_POSITIVE);
        assertFalse(purifier.unlocked);
        AlertDialog again = dialog();
        assertTrue(again != prompt && again.isShowing());
        ((EditText) again.findViewById(R.id.pinPrompt)).setText("1234");
        press(again, DialogInterface.BUTTON_POSITIVE);
        assertTrue(purifier.unlocked);
        assertEquals(1234, new DevicesDS(app).getDevicePin(SERIAL));
    }

    @Test
    public void manualScanListsDevicesAndConnectsOnTap() {
        launchConnected();
        click(R.id.connectedDeviceButton);
        click(R.id.manualScanButton);
        // Two seconds covers the purifier's advertising, which repeats every second while it is on
        // and holds no link.
        run(2000);
        ListView list = view(R.id.deviceList);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("SOL Purifier", ((SolDevice) list.getAdapter().getItem(0)).getName());
        list.performItemClick(list.getChildAt(0), 0, 0);
        untilConnected();
        assertTrue(purifier.isConnected());
        assertTrue(view(R.id.connectedDeviceButton).isShown());
    }

    @Test
    public void powerButtonSwitchesPurifierAndFollowsIt() {
        launchConnected();
        run(2000);
        assertTrue(((ToggleButton) view(R.id.powerButton)).isSelected());
        // Each 1p write toggles the purifier's power, and the purifier answers PWR with the new
        // value, which the button must follow.
        click(R.id.powerButton);
        assertEquals(0, purifier.power);
        assertFalse(((ToggleButton) view(R.id.powerButton)).isSelected());
        click(R.id.powerButton);
        assertEquals(1, purifier.power);
        assertTrue(((ToggleButton) view(R.id.powerButton)).isSelected());
    }

    @Test
    public void fanTabSetsLevelAutoModeAndAirQuality() {
        launchConnected();
        // The purifier clamps a 1f level to 1..10 and answers FAN as 136 times that level, so
        // level 8 comes back as 1088.
        drag(view(R.id.fanSlider), 0.75);
        assertEquals(8, purifier.fanLevel);
        assertFalse(view(R.id.notification).isShown());
        drag(view(R.id.fanSlider), 0.99);
        assertEquals(10, purifier.fanLevel);
        // The notification appears at the top level of 10 but not at 8.
        assertTrue(view(R.id.notification).isShown());
        click(R.id.autoModeButton);
        run(2000);
        assertEquals(1, purifier.aqs);
        assertTrue(((ToggleButton) view(R.id.autoModeButton)).isSelected());
        // Each status poll moves the purifier's air quality by aqv = 180 + (aqv × 37 + 11) mod
        // 160, from 220 to 331 on the first, so it lies in 180..339. The indicator must show the
        // latest value.
        assertEquals(String.valueOf(purifier.aqv), text(R.id.airQualityNumberIndicator));
        // This waits up to 400 rounds of 200 ms, 80 s in all, until the history holds 30 readings,
        // and the indicator must still show the newest value then.
        for (int i = 0; i < 400 && SolEntity.getInstance().getAqsValues().size() < 30; i++)
            run(200);
        assertEquals(String.valueOf(purifier.aqv), text(R.id.airQualityNumberIndicator));
        click(R.id.airManagementButton);
        // Leaving the fan tab must stop the 6m main-status polls, so none are sent in the next six
        // seconds.
        long polls = purifier.commands.stream().filter("6m"::equals).count();
        run(6000);
        assertEquals(polls, purifier.commands.stream().filter("6m"::equals).count());
        // These steps have no assertion; they must only run without an exception, including a
        // touch on the slider after auto mode is toggled again.
        click(R.id.fanSensorButton);
        click(R.id.autoModeButton);
        view(R.id.fanSlider).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        click(R.id.airManagementButton);
    }

    @Test
    public void airManagementSwitchesResetsAndScentPeriod() {
        // With no scent module fitted the purifier answers 6o with MOD=1,0, which must disable the
        // scenting button.
        purifier.scentFitted = false;
        launchConnected();
        click(R.id.airManagementButton);
        run(3000);
        // Opening the tab must ask for the ionizer, scent and lamp settings (6a), the status with
        // counters (6b) and the fitted modules (6o).
        assertTrue(purifier.commands.containsAll(List.of("6a", "6b", "6o")));
        assertFalse(view(R.id.airScentingButton).isEnabled());
        click(R.id.ionizerButton);
        run(2000);
        assertEquals(1, purifier.ion);
        assertTrue(((ToggleButton) view(R.id.ionizerButton)).isSelected());

        // The lamp reset goes through a confirm dialog titled Reset. After it, the purifier's lamp
        // counter is 0 and so is the slider.
        click(R.id.uvLampResetButton);
        AlertDialog confirm = dialog();
        assertEquals("Reset", shadowOf(confirm).getTitle().toString());
        press(confirm, DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, purifier.uvCount);
        assertEquals(0, ((CircularSeekBar) view(R.id.uvLampSlider)).getProgress());

        click(R.id.airScentingPeriodButton);
        AlertDialog period = dialog();
        ((Spinner) period.findViewById(R.id.airScentingSpinner)).setSelection(9);
        press(period, DialogInterface.BUTTON_POSITIVE);
        run(2000);
        assertEquals(50, purifier.scentPeriod);
        assertEquals("BY 50 MINS", text(R.id.airScentingPeriodButton));
    }

    @Test
    public void lightsTabColourSlidersMoodsAndRainbow() {
        launchConnected();
        click(R.id.lightsButton);
        // The purifier starts with rgb at 1, so the grayscale button starts selected; a 3c write
        // later toggles rgb to 0.
        assertTrue(((ToggleButton) view(R.id.grayscaleModeButton)).isSelected());
        drag(view(R.id.redSlider), 0.5);
        assertEquals(10, purifier.red);
        click(R.id.deepSeaButton);
        // A mood sets all three colours in one 3a write of red, green and blue.
        assertTrue(purifier.commands.contains("3a0,3,20"));
        click(R.id.deepSeaButton);
        click(R.id.niagaraDewButton);
        run(40000);
        assertTrue(purifier.blue <= 9);
        click(R.id.niagaraDewButton);
        click(R.id.rainbowButton);
        // Rainbow toggles the purifier's demo flag through 3d, on with one click and off with the
        // next.
        assertEquals(1, purifier.demo);
        click(R.id.rainbowButton);
        assertEquals(0, purifier.demo);
        click(R.id.grayscaleModeButton);
        assertEquals(0, purifier.rgb);
        assertFalse(((ToggleButton) view(R.id.grayscaleModeButton)).isSelected());
    }

    @Test
    public void schedulerSavesNightLightsModeAndClock() {
        launchConnected();
        click(R.id.schedulerButton);
        run(2000);
        // The purifier's night start of 21:00 must show in 12-hour form as 09:00 PM, and its day
        // start of 7:00 as 07:00.
        assertEquals("09:00", text(R.id.nightStartTime));
        assertEquals("PM", text(R.id.nightStartTimeModeIndicator));
        assertEquals("07:00", text(R.id.nightEndTime));
        click(R.id.localHourSetButton);
        run(2000);
        // 4n carries the night hour and minute, then the day hour and minute; setting also writes
        // the clock with a 4t.
        assertTrue(purifier.commands.contains("4n21,0,7,0"));
        assertTrue(purifier.commands.stream().anyMatch(c -> c.startsWith("4t")));
        click(R.id.topLightsButton);
        // Top lights must set the night dim level to 4 through a 4l write.
        assertEquals(4, purifier.nightDim);
        assertTrue(view(R.id.nightModeSwitch).isShown());
        click(R.id.nightModeSwitch);
        assertEquals(0, purifier.nightMode);
        // Turning night mode off (4m with 0) must disable the range slider.
        assertFalse(view(R.id.schedulerRangeSlider).isEnabled());
        // The hour mode must be kept when the user leaves the scheduler tab and comes back.
        click(R.id.hourModeButton);
        click(R.id.fanSensorButton);
        click(R.id.schedulerButton);
        assertTrue(((ToggleButton) view(R.id.hourModeButton)).isSelected());
        // The night hour is changed on the purifier itself, so reopening the tab must read the
        // schedule back, and 6s and 4n are the only replies that carry NGT.
        purifier.nightH = 2;
        click(R.id.fanSensorButton);
        click(R.id.schedulerButton);
        run(2000);
        assertEquals("02:00", text(R.id.nightStartTime));
        click(R.id.localHourSetButton);
        assertTrue(purifier.commands.contains("4n2,0,7,0"));
    }

    @Test
    public void showModeRunsRainbowWhileOpen() {
        launchConnected();
        click(R.id.showModeButton);
        // Show mode switches demo on while it is open, and leaving for the fan tab switches it
        // off.
        assertEquals(1, purifier.demo);
        View show = ((ViewGroup) view(R.id.mainContainer)).getChildAt(0);
        assertTrue(show instanceof ShowView);
        assertNotNull(view(R.id.showView));
        // The show view must take the touch, so dispatchTouchEvent returns true.
        assertTrue(show.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 20, 0)));
        click(R.id.fanSensorButton);
        assertEquals(0, purifier.demo);
    }

    @Test
    public void deviceOptionsAutoconnectForgetAndBack() {
        launchConnected();
        click(R.id.lightsButton);
        ListView list = openOptions();
        // With one known device its row is selected, and switching autoconnect off must be stored
        // as 0.
        assertTrue(((ToggleButton) row(list, R.id.singleDeviceButton)).isSelected());
        row(list, R.id.autoconnectSwitch).performClick();
        run(500);
        assertEquals(0, known().get(0).getAutoconnect());
        row(list, R.id.forgetDeviceButton).performClick();
        run(500);
        // Forgetting asks for confirmation, then removes the device from the store and closes the
        // link. OK returns to the tab that was open before, the lights tab.
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(known().isEmpty());
        assertFalse(purifier.isConnected());
        click(R.id.okButton);
        assertTrue(((ToggleButton) view(R.id.lightsButton)).isSelected());
    }

    @Test
    public void renameStoresAndShowsNewName() {
        launchConnected();
        ListView list = openOptions();
        row(list, R.id.renameButton).performClick();
        run(500);
        ((EditText) view(R.id.renamePrompt)).setText("Kitchen");
        click(R.id.renameOkButton);
        // The app sends only the new name. The purifier adds the SOL prefix and renames its
        // Bluetooth device, and the app must show and store that result.
        assertEquals("SOL Kitchen", purifier.name);
        assertEquals("SOL Kitchen", text(R.id.connectedDeviceButton));
        assertEquals("SOL Kitchen", known().get(0).getName());
        assertEquals("Rename success!", shadowOf(dialog()).getTitle().toString());
    }

    @Test
    public void changePinStoresNewPin() {
        launchConnected();
        ListView list = openOptions();
        row(list, R.id.changePinButton).performClick();
        run(500);
        ((EditText) view(R.id.pinChangePrompt)).setText("4321");
        click(R.id.pinChangeOkButton);
        // The purifier accepts a new PIN of 1 to 6 digits, and the app must store it too.
        assertEquals(4321, purifier.pin);
        assertEquals(4321, new DevicesDS(app).getDevicePin(SERIAL));
        assertEquals("PIN change success!", shadowOf(dialog()).getTitle().toString());
    }

    @Test
    public void userGuideOpensStepsBackAndCloses() {
        purifier.on = false;
        launch();
        click(R.id.userGuideButton);
        WebView help = view(R.id.helpWebView);
        assertTrue(view(R.id.helpContainer).isShown());
        assertTrue(help.getUrl().endsWith("help/Welcome.html"));
        // Two history entries let the WebView go back, so the first back press stays in the guide
        // on the welcome page, and the second, with no history left, closes it.
        shadowOf(help).pushEntryToHistory(help.getUrl());
        shadowOf(help).pushEntryToHistory("file:///android_asset/help/guide.html");
        click(R.id.helpBackButton);
        assertTrue(view(R.id.helpContainer).isShown());
        assertTrue(help.getUrl().endsWith("help/Welcome.html"));
        click(R.id.helpBackButton);
        assertFalse(view(R.id.helpContainer).isShown());
        assertTrue(view(R.id.appStatusButton).isShown());
    }

    @Test
    public void trialModeOpensTabsWithoutDevice() {
        purifier.on = false;
        launch();
        // Trial mode opens the tabs with no purifier connected.
        click(R.id.trialModeButton);
        assertTrue(((ToggleButton) view(R.id.fanSensorButton)).isSelected());
        click(R.id.airManagementButton);
        assertNotNull(view(R.id.ionizerButton));
        assertFalse(view(R.id.welcomeContainer).isShown());
    }

    @Test
    public void connectionLostReturnsToWelcomeAndReconnects() {
        launchConnected();
        // Switching off drops the link with status 8 and stops advertising. The app must fall back
        // to the welcome screen and scan again.
        purifier.switchOff();
        run(1000);
        assertTrue(view(R.id.welcomeContainer).isShown());
        assertFalse(view(R.id.schedulerButton).isEnabled());
        assertTrue(scanning());
        purifier.switchOn();
        untilConnected();
        assertTrue(purifier.isConnected());
        assertEquals("SOL Purifier", text(R.id.connectedDeviceButton));
        assertEquals(1, purifier.openLinks);
    }

    @Test
    public void backgroundStopsReconnectingUntilResumed() {
        launchConnected();
        // A pause followed by a resume must leave reconnecting on, but a pause alone must stop
        // scanning for the lost purifier.
        controller.pause();
        controller.resume();
        purifier.switchOff();
        run(1000);
        assertTrue(scanning());
        purifier.switchOn();
        untilConnected();
        controller.pause();
        purifier.switchOff();
        run(1000);
        assertFalse(scanning());
        controller.stop().destroy();
        // A prefix match also catches nested and anonymous receivers of NewHomeActivity, whose
        // class names begin with its own.
        assertTrue(shadowOf(app.getApplication()).getRegisteredReceivers().stream()
                .noneMatch(r -> r.getBroadcastReceiver().getClass().getName().startsWith(NewHomeActivity.class.getName())));
    }

    @Test
    public void crashReportIsPostedWithStackTraceAndLog() throws Exception {
        launchConnected();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        assertTrue(handler instanceof SolUncaughtExceptionHandler);
        SecurityManager previous = System.getSecurityManager();
        // If the handler calls System.exit, checkExit throws instead, so the test JVM keeps
        // running. The empty checkPermission lets every other check pass.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit");
            }

            @Override
            public void checkPermission(Permission perm) {
            }
        });
        try {
            handler.uncaughtException(Thread.currentThread(), new IllegalStateException("broken fan"));
        } catch (SecurityException expected) {
        } finally {
            System.setSecurityManager(previous);
        }
        // The handler must start ExceptionActivity with the report in the stacktrace extra.
        Intent crash = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ExceptionActivity.class.getName(), crash.getComponent().getClassName());
        String report = crash.getStringExtra("stacktrace");
        assertTrue(report.contains("broken fan"));
        // onDescriptorWrite is not on the thrown exception's call stack, which runs through the
        // test, so it must come from the log the report carries.
        assertTrue(report.contains("onDescriptorWrite"));

        ReportServer server = new ReportServer();
        try {
            // The reporturl extra points the activity at a local server. The loop waits in real
            // time, up to 50 × 100 ms, for the post to arrive.
            crash.putExtra("reporturl", server.url());
            Robolectric.buildActivity(ExceptionActivity.class, crash).setup();
            press(dialog(), DialogInterface.BUTTON_POSITIVE);
            for (int i = 0; i < 50 && server.reports.isEmpty(); i++)
                Thread.sleep(100);
            assertEquals(report, server.reports.get(0));
        } finally {
            server.stop();
        }
    }
}

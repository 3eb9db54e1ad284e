/*
 * Checks what the app does when the purifier refuses a request or there is no link: a cancelled
 * PIN prompt, a request refused while locked, empty input, a write with no connection, and
 * firmware too old for direct fan levels.
 */
package com.zaltefen.SolAndroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.ListView;

import com.zaltefen.SolAndroid.Database.DevicesDS;

import org.junit.Test;

/** The paths where the device or the link says no. */
public class RefusalsTest extends AppTest {

    @Test
    public void cancelledPinPromptStopsAutoconnectAndReturnsToWelcome() {
        purifier.asksPin = true;
        launchConnected();
        // Cancelling the PIN prompt must drop the link and go back to the welcome screen before
        // any power write (1p) is sent.
        press(dialog(), DialogInterface.BUTTON_NEGATIVE);
        run(3000);
        assertFalse(purifier.isConnected());
        assertTrue(view(R.id.welcomeContainer).isShown());
        assertFalse(view(R.id.fanSensorButton).isEnabled());
        assertFalse(purifier.commands.contains("1p"));
    }

    @Test
    public void refusedAskForPinRequestIsSentAgainAfterThePin() {
        launchConnected();
        ListView list = openOptions();
        // The connect-time 5p0 does not match PIN 1234, so the purifier stays locked, refuses 5a1
        // with PNR=0 and remembers the refusal. The right PIN then unlocks it and also gets PNR=1,
        // so the app must send 5a1 a second time.
        row(list, R.id.askForPinSwitch).performClick();
        run(1000);
        assertFalse(purifier.asksPin);
        AlertDialog prompt = dialog();
        ((EditText) prompt.findViewById(R.id.pinPrompt)).setText("1234");
        press(prompt, DialogInterface.BUTTON_POSITIVE);
        assertTrue(purifier.asksPin);
        assertEquals(2, purifier.commands.stream().filter("5a1"::equals).count());
        assertEquals(1234, new DevicesDS(app).getDevicePin(JobsTest.SERIAL));
    }

    @Test
    public void emptyRenameAndEmptyPinChangeAreRefused() {
        launchConnected();
        ListView list = openOptions();
        row(list, R.id.renameButton).performClick();
        run(500);
        // An empty name and an empty PIN are refused: the titled prompt comes back, and neither
        // the name shown nor the purifier's PIN changes.
        click(R.id.renameOkButton);
        assertEquals("Device rename", shadowOf(dialog()).getTitle().toString());
        assertEquals("SOL Purifier", text(R.id.connectedDeviceButton));

        list = openOptions();
        row(list, R.id.changePinButton).performClick();
        run(500);
        click(R.id.pinChangeOkButton);
        assertEquals("PIN change", shadowOf(dialog()).getTitle().toString());
        assertEquals(1234, purifier.pin);
    }

    @Test
    public void writeWithoutConnectionWarnsAndScansAgain() {
        purifier.on = false;
        launch();
        click(R.id.trialModeButton);
        view(R.id.powerButton).performClick();
        run(200);
        assertEquals("Bluetooth connection lost. Reconnecting...", text(R.id.globalNotification));
        assertTrue(view(R.id.globalNotification).isShown());
        assertTrue(scanning());
    }

    @Test
    public void oldFirmwareStepsTheFanInsteadOfSettingIt() {
        // At firmware 20 the app must step the fan with 1u writes, each raising the purifier's
        // level by one from 3, and never send 1f.
        purifier.firmware = 20;
        launchConnected();
        drag(view(R.id.fanSlider), 0.75);
        assertTrue(purifier.commands.contains("1u"));
        assertFalse(purifier.commands.stream().anyMatch(c -> c.startsWith("1f")));
        assertEquals(5, purifier.fanLevel);
    }
}

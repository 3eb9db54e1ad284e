/*
 * Checks SolAPI's reply path end to end. Raw notification bytes are broadcast as BLE_RECEIVE, then
 * framed and parsed, and the test reads both SolEntity and the actions SolAPI broadcasts.
 */
package com.zaltefen.SolAndroid.Communication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.zaltefen.SolAndroid.Helpers.SolConstants;
import com.zaltefen.SolAndroid.Helpers.SolEntity;
import com.zaltefen.SolAndroid.host.AndroidHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.stream.Collectors;

/** Replies reach SolAPI as BLE notifications, set the entity and are announced. */
@RunWith(RobolectricTestRunner.class)
public class SolAPITest {
    private final Application app = RuntimeEnvironment.getApplication();

    private List<String> announced(String... notifications) {
        // Both services are made bindable so that SolAPI's receiver is live before any
        // notification is sent.
        AndroidHost.bindable(BLEConnection.class);
        AndroidHost.bindable(SolAPI.class);
        AndroidHost.run(100);
        // Counting first skips the broadcasts made during startup.
        int before = shadowOf(app).getBroadcastIntents().size();
        for (String n : notifications)
            app.sendBroadcast(new Intent(SolConstants.BLE_RECEIVE)
                    .putExtra(SolConstants.BLE_PACKET, n.getBytes(StandardCharsets.US_ASCII)));
        AndroidHost.run(100);
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        return sent.subList(before, sent.size()).stream().map(Intent::getAction)
                .filter(a -> !a.equals(SolConstants.BLE_RECEIVE)).collect(Collectors.toList());
    }

    @Test
    public void repliesSetTheEntityAndSendTheirBroadcast() {
        // MOD=1,0 is split over two notifications to show a reply joined across them; nine replies
        // give eight actions because TIM sends none.
        List<String> actions = announced("RGB=3,4,5\r\n\rMOD=1,", "0\r\n\rCNT=7,8,9\r\n\rNGT=22,30\r\n\r",
                "TIM=10,15\r\n\rAQV=412\r\n\rASK=1\r\n\rPNR=0\r\n\rREN=0\r\n\r");
        SolEntity e = SolEntity.getInstance();
        assertEquals(List.of(3, 4, 5), List.of(e.getRgbValues().get("R"), e.getRgbValues().get("G"), e.getRgbValues().get("B")));
        assertTrue(e.isIonEnabled());
        assertFalse(e.isScentEnabled());
        assertEquals(List.of(7, 8, 9), List.of(e.getUvCount(), e.getOperatingHours(), e.getWaterCount()));
        assertEquals(22, (int) e.getNightSettings().get("H"));
        assertEquals(15, (int) e.getTimeSettings().get("M"));
        assertEquals(412, e.getAqsValue());
        assertTrue(e.isAskPin());
        // The order follows the replies; PNR=0 and REN=0 select the rejected and failed actions.
        assertEquals(List.of(SolConstants.NEW_RGB_VALUE, SolConstants.GUI_UPDATE, SolConstants.GUI_UPDATE,
                SolConstants.SETTINGS_UPDATE, SolConstants.NEW_AQS_VALUE, SolConstants.PIN_ASK_RESPONSE,
                SolConstants.PIN_ASK_REQUEST_REJECTED, SolConstants.RENAME_FAILED), actions);
    }
}

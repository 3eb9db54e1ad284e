/*
 * Fixes how DevicesDS keeps known devices across calls. The autoconnect flag, the PIN and the name
 * survive addDevice being called again for the same serial, and deleting removes only the given
 * serial.
 */
package com.zaltefen.SolAndroid.Database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zaltefen.SolAndroid.Helpers.SolDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DevicesDSTest {
    private final DevicesDS ds = new DevicesDS(RuntimeEnvironment.getApplication());

    private static SolDevice device(String serial, int autoconnect) {
        SolDevice d = new SolDevice();
        d.setName("SOL " + serial);
        d.setSolSerial(serial);
        d.setAutoconnect(autoconnect);
        return d;
    }

    @Test
    public void knownDevicesKeepAutoconnectPinAndName() {
        ds.addDevice(device("SOLAAAAAA", 0));
        // A freshly added device counts as autoconnect whatever its own flag. setAutoconnect with
        // a device whose flag is 1 turns it off, and adding it again leaves it off.
        assertTrue(ds.isAutoconnectDevice("SOLAAAAAA"));
        ds.setAutoconnect(device("SOLAAAAAA", 1));
        assertFalse(ds.isAutoconnectDevice("SOLAAAAAA"));
        ds.addDevice(device("SOLAAAAAA", 0));
        assertFalse(ds.isAutoconnectDevice("SOLAAAAAA"));
        assertEquals(0, ds.getAutoconnectDevices().size());

        // A PIN that was never set reads as 0, and a set PIN outlives a repeated addDevice.
        assertEquals(0, ds.getDevicePin("SOLAAAAAA"));
        ds.setPinForDevice("SOLAAAAAA", 987654);
        ds.addDevice(device("SOLAAAAAA", 0));
        assertEquals(987654, ds.getDevicePin("SOLAAAAAA"));

        ds.renameDevice("SOLAAAAAA", "SOL Hall");
        assertEquals("SOL Hall", ds.getDevices().get(0).getName());
    }

    @Test
    public void deleteForgetsOnlyThatDevice() {
        ds.addDevice(device("SOLAAAAAA", 0));
        ds.addDevice(device("SOLBBBBBB", 0));
        // deleteDevice returns the number of rows removed: 1 the first time, 0 once the serial is
        // gone.
        assertEquals(1, ds.deleteDevice("SOLAAAAAA"));
        assertEquals(0, ds.deleteDevice("SOLAAAAAA"));
        assertEquals("SOLBBBBBB", ds.getDevices().get(0).getSolSerial());
        assertEquals(1, ds.getDevices().size());
    }
}

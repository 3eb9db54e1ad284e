// Part of the purifier stand-in: its GATT connection, as a Robolectric shadow of BluetoothGatt.
package com.zaltefen.SolAndroid.host;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Part of the purifier stand-in: the app's GATT connection to it, as Android's stack behaves.
 * Each call returns at once and its callback follows on the main looper; a read asked while one
 * is pending is refused.
 */
@Implements(BluetoothGatt.class)
public class PurifierGatt extends ShadowBluetoothGatt {
    @RealObject
    private BluetoothGatt gatt;
    private List<BluetoothGattService> services = new ArrayList<>();
    private boolean reading, closed;

    private Purifier purifier() {
        return Purifier.current;
    }

    private void post(Runnable callback) {
        purifier().handler.post(() -> {
            if (!closed)
                callback.run();
        });
    }

    @Implementation
    protected boolean discoverServices() {
        if (purifier().gatt != gatt)
            return false;
        services = purifier().services();
        post(() -> getGattCallback().onServicesDiscovered(gatt, BluetoothGatt.GATT_SUCCESS));
        return true;
    }

    @Implementation
    protected List<BluetoothGattService> getServices() {
        return services;
    }

    @Implementation
    protected BluetoothGattService getService(UUID uuid) {
        for (BluetoothGattService s : services)
            if (s.getUuid().equals(uuid))
                return s;
        return null;
    }

    @Implementation
    protected boolean setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enable) {
        return purifier().gatt == gatt;
    }

    @Implementation
    protected boolean readCharacteristic(BluetoothGattCharacteristic characteristic) {
        if (reading || purifier().gatt != gatt)
            return false;
        reading = true;
        post(() -> {
            reading = false;
            getGattCallback().onCharacteristicRead(gatt, characteristic, BluetoothGatt.GATT_SUCCESS);
        });
        return true;
    }

    /**
     * Android's BluetoothGatt refuses a descriptor or characteristic write while another request
     * is still pending, but this stub checks only for a pending read of its own. Writes here are
     * accepted at any time, even while a read is waiting for its callback.
     */
    @Implementation
    protected boolean writeDescriptor(BluetoothGattDescriptor descriptor) {
        if (purifier().gatt != gatt)
            return false;
        post(() -> getGattCallback().onDescriptorWrite(gatt, descriptor, BluetoothGatt.GATT_SUCCESS));
        return true;
    }

    @Implementation
    protected boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        if (purifier().gatt != gatt)
            return false;
        byte[] value = characteristic.getValue().clone();
        post(() -> getGattCallback().onCharacteristicWrite(gatt, characteristic, BluetoothGatt.GATT_SUCCESS));
        purifier().write(gatt, value);
        return true;
    }

    @Implementation
    protected void disconnect() {
        if (purifier().gatt == gatt)
            purifier().dropLink(gatt, BluetoothGatt.GATT_SUCCESS);
    }

    @Implementation
    protected void close() {
        if (!closed)
            purifier().openLinks--;
        closed = true;
        if (purifier().gatt == gatt)
            purifier().gatt = null;
    }
}

/*
 * Holds one device's identity fields and a connection handle. It is Serializable so it can travel
 * in intents or bundles, with the BluetoothDevice left out.
 */
package com.zaltefen.SolAndroid.Helpers;

import android.bluetooth.BluetoothDevice;

import java.io.Serializable;

/*
 * One purifier: what the scan, the device information service and the known devices table tell of it
 */
public class SolDevice implements Serializable {

    /**
     * Plain strings with no checks; solSerial is the key that DevicesDS and SolAPI use to look a
     * device up.
     */
    private String name, solSerial, bleSerial, typeId, manufacturer, modelNumber, firmwareVersion;
    /**
     * 1 when the device should be reconnected automatically and 0 otherwise, as SolAPI sets it.
     */
    private int autoconnect;
    // Not serializable; stays with this process only
    private transient BluetoothDevice deviceObject;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getAutoconnect() {
        return autoconnect;
    }

    public void setAutoconnect(int autoconnect) {
        this.autoconnect = autoconnect;
    }

    public String getSolSerial() {
        return solSerial;
    }

    public void setSolSerial(String solSerial) {
        this.solSerial = solSerial;
    }

    /**
     * No setter, so bleSerial stays null on objects built with the setters alone.
     */
    public String getBleSerial() {
        return bleSerial;
    }

    public String getTypeId() {
        return typeId;
    }

    public void setTypeId(String typeId) {
        this.typeId = typeId;
    }

    public String getManufacturer() {
        return manufacturer;
    }

    public void setManufacturer(String manufacturer) {
        this.manufacturer = manufacturer;
    }

    public String getModelNumber() {
        return modelNumber;
    }

    public void setModelNumber(String modelNumber) {
        this.modelNumber = modelNumber;
    }

    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    /**
     * null after the object is deserialized, since the field is transient.
     */
    public BluetoothDevice getDeviceObject() {
        return deviceObject;
    }

    public void setDeviceObject(BluetoothDevice deviceObject) {
        this.deviceObject = deviceObject;
    }
}

/*
 * Defines constants shared by the app: the broadcast action names, the keys for the extras
 * attached to those broadcasts, the UUIDs that identify the peripheral's service, characteristic
 * and descriptor, the expected peripheral name and a request code. Each value sits in a static
 * final field that is assigned once when the class loads. The String and int fields are
 * compile-time constants, so Java copies their values into every class that uses them, and a
 * changed value takes effect there only after those classes are recompiled.
 */
package com.zaltefen.SolAndroid.Helpers;

import java.util.UUID;

/*
 * SolConstants class contains various static values
 */

public class SolConstants {

    /*
     * Debugging tag
     */
    public static final String TAG = "com.zaltefen.SolAndroid.Logger";

    /*
     * Broadcast events
     */
    public static final String BLE_RECEIVE = "com.zaltefen.SolAndroid.BLE_RECEIVE";
    /**
     * Each action name here is the package prefix followed by the field's own name, for example
     * GUI_UPDATE maps to "com.zaltefen.SolAndroid.GUI_UPDATE". A new action should follow the same
     * pattern so that no two fields share a value, because a listener matching on the string could
     * not tell two identical actions apart.
     */
    public static final String BLE_COMMAND = "com.zaltefen.SolAndroid.BLE_COMMAND";
    public static final String BLE_GET_INFO = "com.zaltefen.SolAndroid.BLE_GET_INFO";
    public static final String BLE_SEND_INFO = "com.zaltefen.SolAndroid.BLE_SEND_INFO";
    public static final String NEW_AQS_VALUE = "com.zaltefen.SolAndroid.NEW_AQS_VALUE";
    public static final String NEW_DEM_VALUE = "com.zaltefen.SolAndroid.NEW_DEM_VALUE";
    public static final String NEW_SCR_VALUE = "com.zaltefen.SolAndroid.NEW_SCR_VALUE";
    public static final String NEW_CBL_VALUE = "com.zaltefen.SolAndroid.NEW_CBL_VALUE";
    public static final String NEW_RGB_VALUE = "com.zaltefen.SolAndroid.NEW_RGB_VALUE";
    public static final String BLE_PACKET = "com.zaltefen.SolAndroid.BLE_PACKET";
    public static final String BLE_SEND_ARRAY = "com.zaltefen.SolAndroid.BLE_SEND_ARRAY";
    public static final String WRITE_LOG = "com.zaltefen.SolAndroid.WRITE_LOG";
    public static final String UNCAUGHT_EXCEPTION = "com.zaltefen.SolAndroid.UNCAUGHT_EXCEPTION";
    public static final String PIN_ACCEPTED = "com.zaltefen.SolAndroid.PIN_ACCEPTED";
    public static final String PIN_REJECTED = "com.zaltefen.SolAndroid.PIN_REJECTED";
    public static final String PIN_INIT = "com.zaltefen.SolAndroid.PIN_INIT";
    public static final String PIN_CHANGE_ACCEPTED = "com.zaltefen.SolAndroid.PIN_CHANGE_ACCEPTED";
    public static final String PIN_CHANGE_REJECTED = "com.zaltefen.SolAndroid.PIN_CHANGE_REJECTED";
    public static final String BLE_CONNECTION_STARTED = "com.zaltefen.SolAndroid.BLE_CONNECTION_STARTED";
    public static final String LOG_CONTENT = "com.zaltefen.SolAndroid.LOG_CONTENT";
    public static final String PIN_ASK_REQUEST_ACCEPTED = "com.zaltefen.SolAndroid.PIN_ASK_REQUEST_ACCEPTED";
    public static final String PIN_ASK_REQUEST_REJECTED = "com.zaltefen.SolAndroid.PIN_ASK_REQUEST_REJECTED";
    public static final String PIN_ASK_RESPONSE = "com.zaltefen.SolAndroid.PIN_ASK_RESPONSE";
    public static final String BLE_SCAN_STARTED = "com.zaltefen.SolAndroid.BLE_SCAN_STARTED";
    public static final String BLE_SCAN_FINISHED = "com.zaltefen.SolAndroid.BLE_SCAN_FINISHED";
    public static final String HIDE_CONNECT_DIALOG = "com.zaltefen.SolAndroid.HIDE_CONNECT_DIALOG";
    public static final String RENAME_SUCCESS = "com.zaltefen.SolAndroid.RENAME_SUCCESS";
    public static final String RENAME_FAILED = "com.zaltefen.SolAndroid.RENAME_FAILED";
    public static final String DEVICE_INFO = "com.zaltefen.SolAndroid.DEVICE_INFO";
    public static final String ON_WRITE_CHARACTERISTIC = "com.zaltefen.SolAndroid.ON_WRITE_CHARACTERISTIC";
    public static final String GUI_DISCONNECT = "com.zaltefen.SolAndroid.GUI_DISCONNECT";
    public static final String SETTINGS_UPDATE = "com.zaltefen.SolAndroid.SETTINGS_UPDATE";
    public static final String GUI_UPDATE = "com.zaltefen.SolAndroid.GUI_UPDATE";
    public static final String BLE_CONNECTED = "com.zaltefen.SolAndroid.BLE_CONNECTED";
    public static final String BLE_DISCONNECTED = "com.zaltefen.SolAndroid.BLE_DISCONNECTED";
    /**
     * RECARRAY follows the same prefix-plus-name pattern as the other actions, so its string is
     * distinct from BLE_RECEIVE and BLE_PACKET even though all three concern incoming data.
     */
    public static final String RECARRAY = "com.zaltefen.SolAndroid.RECARRAY";


    /*
     * BLE broadcast events
     */
    public static final String ACTION_READ_REMOTE_RSSI = "com.zaltefen.SolAndroid.ACTION_READ_REMOTE_RSSI";
    /**
     * These action names also use the package prefix. They differ from the general events above,
     * for example ACTION_GATT_CONNECTED versus BLE_CONNECTED, so a listener for one never receives
     * the other.
     */
    public static final String ACTION_START_SCAN = "com.zaltefen.SolAndroid.ACTION_START_SCAN";
    public static final String ACTION_STOP_SCAN = "com.zaltefen.SolAndroid.ACTION_STOP_SCAN";
    public static final String ACTION_GATT_CONNECTED = "com.zaltefen.SolAndroid.ACTION_GATT_CONNECTED";
    public static final String ACTION_GATT_DISCONNECTED = "com.zaltefen.SolAndroid.ACTION_GATT_DISCONNECTED";
    public static final String ACTION_GATT_SERVICES_DISCOVERED = "com.zaltefen.SolAndroid.ACTION_GATT_SERVICES_DISCOVERED";
    public static final String ACTION_DATA_AVAILABLE = "com.zaltefen.SolAndroid.ACTION_DATA_AVAILABLE";
    public static final String ACTION_DATA_WRITE = "com.zaltefen.SolAndroid.ACTION_DATA_WRITE";
    public static final String GATT_FAILURE = "com.zaltefen.SolAndroid.GATT_FAILURE";
    public static final String ACTION_GATT_CONNECTION_STATE_ERROR = "com.zaltefen.SolAndroid.ACTION_GATT_CONNECTION_STATE_ERROR";
    public static final String ACTION_DESCRIPTOR_WRITE = "com.zaltefen.SolAndroid.ACTION_DESCRIPTOR_WRITE";
    public static final String ACTION_DEVICE_DISCOVERED = "com.zaltefen.SolAndroid.ACTION_DEVICE_DISCOVERED";


    /*
     * Broadcast events extra parameters names
     */

    //BLE
    public static final String GATT_STATUS = "gattStatus";
    /**
     * Extra keys are short names without the package prefix. They only need to be unique among the
     * extras of a single broadcast, so reusing a key such as "device" within one event would
     * overwrite the earlier value.
     */
    public static final String RSSI = "rssi";
    public static final String SCAN_RECORD = "scanRecord";
    public static final String SCAN_PERIOD = "scanPeriod";
    public static final String DISCOVERED_DEVICE = "discoveredDevice";
    public static final String DEVICE = "device";
    public static final String DEVICE_ADDRESS = "deviceAddress";
    public static final String UUID_CHARACTERISTIC = "uuidCharacteristic";
    public static final String UUID_DESCRIPTOR = "uuidDescriptor";

    /*
     * Service and characteristic UUID for communication with peripheral device
     */
    public final static UUID SERVICE_UUID = UUID.fromString("0bd51666-e7cb-469b-8e4d-2742f1ba77cc");
    /**
     * UUID.fromString parses each string when the class is initialised. A malformed string throws
     * IllegalArgumentException at that point, which makes the first use of any field in this class
     * fail. Compare UUIDs with equals, not ==.
     */
    public final static UUID CHARACTERISTIC_UUID = UUID.fromString("e7add780-b042-4876-aae1-112855353cc1");
    public final static UUID CONFIG_DESCRIPTOR = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /*
     * Supported peripheral device name
     */
    public final static String DEVICE_NAME = "SoL air purifier";

    /*
     * Request bluetooth enable result constant
     */
    public final static int REQUEST_ENABLE_BT = 0;

}

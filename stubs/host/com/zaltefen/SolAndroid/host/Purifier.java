// Stand-in for the purifier, a Bluetooth LE device that can't be had here (see the class comment).
package com.zaltefen.SolAndroid.host;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;

import com.zaltefen.SolAndroid.Helpers.SolConstants;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * Stand-in for the purifier, a Bluetooth LE device that can't be had here. It advertises to the
 * app's LE scan, serves its GATT through PurifierGatt and answers the commands of
 * shared/PROTOCOL.md by the device's own rules, with notifications of at most 20 bytes.
 * Everything reaches the app on the main looper, after the call that caused it has returned.
 */
public class Purifier {
    static Purifier current;

    static final UUID INFO_SERVICE = uuid16(0x180A);
    static final UUID MANUFACTURER = uuid16(0x2A29), MODEL = uuid16(0x2A24), SERIAL = uuid16(0x2A25);

    // Settings
    public String name = "SOL Purifier";
    public String serial = "SOLA1B2C3";
    public String address = "C0:FF:EE:00:50:4C";
    public int pin = 1234;
    public boolean asksPin = false;
    public int firmware = 40;
    public boolean ionFitted = true, scentFitted = true;

    // State
    public boolean on = true;
    public int power = 1, fanLevel = 3, aqs = 0, aqv = 220;
    public int ion = 0, scent = 0, uv = 0, scentPeriod = 30, fuel = 80;
    public int uvCount = 1200, textileHours = 800, waterCount = 300;
    public int rgb = 1, demo = 0, red = 10, green = 5, blue = 12;
    public int nightH = 21, nightM = 0, dayH = 7, dayM = 0, nightDim = 0, nightMode = 1, clockH, clockM;
    public boolean unlocked;
    public int openLinks;    // GATT handles the app has opened and not closed yet
    private boolean askRefused;
    public final List<String> commands = new ArrayList<>();

    final Handler handler = new Handler(Looper.getMainLooper());
    BluetoothDevice device;
    BluetoothGatt gatt;    // the app's connection, null when none
    BluetoothGattCharacteristic solCharacteristic;

    /** Switches the purifier on and lets it advertise to the app's scans. */
    public Purifier start() {
        current = this;
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        ShadowBluetoothDevice shadow = Shadow.extract(device);
        shadow.setName(name);
        shadow.setGattConnectionInterceptor(this::connectRequested);
        handler.post(advertising);
        return this;
    }

    public void switchOff() {
        on = false;
        if (gatt != null)
            dropLink(gatt, 8);    // the link times out
    }

    public void switchOn() {
        on = true;
    }

    public boolean isConnected() {
        return gatt != null;
    }

    private final Runnable advertising = new Runnable() {
        @Override
        public void run() {
            if (current != Purifier.this)
                return;
            if (on && gatt == null) {
                ShadowBluetoothAdapter adapter = Shadow.extract(BluetoothAdapter.getDefaultAdapter());
                for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(adapter.getLeScanCallbacks()))
                    callback.onLeScan(device, -60, scanRecord());
            }
            handler.postDelayed(this, 1000);
        }
    };

    // Flags, then manufacturer data with "SOL" at bytes 10 to 12 and the serial's six characters at 13 to 18
    byte[] scanRecord() {
        byte[] record = new byte[31];
        byte[] head = {2, 0x01, 0x06, 16, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, 0, 0, 0};
        System.arraycopy(head, 0, record, 0, head.length);
        byte[] id = serial.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(id, 0, record, 10, 9);
        return record;
    }

    private void connectRequested(BluetoothGatt newGatt) {
        openLinks++;
        if (!on) {
            handler.postDelayed(() -> callback(newGatt).onConnectionStateChange(newGatt, 133, BluetoothProfile.STATE_DISCONNECTED), 5000);
            return;
        }
        gatt = newGatt;
        unlocked = false;
        askRefused = false;
        handler.post(() -> callback(newGatt).onConnectionStateChange(newGatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED));
    }

    static android.bluetooth.BluetoothGattCallback callback(BluetoothGatt gatt) {
        return ((ShadowBluetoothGatt) Shadow.extract(gatt)).getGattCallback();
    }

    void dropLink(BluetoothGatt link, int status) {
        if (link == gatt)
            gatt = null;
        unlocked = false;
        handler.post(() -> callback(link).onConnectionStateChange(link, status, BluetoothProfile.STATE_DISCONNECTED));
    }

    /** The device's GATT database: device information and the SOL service. */
    List<BluetoothGattService> services() {
        BluetoothGattService info = new BluetoothGattService(INFO_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        info.addCharacteristic(readable(MANUFACTURER, "SOL stand-in"));
        info.addCharacteristic(readable(MODEL, "SOL-ONE"));
        info.addCharacteristic(readable(SERIAL, serial));
        BluetoothGattService sol = new BluetoothGattService(SolConstants.SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        solCharacteristic = new BluetoothGattCharacteristic(SolConstants.CHARACTERISTIC_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_INDICATE,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        solCharacteristic.addDescriptor(new BluetoothGattDescriptor(SolConstants.CONFIG_DESCRIPTOR,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        sol.addCharacteristic(solCharacteristic);
        return new ArrayList<>(Arrays.asList(info, sol));
    }

    private static BluetoothGattCharacteristic readable(UUID uuid, String value) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid,
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
        c.setValue(value);
        return c;
    }

    private static UUID uuid16(int id) {
        return UUID.fromString(String.format("0000%04x-0000-1000-8000-00805f9b34fb", id));
    }

    // ******************* Commands *******************

    /** One write to the SOL characteristic: acted on, then answered as notifications. */
    void write(BluetoothGatt link, byte[] value) {
        String command = new String(value, StandardCharsets.US_ASCII);
        commands.add(command);
        StringBuilder reply = new StringBuilder();
        answer(command, reply);
        byte[] bytes = reply.toString().getBytes(StandardCharsets.US_ASCII);
        for (int i = 0; i < bytes.length; i += 20) {
            byte[] chunk = Arrays.copyOfRange(bytes, i, Math.min(bytes.length, i + 20));
            handler.post(() -> {
                if (link != gatt)
                    return;
                solCharacteristic.setValue(chunk);
                callback(link).onCharacteristicChanged(link, solCharacteristic);
            });
        }
    }

    private static void reply(StringBuilder out, String key, int... values) {
        out.append(key).append('=');
        for (int i = 0; i < values.length; i++)
            out.append(i > 0 ? "," : "").append(values[i]);
        out.append("\r\n\r");
    }

    private static int[] args(String command) {
        String text = command.substring(2);
        if (text.isEmpty())
            return new int[0];
        return Arrays.stream(text.split(",")).mapToInt(Integer::parseInt).toArray();
    }

    private void answer(String command, StringBuilder out) {
        if (command.length() < 2)
            return;
        String code = command.substring(0, 2);
        if (code.equals("5p")) {
            boolean right = command.substring(2).equals(String.valueOf(pin));
            reply(out, "PIN", right || !asksPin ? 1 : 0);
            if (right) {
                unlocked = true;
                if (askRefused)
                    reply(out, "PNR", 1);
                askRefused = false;
            }
            return;
        }
        if (asksPin && !unlocked) {
            reply(out, "PIN", 0);
            return;
        }
        int[] a;
        try {
            a = code.equals("5n") || code.equals("5c") ? new int[0] : args(command);
        } catch (NumberFormatException e) {
            return;
        }
        switch (code) {
            case "1p": power ^= 1; reply(out, "PWR", power); break;
            case "1f": fanLevel = Math.max(1, Math.min(10, a[0])); reply(out, "FAN", 136 * fanLevel); break;
            case "1u": fanLevel = Math.min(10, fanLevel + 1); reply(out, "FAN", 136 * fanLevel); break;
            case "1d": fanLevel = Math.max(1, fanLevel - 1); reply(out, "FAN", 136 * fanLevel); break;
            case "1a": aqs ^= 1; reply(out, "AQS", aqs); break;
            case "2i": ion = ionFitted ? ion ^ 1 : 0; reply(out, "ION", ion); break;
            case "2s": scent = scentFitted ? scent ^ 1 : 0; reply(out, "SCT", scent); break;
            case "2u": uv ^= 1; reply(out, "UVL", uv); break;
            case "2p": scentPeriod = a[0]; reply(out, "SCR", scentPeriod); break;
            case "2x": uvCount = 0; counters(out); break;
            case "2y": textileHours = 0; counters(out); break;
            case "2z": waterCount = 0; counters(out); break;
            case "3c": rgb ^= 1; reply(out, "CBL", rgb); break;
            case "3d": demo ^= 1; reply(out, "DEM", demo); break;
            case "3r": red = a[0]; colours(out); break;
            case "3g": green = a[0]; colours(out); break;
            case "3b": blue = a[0]; colours(out); break;
            case "3a": red = a[0]; green = a[1]; blue = a[2]; colours(out); break;
            case "4n":
                nightH = a[0]; nightM = a[1]; dayH = a[2]; dayM = a[3];
                reply(out, "NGT", nightH, nightM);
                reply(out, "DAY", dayH, dayM);
                break;
            case "4t": clockH = a[0]; clockM = a[1]; reply(out, "TIM", clockH, clockM); break;
            case "4l": nightDim = a[0]; reply(out, "DIM", nightDim); break;
            case "4m": nightMode = a[0]; reply(out, "NMD", nightMode); break;
            case "5a":
                if (!unlocked) {
                    askRefused = true;
                    reply(out, "PNR", 0);
                } else {
                    asksPin = a[0] == 1;
                    reply(out, "PNR", 1);
                    reply(out, "ASK", asksPin ? 1 : 0);
                }
                break;
            case "5c": {
                String newPin = command.substring(2);
                boolean valid = newPin.matches("[0-9]{1,6}");
                if (valid)
                    pin = Integer.parseInt(newPin);
                reply(out, "PNC", valid ? 1 : 0);
                break;
            }
            case "5n": {
                String newName = command.substring(2);
                boolean valid = !newName.isEmpty() && newName.length() <= 15;
                if (valid) {
                    name = "SOL " + newName;
                    ((ShadowBluetoothDevice) Shadow.extract(device)).setName(name);
                }
                reply(out, "REN", valid ? 1 : 0);
                break;
            }
            case "6m": run(); mainStatus(out); break;
            case "6b": run(); mainStatus(out); counters(out); break;
            case "6a":
                reply(out, "ION", ion);
                reply(out, "SCT", scent);
                reply(out, "UVL", uv);
                reply(out, "SCR", scentPeriod);
                reply(out, "FUL", fuel);
                break;
            case "6o": reply(out, "MOD", ionFitted ? 1 : 0, scentFitted ? 1 : 0); break;
            case "6l": reply(out, "CBL", rgb); reply(out, "DEM", demo); colours(out); break;
            case "6s":
                reply(out, "DAY", dayH, dayM);
                reply(out, "NGT", nightH, nightM);
                reply(out, "DIM", nightDim);
                reply(out, "NMD", nightMode);
                reply(out, "ASK", asksPin ? 1 : 0);
                break;
            case "6v": reply(out, "FWV", firmware); break;
        }
    }

    // The device runs between two status requests: the air quality moves, the counters count
    private void run() {
        aqv = 180 + (aqv * 37 + 11) % 160;
        if (power == 1) {
            textileHours++;
            waterCount++;
            uvCount += uv;
            fuel = Math.max(0, fuel - scent);
        }
    }

    private void mainStatus(StringBuilder out) {
        reply(out, "PWR", power);
        reply(out, "FAN", 136 * fanLevel);
        reply(out, "AQS", aqs);
        reply(out, "AQV", aqv);
    }

    private void counters(StringBuilder out) {
        reply(out, "CNT", uvCount, textileHours, waterCount);
    }

    private void colours(StringBuilder out) {
        reply(out, "RGB", red, green, blue);
    }
}

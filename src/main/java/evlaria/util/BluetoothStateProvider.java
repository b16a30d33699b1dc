/*
 * Static wrappers around the default BluetoothAdapter that read, test, enable and disable it. Each
 * method returns a fixed fallback instead of throwing when the device has no adapter.
 */
package evlaria.util;

import android.bluetooth.BluetoothAdapter;

import androidx.annotation.Nullable;

import evlaria.logging.BringgLog;

public class BluetoothStateProvider {

    public static int getBluetoothState() {
        final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        if (bluetoothAdapter == null) {
            // -1 stands for "no adapter". It differs from every BluetoothAdapter state constant,
            // so isBluetoothEnabled reports false.
            return -1;
        }

        return bluetoothAdapter.getState();
    }

    public static boolean isBluetoothEnabled () {
        return getBluetoothState() == BluetoothAdapter.STATE_ON;
    }

    public static void onBluetoothNotSupported() {
        BringgLog.error("BluetoothStateProvider", "Device does not support Bluetooth");
    }

    @Nullable
    public static BluetoothAdapter getBluetoothAdapter() {
        return BluetoothAdapter.getDefaultAdapter();
    }

    public static boolean isBluetoothDisabled() {
        final BluetoothAdapter bluetoothAdapter = getBluetoothAdapter();
        // No adapter counts as not disabled, so isBluetoothDisabled and isBluetoothEnabled can
        // both be false on such a device.
        if (bluetoothAdapter == null) {
            return false;
        }

        return !bluetoothAdapter.isEnabled();
    }

    public static boolean enableBluetooth() {
        final BluetoothAdapter bluetoothAdapter = getBluetoothAdapter();

        // false means either that there is no adapter or that the adapter refused the request;
        // callers can't tell which.
        if (bluetoothAdapter == null) {
            return false;
        }

        return bluetoothAdapter.enable();
    }

    public static boolean disableBluetoothAdapter() {
        final BluetoothAdapter bluetoothAdapter = getBluetoothAdapter();

        if (bluetoothAdapter == null) {
            return false;
        }

        return bluetoothAdapter.disable();
    }
}

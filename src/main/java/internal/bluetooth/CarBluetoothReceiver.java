/*
 * Reacts only to broadcasts about the device whose address matches the detector's, compared
 * ignoring case. Connect and disconnect broadcasts flip connectedToCar under the detector's
 * monitor and call the state listener only when the flag actually changes, so a repeated broadcast
 * notifies once. ACTION_FOUND is only logged.
 */
package internal.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;

import evlaria.bluetooth.CarBluetoothDetector;
import evlaria.logging.BringgLog;

/**
 * Follows ACL connect and disconnect of the selected car device and passes each change of the
 * connection to the detector's state listener. Other devices are ignored.
 */
public class CarBluetoothReceiver extends BroadcastReceiver {

    private static final String TAG = "CarBluetoothReceiver";

    @NonNull
    private final CarBluetoothDetector detector;

    public CarBluetoothReceiver(@NonNull CarBluetoothDetector detector) {
        this.detector = detector;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        // A broadcast without a device extra is dropped here, before any detector state is read.
        if (device == null || !device.getAddress().equalsIgnoreCase(detector.address)) {
            return;
        }
        String action = intent.getAction();
        // CarProfileListener checks and sets the same flag under this same monitor, so a connect
        // seen on both paths is reported once.
        synchronized (detector) {
            if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
                if (!detector.connectedToCar) {
                    detector.connectedToCar = true;
                    detector.stateListener.onCarBTDeviceConnected(device);
                }
            } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
                if (detector.connectedToCar) {
                    detector.connectedToCar = false;
                    detector.stateListener.onCarBTDeviceDisconnected();
                }
            } else if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                BringgLog.info(TAG, "car bluetooth device in range, address=" + device.getAddress());
            }
        }
    }
}

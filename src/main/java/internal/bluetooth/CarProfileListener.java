package internal.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;

import androidx.annotation.NonNull;

import evlaria.bluetooth.CarBluetoothDetector;

/**
 * Looks through the devices connected on one profile for the selected car device, marks the
 * detector connected when found, then closes the proxy.
 */
public class CarProfileListener implements BluetoothProfile.ServiceListener {

    @NonNull
    private final CarBluetoothDetector detector;

    public CarProfileListener(@NonNull CarBluetoothDetector detector) {
        this.detector = detector;
    }

    @Override
    public void onServiceConnected(int profile, BluetoothProfile proxy) {
        for (BluetoothDevice device : proxy.getConnectedDevices()) {
            if (device.getAddress().equalsIgnoreCase(detector.address)) {
                synchronized (detector) {
                    if (!detector.connectedToCar) {
                        detector.connectedToCar = true;
                        detector.stateListener.onCarBTDeviceConnected(device);
                    }
                }
                break;
            }
        }
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null) {
            adapter.closeProfileProxy(profile, proxy);
        }
    }

    @Override
    public void onServiceDisconnected(int profile) {
        // the proxy is closed right after it is read, nothing is held here
    }
}

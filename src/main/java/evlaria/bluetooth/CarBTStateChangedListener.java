package evlaria.bluetooth;

import android.bluetooth.BluetoothDevice;

import androidx.annotation.NonNull;

/**
 * Notified once {Car, No-Car} bluetooth device is connected/disconnected.
 */
public interface CarBTStateChangedListener {
    void onCarBTDeviceConnected(@NonNull BluetoothDevice device);

    /**
     * No device is passed; only the fact of disconnection is reported.
     */
    void onCarBTDeviceDisconnected();
}

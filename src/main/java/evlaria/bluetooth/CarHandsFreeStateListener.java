/*
 * Relays each car connect or disconnect event to every registered listener in turn. The
 * copy-on-write set ignores duplicate registrations and lets listeners register or unregister
 * during a dispatch without breaking the loop.
 */
package evlaria.bluetooth;

import android.bluetooth.BluetoothDevice;

import androidx.annotation.NonNull;

import evlaria.logging.BringgLog;

import java.util.concurrent.CopyOnWriteArraySet;

public class CarHandsFreeStateListener implements CarBTStateChangedListener {
    @NonNull
    public CopyOnWriteArraySet<CarBTStateChangedListener> listeners = new CopyOnWriteArraySet<>();

    @Override
    public void onCarBTDeviceConnected(@NonNull BluetoothDevice device) {
        BringgLog.info("CarHandsFreeStateListener",
                "onCarBTDeviceConnected(): deviceName=" + device.getName() + ", address=" +
                        device.getAddress());
        for(CarBTStateChangedListener listener : listeners) {
            listener.onCarBTDeviceConnected(device);
        }
    }

    @Override
    public void onCarBTDeviceDisconnected() {
        BringgLog.info("CarHandsFreeStateListener", "disconnected from car bluetooth device");
        for(CarBTStateChangedListener listener : listeners) {
            listener.onCarBTDeviceDisconnected();
        }
    }
}

package evlaria.location.activityDetection;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import evlaria.bluetooth.BluetoothDeviceProfileData;
import evlaria.bluetooth.CarBTDetectionListener;
import evlaria.bluetooth.CarBTStateChangedListener;

import java.util.ArrayList;

/**
 * The car Bluetooth (hands-free) connection: its state for activity and parking detection, and the
 * choice of the car device.
 */
public interface CarHandsFreeConnectionDataProvider {

    boolean isConnectedToCarBT();

    boolean canRelyOnCarBTDetection();

    /**
     * @return 0 when detection can't be relied on, 1 when connected, 2 when disconnected
     */
    int getCarBTConnectionState();

    void setSelectedCarBTDevice(@NonNull Context context, @Nullable BluetoothDevice device);

    void registerCarBTStateChangedListener(@NonNull CarBTStateChangedListener listener);

    void unregisterCarBTStateChangedListener(@NonNull CarBTStateChangedListener listener);

    void setCarBTDetectionListener(@Nullable CarBTDetectionListener carBTDetectionListener);

    @Nullable
    String getConnectedDeviceName();

    @NonNull
    ArrayList<BluetoothDeviceProfileData> getSortedCarBtOptionList();
}

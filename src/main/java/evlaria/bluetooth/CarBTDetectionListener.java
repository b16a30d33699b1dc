package evlaria.bluetooth;

import androidx.annotation.NonNull;

import java.util.ArrayList;

/**
 * Notified once car bt devices list detection is ready.
 */
public interface CarBTDetectionListener {
    /**
     * Also passes the listener that must receive the user's choice from this list.
     */
    void onDetectionListReady(@NonNull ArrayList<BluetoothDeviceProfileData> devices,
                              @NonNull CarBTUserSelectionListener listener);
}

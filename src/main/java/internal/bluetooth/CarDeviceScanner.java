/*
 * Reads the adapter's bonded devices on the computation executor, turns each into a
 * BluetoothDeviceProfileData holding its announced service UUIDs, sorts them, and posts the list
 * to the main thread. The detection listener receives the ranked list together with the selection
 * listener, through which the user's pick comes back. The sorting step is static, so it can be
 * called without a scanner.
 */
package internal.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.ParcelUuid;

import androidx.annotation.NonNull;

import evlaria.SDKExecutors;
import evlaria.bluetooth.BluetoothDeviceProfileData;
import evlaria.bluetooth.CarBTDetectionListener;
import evlaria.bluetooth.CarBTUserSelectionListener;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * Ranks the paired devices as car candidates off the main thread and hands the list to the
 * detection listener on the main thread, together with the listener for the user's choice.
 */
public class CarDeviceScanner {

    @NonNull
    private final SDKExecutors executors;
    @NonNull
    private final CarBTUserSelectionListener selectionListener;
    @NonNull
    private final CarBTDetectionListener detectionListener;

    public CarDeviceScanner(@NonNull SDKExecutors executors,
                            @NonNull CarBTUserSelectionListener selectionListener,
                            @NonNull CarBTDetectionListener detectionListener) {
        this.executors = executors;
        this.selectionListener = selectionListener;
        this.detectionListener = detectionListener;
    }

    public void startScan(@NonNull final BluetoothAdapter adapter) {
        // Reading the bonded devices and building the list both happen off the main thread; only
        // the listener call is posted to the main thread.
        executors.computation().execute(() -> {
            final ArrayList<BluetoothDeviceProfileData> devices = buildSortedOptionList(adapter.getBondedDevices());
            executors.mainThread().execute(() -> detectionListener.onDetectionListReady(devices, selectionListener));
        });
    }

    /**
     * Best car candidates first (see BluetoothDeviceProfileData.compareTo). A null set gives an
     * empty list.
     */
    @NonNull
    public static ArrayList<BluetoothDeviceProfileData> buildSortedOptionList(Collection<BluetoothDevice> devices) {
        // A fresh list is made on each call; once posted, it is handed over and not touched again
        // here.
        ArrayList<BluetoothDeviceProfileData> result = new ArrayList<>();
        if (devices == null) {
            return result;
        }
        for (BluetoothDevice device : devices) {
            List<UUID> profileUUIDs = new ArrayList<>();
            ParcelUuid[] uuids = device.getUuids();
            // getUuids can return null, so such a device still becomes a candidate with an empty
            // UUID list rather than being skipped.
            if (uuids != null) {
                for (ParcelUuid uuid : uuids) {
                    profileUUIDs.add(uuid.getUuid());
                }
            }
            result.add(new BluetoothDeviceProfileData(device, profileUUIDs));
        }
        Collections.sort(result);
        return result;
    }
}

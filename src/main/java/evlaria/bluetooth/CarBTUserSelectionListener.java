package evlaria.bluetooth;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Notified once end-user makes a bluetooth selection from list.
 */
public interface CarBTUserSelectionListener {
    /**
     * CarBluetoothDetector ignores a null response and stores nothing.
     */
    void onUserSelectionDone(@NonNull Context context,
                             @Nullable UserDeviceApprovalResponse response);
}

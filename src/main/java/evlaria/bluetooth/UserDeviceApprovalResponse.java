/*
 * Holds the user's answer to the car device prompt: the chosen device data, which is null when
 * none was chosen, and whether to stop asking.
 */
package evlaria.bluetooth;

import androidx.annotation.Nullable;

public class UserDeviceApprovalResponse {
    @Nullable
    public BluetoothDeviceProfileData deviceData;
    public final boolean neverAskMe;

    public UserDeviceApprovalResponse(@Nullable final BluetoothDeviceProfileData deviceData,
                                      final boolean neverAskMe) {
        this.deviceData = deviceData;
        this.neverAskMe = neverAskMe;
    }

    public boolean hasUserSelectedNeverAskMe() {
        return neverAskMe;
    }

    @Nullable
    public BluetoothDeviceProfileData getDeviceData() {
        return deviceData;
    }
}

package evlaria.device

import evlaria.models.BluetoothTrigger

/**
 * Reports the device's settings to the server. Both calls block and return whether the server
 * accepted the report.
 */
interface DeviceConfigurationReporterApi {
    fun reportDeviceConfiguration(deviceConfiguration: DeviceConfiguration): Boolean

    /** [trigger] tells what turned Bluetooth on or off, e.g. beacon scanning. */
    fun updateBluetoothState(isBluetoothTurnedOn: Boolean, trigger: BluetoothTrigger): Boolean
}

package evlaria

/**
 * Whether the device has a usable network right now, for actions that fail at once when offline
 * (e.g. starting a shift: StartShiftCallback.RESULT_CODE_DEVICE_OFFLINE).
 */
interface NetworkStateProvider {
    fun isNetworkAvailable(): Boolean
}

package evlaria.location.beacon

/**
 * The scanning API a [BeaconDetector] detects beacons with.
 */
enum class BeaconDetectionApi {
    /** Android's own Bluetooth LE scanner. */
    NATIVE
}

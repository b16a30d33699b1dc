package evlaria.location.beacon

import evlaria.logging.BringgLog
import internal.beacon.support.BeaconDetectorListener
import java.util.concurrent.ConcurrentHashMap

/**
 * Listens to the beacon detectors: keeps the last beacon seen in [beaconDetails], the detectors
 * that are connected, and hands region enter and leave to [eventListener], named by detection API.
 */
class BeaconDetectionSupervisor : BeaconDetectorListener {

    /** The last beacon that was entered; both fields are null until one is. */
    data class BeaconDetails(val beaconId: String?, val distance: Double?)

    @JvmField
    @Volatile
    var beaconDetails = BeaconDetails(null, null)

    @Volatile
    var eventListener: BeaconEventListener? = null

    val connectedDetectors: MutableSet<BeaconDetector> = ConcurrentHashMap.newKeySet()

    override fun onBeaconRegionEnter(api: BeaconDetectionApi, id: String, distance: Double?) {
        beaconDetails = BeaconDetails(id, distance)
        eventListener?.onBeaconDetected(api.name, id, distance)
    }

    override fun onBeaconRegionLeave(api: BeaconDetectionApi, id: String) {
        eventListener?.onBeaconLeft(api.name, id)
    }

    override fun onDetectorConnected(detector: BeaconDetector, api: BeaconDetectionApi) {
        connectedDetectors.add(detector)
        BringgLog.info(TAG, "detector connected, name=${detector.displayName}, api=$api")
    }

    override fun onDetectorDisconnected(detector: BeaconDetector, api: BeaconDetectionApi) {
        connectedDetectors.remove(detector)
        BringgLog.info(TAG, "detector disconnected, name=${detector.displayName}, api=$api")
    }

    private companion object {
        const val TAG = "BeaconDetectionSupervisor"
    }
}

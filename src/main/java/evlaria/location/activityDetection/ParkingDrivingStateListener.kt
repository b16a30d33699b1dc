/*
 * Receives parking and driving detections, with a string naming what triggered each one.
 */
package evlaria.location.activityDetection

interface ParkingDrivingStateListener {
    fun onParkingDetected(triggeredBy: String)
    fun onDrivingDetected(triggeredBy: String)
}

/*
 * Contract for home wifi detection. It covers building a detection result for a home, learning
 * networks for a home or one of its beacons, and starting or stopping got-home detection.
 */
package evlaria.location.home

import android.location.Location

import evlaria.location.wifi.WifiDetectionResult
import evlaria.models.Home

interface IHomeWifiDetector
{
    fun createHomeDetectionResult( home: Home, currentLocation: Location? ): WifiDetectionResult

    fun stopPlaceDetection()

    fun scheduleHomeWifiLearning( home: Home )

    fun scheduleHomeWifiLearning( beaconId: String, home: Home )

    fun startLookingForHomeWifi( home: Home, callback: DetectHomeByWifiCallback )

    fun stopLookingForHomeWifi( homeId: Long )
}

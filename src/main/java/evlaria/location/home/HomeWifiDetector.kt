/*
 * Adapts generic wifi place detection to homes. Each home and each of its beacons maps to its own
 * place id string, and detection, learning and got-home scheduling go through the inherited
 * WifiDetector methods keyed by those ids. A home whose config turns wifi detection off gets an
 * empty result or no scheduling. Detection results also carry the current location and, when
 * known, the distance to the home.
 */
package evlaria.location.home

import android.content.Context
import android.location.Location

import evlaria.location.wifi.WifiDetectionResult
import evlaria.location.wifi.WifiDetector
import evlaria.location.wifi.WifiScanHistorySerializer
import evlaria.location.wifi.db.WifiScanProvider
import evlaria.logging.BringgLog
import evlaria.models.Home
import evlaria.storage.kvs.KeyValueStorage
import evlaria.util.LocationUtil
import evlaria.util.annotations.Mockable

@Mockable
class HomeWifiDetector( context: Context,
                        keyValueStorage: KeyValueStorage,
                        wifiScanProvider: WifiScanProvider,
                        serializer: WifiScanHistorySerializer ) :
        WifiDetector( context, keyValueStorage, wifiScanProvider, serializer ), IHomeWifiDetector
{
    companion object
    {
        const val TAG = "HomeWifiDetector"
    }

    // Tries each beacon place in order and returns the first one within wifi range. With no
    // beacons, or none in range, it detects for the home place itself. For example, with beacons a
    // and b where only b is in range, b's result is returned and no later beacon is checked.
    override fun createHomeDetectionResult( home: Home, currentLocation: Location? ): WifiDetectionResult
    {
        if ( !home.homeWifiDetectionConfig.useWifiDetection() ) { return WifiDetectionResult.empty() }

        if ( home.beaconConfig.beaconIds.isEmpty() )
        {
            return detectForPlace( placeIdByHomeId( home.id ), currentLocation, home )
        }

        var result: WifiDetectionResult? = null

        for ( beaconId in home.beaconConfig.beaconIds )
        {
            val beaconResult = detectForPlace( placeIdByBeaconId( beaconId ), currentLocation, home )

            if ( beaconResult.result.isWithinWifiRange )
            {
                result = beaconResult
                break
            }
        }

        // no beacon place is in wifi range, fall back to the home place itself
        val detectionResult = result ?: detectForPlace( placeIdByHomeId( home.id ), currentLocation, home )

        BringgLog.debug( "WIFI", "DetectionResult: $detectionResult" )

        return detectionResult
    }

    // Runs the base handling first, then logs the stored network history for the place when one
    // exists.
    override fun onNetworkScanComplete( placeId: String, minScanTs: Long?, maxScanTs: Long? )
    {
        super.onNetworkScanComplete( placeId, minScanTs, maxScanTs )

        val placeNetworks = getPlaceNetworkHistory( placeId )

        if ( placeNetworks != null )
        {
            BringgLog.info( "HomeWifiDetector",
                            "found place networks, beaconId=" + placeId + ", networks=" +
                            serializer.toJsonString( placeNetworks.values ) )
        }
    }

    override fun scheduleHomeWifiLearning( home: Home )
    {
        if ( home.useWifiDetection() )
        {
            schedulePlaceWifiLearning( home.homeWifiDetectionConfig, placeIdByHomeId( home.id ) )
        }
    }

    // Learns networks for one beacon's place, gated by the owning home's config.
    override fun scheduleHomeWifiLearning( beaconId: String, home: Home )
    {
        if ( home.useWifiDetection() )
        {
            schedulePlaceWifiLearning( home.homeWifiDetectionConfig, placeIdByBeaconId( beaconId ) )
        }
    }

    // Got-home detection is always scheduled for the home place id, never for beacon places.
    override fun startLookingForHomeWifi( home: Home, callback: DetectHomeByWifiCallback )
    {
        if ( home.useWifiToDetectGotHome() )
        {
            scheduleGotHomeDetection( placeIdByHomeId( home.id ), home, callback )
        }
    }

    // Cancels by home id rather than by place id.
    override fun stopLookingForHomeWifi( homeId: Long )
    {
        removePendingGotHomeRequest( homeId )
    }

    fun Home.useWifiDetection(): Boolean
    {
        return homeWifiDetectionConfig.useWifiDetection()
    }

    fun Home.useWifiToDetectGotHome(): Boolean
    {
        return homeWifiDetectionConfig.useWifiToDetectGotHome()
    }

    // The two prefixes differ, so a beacon place and a home place never share an id; home 12 gives
    // team_location_12.
    fun placeIdByBeaconId( beaconId: String ): String
    {
        return "beacon_$beaconId"
    }

    fun placeIdByHomeId( homeId: Long ): String
    {
        return "team_location_$homeId"
    }

    private fun detectForPlace( placeId: String, currentLocation: Location?, home: Home ): WifiDetectionResult
    {
        val result = createDetectionForPlaceId( placeId, home.homeWifiDetectionConfig )

        result.setCurrentLocation( currentLocation )

        // A null location becomes -1, which skips setting the distance, so only non-negative
        // distances are recorded.
        val distance = if ( currentLocation == null ) -1.0f else LocationUtil.distanceBetween( currentLocation, home.lat, home.lng )

        if ( distance >= 0 )
        {
            result.setHomeDistance( distance )
        }

        return result
    }
}

package evlaria.location.wifi

import evlaria.location.wifi.WifiDetection.*
import evlaria.models.HomeWifiDetectionConfig
import evlaria.models.WifiNetworkScanHistory
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WifiDetectionResultTest {

    private fun scans(count: Int, ssid: String = "net", seenMillisAgo: Long = 0) = (1..count).map {
        WifiNetworkScanHistory("home", ssid, "bssid-$it", 1.0, -50.0, 0.0, 0, 0, -50.0,
            System.currentTimeMillis() - seenMillisAgo)
    }

    /** The decision for a place; by default the last scan holds one known network, none in range. */
    private fun detect(placeNetworks: Int = 1, connected: Int = 0, inRange: Int = 0, notInLevel: Int = 0,
                       lastScan: List<WifiNetworkScanHistory> = scans(1), expired: Int = 0, known: Int = 1,
                       regex: String? = null): WifiDetection {
        // the default config needs 2 networks in range and takes scans seen within the last minute
        val config = HomeWifiDetectionConfig(JSONObject().putOpt("network_name_regex", regex))
        return WifiDetectionResult("home", config, scans(placeNetworks), scans(connected), scans(inRange),
            scans(notInLevel), emptyList(), emptyList(), emptyList(), lastScan, expired, known, 0,
            null, null, null, 0).result
    }

    @Test
    fun theFirstMatchingCheckDecides() {
        assertEquals(SCANNING_UNAVAILABLE, WifiDetectionResult.empty().result)
        // a network name matching the regex wins even for a place without networks, unless it is stale
        assertEquals(MATCHING_NETWORKS_FOUND_BY_REGEX, detect(placeNetworks = 0, lastScan = scans(1, "MyHome5G"), regex = "Home"))
        assertEquals(PLACE_HAS_NO_MATCHING_NETWORKS,
            detect(placeNetworks = 0, lastScan = scans(1, "MyHome5G", seenMillisAgo = 120_000), regex = "Home"))
        assertEquals(MATCHING_CONNECTED_NETWORK_FOUND, detect(connected = 1, lastScan = emptyList()))
        assertEquals(DEVICE_SCAN_RESULTS_UNAVAILABLE, detect(lastScan = emptyList(), expired = 0))
        assertEquals(ALL_SCAN_RESULTS_OUTDATED, detect(expired = 1, known = 0))
        assertEquals(NOT_IN_RANGE_ALL_SCANNED_NETWORKS_ARE_DIFFERENT, detect(known = 0, inRange = 2))
        assertEquals(MATCHING_NETWORKS_FOUND_IN_RANGE, detect(inRange = 2))
        assertEquals(NOT_ENOUGH_MATCHING_NETWORK_FOUND_IN_RANGE, detect(inRange = 1, notInLevel = 1))
        assertEquals(MATCHING_NETWORKS_FOUND_IN_RANGE_BUT_NOT_IN_LEVEL, detect(notInLevel = 1))
        assertEquals(NOT_IN_RANGE, detect())
    }
}

package evlaria.location.wifi

import app.parsing.json.WifiDetectionSerializer
import evlaria.models.WifiNetworkScanHistory

/**
 * Writes scan histories as a JSON array, e.g. for logging what was learned about a place.
 */
open class WifiScanHistorySerializer {
    private val serializer = WifiDetectionSerializer()

    open fun toJsonString(networks: Collection<WifiNetworkScanHistory>): String =
        serializer.gson.toJson(networks, serializer.networksType)
}

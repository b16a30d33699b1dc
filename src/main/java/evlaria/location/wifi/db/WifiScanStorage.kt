/*
 * Abstracts writing scan histories and reading them per place.
 */
package evlaria.location.wifi.db

import evlaria.models.WifiNetworkScanHistory

/**
 * Storage of wifi scan histories
 */
interface WifiScanStorage {
    fun insertOrReplaceScanHistory(wifiNetworkScanHistory: WifiNetworkScanHistory)
    /**
     * A null result makes WifiScanProvider.get return null.
     */
    fun getScanHistoryByPlaceId(placeId: String): List<WifiNetworkScanHistory>?
}

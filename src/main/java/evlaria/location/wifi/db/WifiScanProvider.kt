package evlaria.location.wifi.db

import evlaria.models.WifiNetworkScanHistory
import evlaria.util.annotations.Mockable

/**
 * Provides [WifiNetworkScanHistory] models stored in the [WifiScanStorage]
 */
@Mockable
open class WifiScanProvider(open val storage: WifiScanStorage) {

        // stores the given scan histories
        open fun put(scanHistories: Collection<WifiNetworkScanHistory>) {
                scanHistories.forEach {
                        storage.insertOrReplaceScanHistory(it)
                }
        }

        // returns the place's scan histories keyed by BSSID, or null if the storage returns none
        open fun get(
                placeId: String
        ): Map<String, WifiNetworkScanHistory>? {
                // Null from storage stays null, while an empty list gives an empty map.
                val list = storage.getScanHistoryByPlaceId(placeId) ?: return null
                val map = mutableMapOf<String, WifiNetworkScanHistory>()
                list.forEach {
                        // Rows sharing a BSSID collapse into one entry, and the last in list order
                        // wins.
                        map[it.BSSID] = it
                }
                return map
        }
}

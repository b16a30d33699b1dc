/*
 * Builds a HomeWifiDetector by wrapping the scan storage in a WifiScanProvider and pairing it with
 * a new history serializer.
 */
package evlaria.location.wifi

import android.content.Context
import evlaria.location.home.HomeWifiDetector
import evlaria.location.wifi.db.WifiScanProvider
import evlaria.location.wifi.db.WifiScanStorage
import evlaria.storage.kvs.KeyValueStorage

/**
 * Creates a [HomeWifiDetector] backed by the given [KeyValueStorage] and [WifiScanStorage].
 */
object HomeWifiDetectorFactory {

        /**
         * Each call creates its own provider and serializer, so detectors from separate calls
         * share only the storages passed in.
         */
        fun createHomeWifiDetector(
                context: Context,
                keyValueStorage: KeyValueStorage,
                wifiScanStorage: WifiScanStorage
        ): HomeWifiDetector {
                val wifiScanHistorySerializer = WifiScanHistorySerializer()
                val wifiScanProvider = WifiScanProvider(wifiScanStorage)

                val homeWifiDetector =
                        HomeWifiDetector(context, keyValueStorage, wifiScanProvider, wifiScanHistorySerializer)
                return homeWifiDetector
        }
}

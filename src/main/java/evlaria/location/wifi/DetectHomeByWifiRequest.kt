/*
 * Carries the place, detection config, home id and callback for one home-by-wifi detection.
 */
package evlaria.location.wifi

import evlaria.location.home.DetectHomeByWifiCallback
import evlaria.models.WifiDetectionConfig

data class DetectHomeByWifiRequest(
        val placeId: String,
        val config: WifiDetectionConfig,
        val homeId: Long,
        val callback: DetectHomeByWifiCallback
)

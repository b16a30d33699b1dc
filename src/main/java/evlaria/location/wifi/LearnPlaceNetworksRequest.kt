/*
 * Groups the detection config, place id and timestamp for learning place networks.
 */
package evlaria.location.wifi

import evlaria.models.WifiDetectionConfig

data class LearnPlaceNetworksRequest(
        val config: WifiDetectionConfig,
        val placeId: String,
        val timestamp: Long
)

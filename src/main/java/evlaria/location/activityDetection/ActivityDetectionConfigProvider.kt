/*
 * Declares what activity detection needs from its host: a way to fetch its configuration and a way
 * to report the user's transport type.
 */
package evlaria.location.activityDetection

import evlaria.connection.NetworkResult
import evlaria.content.ResultCallback
import evlaria.models.configuration.ActivityDetectionConfig
import evlaria.models.enums.TransportType

interface ActivityDetectionConfigProvider {
    fun getActivityDetectionConfig(): ActivityDetectionConfig
    fun reportUserTransportType(transportType: TransportType, callback: ResultCallback<NetworkResult>)
}

/*
 * Reports the user's detected transport type and gets the network result back through the
 * callback.
 */
package evlaria.location.activityDetection

import evlaria.connection.NetworkResult
import evlaria.content.ResultCallback
import evlaria.models.enums.TransportType

interface TransportTypeListener {
    fun reportUserTransportType(transportType: TransportType, callback: ResultCallback<NetworkResult>)
}

/*
 * Adapts ActivityController to TransportTypeListener, the type the factory's task adapter reports
 * through, by forwarding each transport type and its callback unchanged.
 */
package evlaria.customer

import evlaria.connection.NetworkResult
import evlaria.content.ResultCallback
import evlaria.location.activityDetection.ActivityController
import evlaria.location.activityDetection.TransportTypeListener
import evlaria.models.enums.TransportType

class ActiveCustomerTransportTypeListener(val activityController: ActivityController) : TransportTypeListener {
    override fun reportUserTransportType(transportType: TransportType, callback: ResultCallback<NetworkResult>) {
        activityController.reportUserTransportType(transportType, callback)
    }
}

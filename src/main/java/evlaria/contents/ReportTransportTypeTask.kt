/*
 * Runs on the network executor and sends the transport type's value through the reporter's
 * activity API. It then posts a ReportResultDelivery to the main-thread executor, so the callback
 * gets the response there.
 */
package evlaria.contents

import evlaria.connection.NetworkResult
import evlaria.content.ResultCallback
import evlaria.models.enums.TransportType

class ReportTransportTypeTask(
        private val reporter: ActivityEventReporter,
        val type: TransportType,
        internal val callback: ResultCallback<NetworkResult>
): Runnable {
    override fun run() {
        val response = reporter.api.updateActivityChange(type.value)
        reporter.executors.mainThread().execute(ReportResultDelivery(this, response))
    }
}

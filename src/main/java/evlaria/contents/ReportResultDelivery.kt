/*
 * Posted to the main-thread executor by ReportTransportTypeTask; wraps the possibly null JSON
 * response in a NetworkResult for the task's callback.
 */
package evlaria.contents

import evlaria.connection.NetworkResult

import org.json.JSONObject

class ReportResultDelivery(
        private val task: ReportTransportTypeTask,
        private val response: JSONObject?
): Runnable {

    override fun run() {
        task.callback.onResult(NetworkResult(response))
    }
}

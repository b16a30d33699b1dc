/*
 * Implements the realtime event callback with empty handlers, so these three events are ignored.
 */
package evlaria.content

import evlaria.connection.realtime.api.RealTimeEventCallback
import org.json.JSONObject

class SdkRealtimeEventHandler : RealTimeEventCallback {

    override fun onTasksReadyToExecute() {
    }

    override fun onRouteOptimizationResult(routeOptimizationResult: JSONObject?) {
    }

    override fun onShareLogsRequest() {
    }

}

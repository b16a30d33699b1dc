package evlaria.connection.realtime.api

import org.json.JSONObject

/**
 * Realtime events meant for the host side rather than the SDK's own data.
 */
interface RealTimeEventCallback {

    fun onTasksReadyToExecute()

    /**
     * routeOptimizationResult is the event's optimization_result object, null when absent.
     */
    fun onRouteOptimizationResult(routeOptimizationResult: JSONObject?)

    fun onShareLogsRequest()
}

package evlaria.controllers.monitored_objects

import evlaria.connection.http.api.ETAApi
import evlaria.connection.http.callbacks.ResponseCallback
import evlaria.controllers.LastLocationProvider
import evlaria.location.home.HomeStateProvider
import evlaria.logging.BringgLog
import evlaria.providers.TaskProvider
import evlaria.util.Executors
import org.json.JSONObject

/**
 * Follows where the driver is heading: the waypoint being driven to, or, once there is none and no
 * open task is left, home, whose ETA is then reported to the server.
 */
class DistanceMonitor(
    private val lastLocationProvider: LastLocationProvider,
    private val homeStateProvider: HomeStateProvider,
    private val taskProvider: TaskProvider,
    private val etaApi: ETAApi,
    private val executors: Executors
) {
    /** lat and lng of the current destination, null when there is none. */
    @Volatile
    private var destination: DoubleArray? = null

    fun addDestination(lat: Double, lng: Double) {
        destination = doubleArrayOf(lat, lng)
    }

    fun removeDestination() {
        destination = null
    }

    /**
     * When the driver has no destination and no open task, reports the ETA from the last location
     * to the nearest home, as the maps service computes it. Without a location or a home, or when
     * the ETA can't be computed, nothing is sent.
     */
    fun sendETAToHomeIfNeeded() {
        if (destination != null) return
        if (taskProvider.taskList.any { !it.isDone && !it.isCanceled && it.isAccepted }) return
        val location = lastLocationProvider.lastLocation ?: return
        val home = homeStateProvider.getHomeList()
            .minByOrNull { homeStateProvider.getDistanceToHome(it, location) ?: Float.MAX_VALUE } ?: return

        executors.network().execute {
            val matrix = etaApi.calcETAToDestination(location.latitude, location.longitude, home.lat, home.lng)
            val element = matrix?.json?.optJSONArray("rows")?.optJSONObject(0)
                ?.optJSONArray("elements")?.optJSONObject(0)
            if (matrix == null || element == null) {
                BringgLog.error(TAG, "no ETA to home ${home.id}, location=$location")
                return@execute
            }
            val duration = element.optJSONObject("duration")?.optLong("value")
            val distance = element.optJSONObject("distance")?.optLong("value")
            if (duration == null || distance == null) {
                BringgLog.error(TAG, "no ETA to home ${home.id}, location=$location")
                return@execute
            }
            etaApi.sendETAToHome(duration, distance, matrix.json.toString(), false, object : ResponseCallback {
                override fun onSuccess(response: JSONObject) {
                    BringgLog.info(TAG, "ETA to home sent, duration=$duration, distance=$distance")
                }

                override fun onError(statusCode: Int, responseCode: Int, message: String?) {
                    BringgLog.error(TAG, "sending ETA to home failed, status=$statusCode, rc=$responseCode, message=$message")
                }
            })
        }
    }

    private companion object {
        const val TAG = "DistanceMonitor"
    }
}

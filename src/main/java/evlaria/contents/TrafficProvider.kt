package evlaria.contents

import evlaria.connection.http.api.TrafficApi
import evlaria.location.trafficDetection.TrafficType
import evlaria.logging.BringgLog
import java.util.concurrent.Executor
import java.util.concurrent.Executors

/**
 * Holds the driver's current traffic state and reports each change to the server. The calls block
 * on the network, so they run one at a time on this provider's own thread, in order.
 */
class TrafficProvider(private val trafficApi: TrafficApi) {

    private val executor: Executor = Executors.newSingleThreadExecutor()

    /** The last reported [TrafficType]; NONE when out of traffic. */
    @Volatile
    var trafficType: Int = TrafficType.NONE
        private set

    fun trafficDetected(type: Int) {
        trafficType = type
        executor.execute {
            val response = trafficApi.trafficDetected(type)
            BringgLog.info(TAG, "traffic ${TrafficType.getNameFor(type)} reported, response=$response")
        }
    }

    fun outOfTraffic() {
        trafficType = TrafficType.NONE
        executor.execute {
            val response = trafficApi.outOfTraffic()
            BringgLog.info(TAG, "out of traffic reported, response=$response")
        }
    }

    private companion object {
        const val TAG = "TrafficProvider"
    }
}

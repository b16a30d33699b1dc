/*
 * Sends activity updates to the activity API on the network executor rather than the calling
 * thread. Activity changes are fire-and-forget. Transport-type reports run as a
 * ReportTransportTypeTask, which hands the response back to the callback on the main thread.
 */
package evlaria.contents

import evlaria.connection.NetworkResult
import evlaria.connection.http.api.ActivityApi
import evlaria.content.ResultCallback
import evlaria.models.enums.TransportType
import evlaria.util.Executors
import evlaria.util.annotations.Mockable

@Mockable
open class ActivityEventReporter(
        internal val api: ActivityApi,
        internal val executors: Executors) {

    private val TAG = ActivityEventReporter::class.java.simpleName


    fun reportActivityChange(activityType: Int) {
        executors.network().execute {
            api.updateActivityChange(activityType)
        }
    }

    fun reportUserTransportType(transportType: TransportType, callback: ResultCallback<NetworkResult>) {
        executors.network().execute(ReportTransportTypeTask(this, transportType, callback))
    }
}

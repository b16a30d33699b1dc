package evlaria.analytics

import android.content.Context
import android.content.Intent
import androidx.core.app.JobIntentService
import evlaria.connection.http.api.AnalyticsApi
import evlaria.location.beacon.BeaconEvent

/**
 * Sends batches of beacon events to the analytics API in the background. The SDK client sets
 * [analyticsApi]; without it the batch is dropped.
 */
class AnalyticsJobService : JobIntentService() {

    override fun onHandleWork(intent: Intent) {
        @Suppress("DEPRECATION")
        val events = intent.getParcelableArrayListExtra<BeaconEvent>(EXTRA_BEACON_EVENTS) ?: return
        analyticsApi?.reportBeaconEventsToAnalyticsApi(events.toTypedArray())
    }

    companion object {
        private const val JOB_ID = 4201
        private const val EXTRA_BEACON_EVENTS = "beacon_events"

        @JvmStatic
        @Volatile
        var analyticsApi: AnalyticsApi? = null

        @JvmStatic
        fun enqueueWork(context: Context, items: ArrayList<BeaconEvent>) {
            enqueueWork(context, AnalyticsJobService::class.java, JOB_ID,
                Intent().putParcelableArrayListExtra(EXTRA_BEACON_EVENTS, items))
        }
    }
}

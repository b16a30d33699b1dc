package evlaria.location.beacon

import android.content.Context
import evlaria.analytics.AnalyticsJobService
import evlaria.util.Reporter

/**
 * Batch Beacon Reporter.
 * Hands beacon events to the analytics job service.
 */
class BatchBeaconReporter (private val context: Context): Reporter<BeaconEvent> {

    /**
     * The whole batch goes to the analytics job service in one enqueue call, not item by item.
     */
    override fun report(items: ArrayList<BeaconEvent>) {
        AnalyticsJobService.enqueueWork(context, items)
    }
}

package evlaria.controllers

import evlaria.connection.http.api.ApiManager
import evlaria.logging.BringgLog
import evlaria.util.Executors

/**
 * Reports changes of the device's state that belong to the driver's status to the server.
 */
class UserStatusUpdater(private val apiManager: ApiManager, private val executors: Executors) {

    /** Tells the server whether the GPS location provider is on; sent on the network pool. */
    fun updateGPSConfiguration(gpsEnabled: Boolean) {
        executors.network().execute {
            if (!apiManager.updateGPSConfiguration(gpsEnabled)) {
                BringgLog.error("UserStatusUpdater", "failed to report gps state, gpsEnabled=$gpsEnabled")
            }
        }
    }
}

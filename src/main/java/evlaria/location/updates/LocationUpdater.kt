/*
 * Keeps one fused-location request running for the current LocationUpdateParams and turns its
 * fixes into server reports. setUpdateParams stores the params and requests updates,
 * updateLocationRequest requests again with the stored params, and stop clears them. Each fix goes
 * first to the listener. It is then kept for the LocationHistory either every time, when
 * reportAllUpdates is set, or at most once per locationReportInterval. reportLocations sends a
 * batch and stamps the time that getSecondsSinceLastLocationReport counts from.
 */
package evlaria.location.updates

import android.content.Context
import android.location.Location
import android.os.Looper
import com.google.android.gms.location.LocationListener
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import evlaria.connection.http.api.UpdateLocationApi
import evlaria.location.LocationManagerProvider
import evlaria.location.locationreport.LocationHistory
import evlaria.location.locationreport.LocationMonitor
import evlaria.location.locationreport.LocationReportInfo
import evlaria.logging.BringgLog
import evlaria.models.LocationReportData
import evlaria.providers.ConfigProvider

/**
 * Requests location updates from Play services with the current [LocationUpdateParams] and reports
 * the fixes to the server in batches ([LocationHistory]): every fix when reportAllUpdates is set,
 * otherwise one per locationReportInterval. Every fix also goes to [listener].
 */
open class LocationUpdater(
    context: Context,
    private val api: UpdateLocationApi,
    configProvider: ConfigProvider,
    private val listener: LocationListener?
) : LocationMonitor, LocationManagerProvider, LocationReportInfo, LocationListener {

    private val client = LocationServices.getFusedLocationProviderClient(context)
    private val history = LocationHistory(this, configProvider)

    /**
     * These fields are volatile because the public methods write them and the location callback
     * reads them, possibly on different threads. Null params mean not set up or stopped, and fixes
     * then go to the listener only.
     */
    @Volatile
    private var params: LocationUpdateParams? = null
    @Volatile
    private var lastSampleTs = 0L
    @Volatile
    private var lastReportTs = 0L

    override fun setUpdateParams(params: LocationUpdateParams) {
        this.params = params
        requestUpdates(params)
    }

    override fun updateLocationRequest() {
        params?.let { requestUpdates(it) }
    }

    /** Stops the updates and sends what is waiting; the next start samples its first fix again. */
    fun stop() {
        // Params are cleared first, so fixes that still arrive before the removal reach only the
        // listener.
        params = null
        lastSampleTs = 0L
        client.removeLocationUpdates(this)
        history.report()
    }

    /**
     * Whole seconds since reportLocations last ran, rounded down, so 2500 ms gives 2. The value is
     * 0 until the first report.
     */
    override fun getSecondsSinceLastLocationReport(): Long =
        if (lastReportTs == 0L) 0L else (System.currentTimeMillis() - lastReportTs) / 1000

    override fun onLocationChanged(location: Location) {
        listener?.onLocationChanged(location)
        val params = params ?: return
        val now = System.currentTimeMillis()
        // With a 60000 ms interval and a kept fix at 100000, a fix at 130000 is skipped and one at
        // 160000 is kept with 60 seconds. After stop, lastSampleTs is 0, so the next fix is always
        // kept, with 0 seconds.
        if (!params.reportAllUpdates && now - lastSampleTs < params.locationReportInterval) return
        val secondsSinceLastLocation = if (lastSampleTs == 0L) 0L else (now - lastSampleTs) / 1000
        lastSampleTs = now
        history.addLocation(LocationReportData.Builder(location).setSecondsSinceLastLocation(secondsSinceLastLocation).build())
    }

    fun reportLocations(locations: List<LocationReportData>) {
        lastReportTs = System.currentTimeMillis()
        api.updateLocationHistory(locations, null)
    }

    private fun requestUpdates(params: LocationUpdateParams) {
        val request = LocationRequest.Builder(params.priority, params.locationUpdateInterval).build()
        try {
            // replaces the request this listener had before
            client.requestLocationUpdates(request, this, Looper.getMainLooper())
            BringgLog.info(TAG, "requesting location updates, source=${params.updateIntervalConfigSource}, params=$params")
        } catch (e: SecurityException) {
            // The params stay stored, so a later updateLocationRequest asks again once permission
            // is granted.
            BringgLog.error(TAG, "no location permission, can't request location updates")
        }
    }

    private companion object {
        const val TAG = "LocationUpdater"
    }
}

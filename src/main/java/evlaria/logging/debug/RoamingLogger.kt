/*
 * Follows location updates as a LocationListener and logs distance summaries when task and home
 * events are reported. Each fix is appended to a list, and a running total adds the gap from the
 * previous fix. The first fix ever received is kept. onTaskStarted logs a summary and then clears
 * the list and total. lastLocation and firstLocation are not cleared, so after a reset the next
 * gap is still measured from the last fix before it.
 */
package evlaria.logging.debug

import android.location.Location
import com.google.android.gms.location.LocationListener
import evlaria.logging.BringgLog
import evlaria.util.LocationUtil
import java.text.DecimalFormat
import java.util.LinkedList

object RoamingLogger : LocationListener {

    const val TAG = "RoamingLogger"
    private val decimalFormat = DecimalFormat("#.##")

    private val locations = LinkedList<Location>()
    private var lastLocation : Location? = null
    private var firstLocation : Location? = null
    private var totalDistance = 0F

    fun onTaskStarted() {
        val locationsNum = locations.size

        BringgLog.info(
            TAG, "task started - ," +
                    " locations=$locationsNum," +
                    " total distance=${getTotalDistance()}"
        )

        locations.clear()
        totalDistance = 0F
    }

    fun onGotHome() {

        BringgLog.info(
            TAG,"got home, " +
                    "locations=${locations.size}," +
                    " total distance=${getTotalDistance()}"
        )
    }

    fun onLeftHome() {
        BringgLog.info(
            TAG, "left home, " +
                    "locations=${locations.size}," +
                    " total distance=${getTotalDistance()}"
        )
    }

    /**
     * lastLocation is never reset, so firstLocation is set only on the very first update.
     */
    override fun onLocationChanged(location: Location) {
        lastLocation?.let {
            totalDistance += LocationUtil.distanceBetween(it, location.latitude, location.longitude)
        }

        if (lastLocation == null) {
            firstLocation = location
        }

        lastLocation = location
        locations.add(location)
    }

    /**
     * Before any location update, the first-to-last distance below is logged as null.
     */
    fun getTotalDistance(): Double {
        var distance = 0F

        // The sum covers consecutive gaps only when there are more than two fixes; with two or
        // fewer, 0 is returned. For example, fixes A, B, C give |AB| + |BC|.
        if (locations.size > 2) {

            for (i in 1 until locations.size) {
                val currentOrder = locations[i]
                val closestOrder = locations[i - 1]

                distance += calculateDistance(currentOrder, closestOrder)
            }
        }

        // This is the straight-line distance between the first and last fixes, and it stays null
        // before any update; each calculateDistance call here and in the loop also writes its own
        // log line.
        val calculatedDistance = lastLocation?.let { last -> firstLocation?.let { first -> calculateDistance(last, first) } }

        BringgLog.info(
            TAG, "total distance traveled since start=$totalDistance," +
                    " calculatedDistance=$calculatedDistance," +
                    " distance=$distance"
        )

        return distance.toDouble()
    }

    fun calculateDistance(currentLocation: Location, previousLocation: Location): Float {

        val distanceBetween =
            LocationUtil.distanceBetween(
                previousLocation,
                currentLocation.latitude,
                currentLocation.longitude
            )
        // Fix times are in milliseconds. For example, 50 m over 10,000 ms is 5 m/s, and times 3.6
        // gives 18 km/h. A zero time gap makes the logged speed infinite or NaN but leaves the
        // returned distance unchanged.
        val timeDiff = currentLocation.time.toDouble() - previousLocation.time

        val timeDiffInSec = timeDiff / 1000

        val speedMs = distanceBetween.toDouble() / timeDiffInSec
        val kphSpeed = speedMs * 3.6

        BringgLog.info(
            TAG, "distanceBetween=${decimalFormat.format(distanceBetween)}," +
                    " kphSpeed=${decimalFormat.format(kphSpeed)}," +
                    " currentLocation= ${currentLocation.latitude},${currentLocation.longitude}," +
                    " previousLocation= ${previousLocation.latitude},${previousLocation.longitude}," +
                    " timeDiff=$timeDiff"
        )

        return distanceBetween
    }

}

/*
 * Holds one parking state change with its trigger, optional location and activity values;
 * eventTimestamp is taken from the clock when the object is constructed.
 */
package evlaria.location.parking_detection

import android.location.Location
import evlaria.util.annotations.Mockable

@Mockable
open class ParkingEventData(val state: ParkingState,
                            val triggeredBy: String,
                            val location: Location?,
                            val userActivity: Int,
                            val userActivityConfidence: Int) {
    val eventTimestamp = System.currentTimeMillis()
}

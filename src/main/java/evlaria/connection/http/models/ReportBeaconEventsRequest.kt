/*
 * Wraps beacon event requests that Gson serializes under "beacon_events". fromBeaconEvents maps
 * each BeaconEvent, in order, to a BeaconEventRequest that carries its type and extras. equals and
 * hashCode are overridden because the data-class defaults compare arrays by reference.
 */
package evlaria.connection.http.models

import com.google.gson.annotations.SerializedName
import evlaria.location.beacon.BeaconEvent

internal data class ReportBeaconEventsRequest(@SerializedName("beacon_events") val beaconEvents: Array<BeaconEventRequest>) {

    /**
     * Two requests are equal when their arrays hold equal elements in the same order.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as ReportBeaconEventsRequest

        if (!beaconEvents.contentEquals(other.beaconEvents)) return false

        return true
    }

    override fun hashCode(): Int {
        return beaconEvents.contentHashCode()
    }

    companion object {
        fun fromBeaconEvents(beaconEvents: Array<BeaconEvent>): ReportBeaconEventsRequest =
            ReportBeaconEventsRequest(
                beaconEvents.map {
                    // When lastLocation is null, latitude, longitude, accuracy and time all become
                    // null, while the other extras are still copied.
                    BeaconEventRequest(
                        it.type,
                        BeaconEventExtrasRequest(
                            it.beaconId,
                            it.inHome,
                            it.nearHome,
                            it.distance,
                            it.lastLocation?.latitude,
                            it.lastLocation?.longitude,
                            it.lastLocation?.accuracy,
                            it.lastLocation?.time,
                            it.distanceToHome
                        )
                    )
                }.toTypedArray()
            )
    }
}

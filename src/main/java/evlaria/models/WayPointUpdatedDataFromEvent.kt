package evlaria.models

import com.google.gson.annotations.SerializedName

/**
 * A waypoint's changed fields from a realtime event, read with Gson from the event's waypoint
 * object. Times are server date strings; absent strings stay null, absent coordinates 0.
 */
data class WayPointUpdatedDataFromEvent(
    @SerializedName("address")
    val address: String? = null,
    @SerializedName("lat")
    val lat: Double = 0.0,
    @SerializedName("lng")
    val lng: Double = 0.0,
    @SerializedName("scheduled_at")
    val scheduledAt: String? = null,
    @SerializedName("no_earlier_than")
    val noEarlierThan: String? = null,
    @SerializedName("no_later_than")
    val noLaterThan: String? = null,
    @SerializedName("eta")
    val eta: String? = null,
    @SerializedName("has_to_leave_by")
    val hasToLeaveBy: String? = null,
    @SerializedName("find_me")
    val findMe: Boolean = false
)

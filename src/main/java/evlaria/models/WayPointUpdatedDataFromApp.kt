package evlaria.models

import com.google.gson.JsonObject
import evlaria.util.TimeUtil

/**
 * A waypoint update made by the driver app. Only the fields given (non-null) are changed; the time
 * window ends are epoch milliseconds, and the location needs both coordinates.
 */
data class WayPointUpdatedDataFromApp @JvmOverloads constructor(
    val taskId: Long,
    val wayPointId: Long,
    val formattedAddress: String? = null,
    val secondLineAddress: String? = null,
    val startTimeWindow: Long? = null,
    val endTimeWindow: Long? = null,
    val customerEmail: String? = null,
    val customerPhone: String? = null,
    val lat: Double? = null,
    val lng: Double? = null
) {
    fun hasFormattedAddress(): Boolean = formattedAddress != null

    fun hasSecondLineAddress(): Boolean = secondLineAddress != null

    fun hasStartTimeWindow(): Boolean = startTimeWindow != null

    fun hasEndTimeWindow(): Boolean = endTimeWindow != null

    fun hasCustomerEmail(): Boolean = customerEmail != null

    fun hasCustomerPhone(): Boolean = customerPhone != null

    fun hasLatLng(): Boolean = lat != null && lng != null

    /**
     * The request body under the waypoint's JSON keys, with times as UTC server strings; null when
     * nothing is to be changed.
     */
    fun convertToJson(): JsonObject? {
        val json = JsonObject()
        formattedAddress?.let { json.addProperty("address", it) }
        secondLineAddress?.let { json.addProperty("address_second_line", it) }
        startTimeWindow?.let { json.addProperty("no_earlier_than", TimeUtil.getServerFriendlyTimeString(it)) }
        endTimeWindow?.let { json.addProperty("no_later_than", TimeUtil.getServerFriendlyTimeString(it)) }
        customerEmail?.let { json.addProperty("email", it) }
        customerPhone?.let { json.addProperty("phone", it) }
        if (hasLatLng()) {
            json.addProperty("lat", lat)
            json.addProperty("lng", lng)
        }
        return if (json.size() == 0) null else json
    }
}

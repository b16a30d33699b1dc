package evlaria.customer

import androidx.annotation.Keep
import com.google.gson.JsonObject

/**
 * The vehicle a customer arrives with, sent with the arrival so the waypoint can find them.
 */
@Keep
data class CustomerVehicle(
    val licensePlate: String? = null,
    val model: String? = null,
    val color: String? = null
) {
    /** The arrival request extras, e.g. {"vehicle":{"license_plate":"12-345-67","model":"Focus","color":"red"}}. */
    fun toServerRequestExtras(): JsonObject = JsonObject().apply {
        add("vehicle", JsonObject().apply {
            addProperty("license_plate", licensePlate)
            addProperty("model", model)
            addProperty("color", color)
        })
    }
}

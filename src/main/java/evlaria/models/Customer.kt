package evlaria.models

import android.os.Parcelable
import evlaria.models.enums.AddressType
import kotlinx.parcelize.Parcelize
import org.json.JSONObject

/**
 * A task's or waypoint's customer, read from the server's "customer" object.
 */
@Parcelize
data class Customer(
    val id: Long,
    val name: String,
    val locationName: String,
    val addressType: AddressType,
    val allowSendingSms: Boolean
) : Parcelable {

    fun hasLocationName(): Boolean = locationName.isNotEmpty()

    fun hasAddressType(): Boolean = addressType != AddressType.ADDRESS_TYPE_UNDEFINED

    fun canSendSms(): Boolean = allowSendingSms

    companion object {
        /**
         * Missing or JSON-null strings become "", a missing address type is undefined and SMS is
         * allowed only when "allow_sending_sms" is true.
         */
        @JvmStatic
        fun fromJSON(json: JSONObject): Customer = Customer(
            id = json.optLong("id"),
            name = json.optText("name"),
            locationName = json.optText("location_name"),
            addressType = AddressType.getAddressTypeById(json.optInt("address_type", AddressType.ADDRESS_TYPE_UNDEFINED.id)),
            allowSendingSms = json.optBoolean("allow_sending_sms", false)
        )

        private fun JSONObject.optText(key: String): String =
            if (isNull(key)) "" else optString(key)
    }
}

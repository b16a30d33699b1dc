/*
 * Wraps a JSON object and reads each address field once, at construction, under the companion's
 * key names. Missing strings become empty and missing coordinates become 0.0.
 */
package evlaria.models

import org.json.JSONObject

/**
 * As a data class, equality, hashCode and copy use only json; the fields read from it take no
 * part.
 */
data class AddressDetails(private val json:JSONObject) {
    val street: String = json.optString(PARAM_NAME_STREET)
    val houseNumber: String = json.optString(PARAM_NAME_HOUSE_NUMBER)
    val lat: Double = json.optDouble(PARAM_NAME_LAT, 0.0)
    val lng: Double = json.optDouble(PARAM_NAME_LNG, 0.0)
    val zipCode : String = json.optString(PARAM_NAME_ZIP_CODE)
    val city: String = json.optString(PARAM_NAME_CITY)

    companion object {
        const val PARAM_NAME_STREET = "street"
        const val PARAM_NAME_HOUSE_NUMBER = "house_number"
        const val PARAM_NAME_LAT = "lat"
        const val PARAM_NAME_LNG = "lng"
        const val PARAM_NAME_ZIP_CODE = "zipcode"
        const val PARAM_NAME_CITY = "city"
    }
}

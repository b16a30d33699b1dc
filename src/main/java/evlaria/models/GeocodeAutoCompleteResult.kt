/*
 * Reads place_id and address from one autocomplete JSON object; optString gives an empty string
 * for any missing key.
 */
package evlaria.models

import org.json.JSONObject

data class GeocodeAutoCompleteResult(private val json: JSONObject) {
    val placeId = json.optString(PARAM_NAME_PLACE_ID)
    val address = json.optString(PARAM_NAME_ADDRESS)

    companion object {
        const val PARAM_NAME_PLACE_ID = "place_id"
        const val PARAM_NAME_ADDRESS = "address"
    }
}

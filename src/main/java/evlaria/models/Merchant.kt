package evlaria.models

import org.json.JSONObject

/**
 * The merchant the driver works for, from the configuration's "merchant" object.
 */
data class Merchant(val id: Long, val uuid: String, val name: String) {
    constructor(json: JSONObject) : this(json.optLong("id"), json.optString("uuid"), json.optString("name"))
}

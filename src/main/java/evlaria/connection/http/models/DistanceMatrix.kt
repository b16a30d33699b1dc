package evlaria.connection.http.models

import org.json.JSONObject

/**
 * A distance matrix answer of the maps service for one origin and one destination:
 * {"status":"OK","rows":[{"elements":[{"status":"OK","duration":{...},"distance":{...}}]}]}.
 */
class DistanceMatrix(val json: JSONObject) {

    /** True when the answer and its first element are "OK" and the element holds a duration and a distance. */
    fun isDataValid(): Boolean {
        if (json.optString(STATUS) != STATUS_OK) return false
        val element = json.optJSONArray("rows")?.optJSONObject(0)
            ?.optJSONArray("elements")?.optJSONObject(0) ?: return false
        return element.optString(STATUS) == STATUS_OK && element.has("duration") && element.has("distance")
    }

    private companion object {
        const val STATUS = "status"
        const val STATUS_OK = "OK"
    }
}

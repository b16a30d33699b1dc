package evlaria.models.configuration.run

import evlaria.models.configuration.LocationUpdateConfiguration
import org.json.JSONObject

/**
 * Settings of one run configuration: the location update intervals by driver status that apply
 * while a run with this id is active.
 */
data class RunConfiguration(val id: Long, val gpsConfiguration: LocationUpdateConfiguration) {

    companion object {
        /**
         * Null for an entry without a positive id. A missing gps_configuration gives no intervals.
         */
        @JvmStatic
        fun fromJson(json: JSONObject): RunConfiguration? {
            val id = json.optLong("id", 0)
            if (id <= 0) return null
            return RunConfiguration(id, LocationUpdateConfiguration(json.optJSONObject("gps_configuration")))
        }
    }
}

/*
 * Reads the settings shared by configuration models from one JSON object during construction: task
 * actions, location update intervals per task status, ad hoc scan regex patterns, and an id stored
 * under a key that each subclass names. Property initializers run in declaration order, and the
 * init block then sets the id. Every field is therefore filled once the base constructor returns.
 */
package evlaria.models.configuration

import evlaria.models.parsers.TaskActionsParser
import evlaria.util.ext.isValidRegex
import evlaria.util.ext.nonEmpty
import evlaria.util.ext.toStringList

import org.json.JSONArray
import org.json.JSONObject

/**
 * Base class for configuration models.
 *
 * @param [paramNameID] - id param name to parse from the json config specific to the concrete object's type
 */
abstract class ModelConfig(json: JSONObject, paramNameID: String) {

    companion object {
        const val PARAM_NAME_ACTION_DATA = "action_data"
        const val PARAM_NAME_LOCATION_FREQUENCY_UPDATE_INTERVALS_DATA = "gps_configuration"
        const val PARAM_NAME_AD_HOC_SCAN_REGEX_MATCH = "ad_hoc_scan_regex_match"
    }

    var id: Long = 0

    val taskActionList: Collection<TaskActionItem> =
        TaskActionsParser.parseActions(json.optJSONArray(PARAM_NAME_ACTION_DATA))

    private val locationUpdateIntervals = LocationUpdateConfiguration(json.optJSONObject(PARAM_NAME_LOCATION_FREQUENCY_UPDATE_INTERVALS_DATA))

    val adHocScanRegexMatchSet: Set<String> =
        parseValidRegexSet(json.optJSONArray(PARAM_NAME_AD_HOC_SCAN_REGEX_MATCH))

    /**
     * A missing or non-numeric id key gives 0.
     */
    init {
        id = json.optLong(paramNameID, 0)
    }

    /**
     * Returns null when the parsed intervals have no value for taskStatus.
     */
    fun getLocationUpdateIntervals(taskStatus: Int): Long? {
        return locationUpdateIntervals.getUpdateIntervalMillisForStatus(taskStatus)
    }

    open val taskActionsList: Collection<TaskActionItem> get() = taskActionList

    // Keeps only non-empty entries that compile as regular expressions
    fun parseValidRegexSet(jsonArray: JSONArray?): Set<String> {
        // A null array gives an empty set, and toSet collapses duplicate patterns.
        return jsonArray?.toStringList()?.filter { expression ->
            expression.nonEmpty() && expression.isValidRegex()
        }?.toSet() ?: setOf()
    }
}

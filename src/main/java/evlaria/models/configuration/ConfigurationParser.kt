/*
 * Turns a configuration JSON object into run configurations and dynamic accept settings; a missing
 * array becomes an empty list rather than null.
 */
package evlaria.models.configuration

import evlaria.models.configuration.run.RunConfiguration
import evlaria.util.ext.toJSONObjectList
import evlaria.util.ext.toStringList

import org.json.JSONObject

object ConfigurationParser {

    fun parseRunConfigurations(configuration: JSONObject): List<RunConfiguration> {
        // Entries for which RunConfiguration.fromJson returns null are dropped by mapNotNull.
        return configuration.optJSONArray("run_configurations")
            ?.toJSONObjectList()
            ?.mapNotNull { RunConfiguration.fromJson(it) }
            ?: emptyList()
    }

    fun parseDynamicAcceptConfig(configuration: JSONObject): DynamicAcceptConfig {
        val fields = configuration.optJSONArray("dynamic_accept")?.toStringList() ?: emptyList()
        val genericFields = configuration.optJSONArray("dynamic_accept_generic_field")
            ?.toJSONObjectList()
            ?.map { DynamicAcceptGenericField.fromJson(it) }
            ?: emptyList()

        // The plain field names are copied into a mutable list, while the generic fields are
        // passed on as read.
        return DynamicAcceptConfig(fields.toMutableList(), genericFields)
    }
}

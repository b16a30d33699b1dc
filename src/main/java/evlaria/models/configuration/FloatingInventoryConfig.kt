/*
 * Tracks whether floating inventory is enabled, re-read on each configuration change; a missing
 * object or flag turns it off.
 */
package evlaria.models.configuration

import org.json.JSONObject

class FloatingInventoryConfig {

    var enabled: Boolean = false
        private set

    fun onConfigurationChanged(configurationData: JSONObject?) {
        val floatingInventoryConfiguration = configurationData?.optJSONObject("floating_inventory_configuration")
        this.enabled = floatingInventoryConfiguration?.optBoolean("enabled") ?: false
    }
}

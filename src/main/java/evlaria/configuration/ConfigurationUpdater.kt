/*
 * Applies configuration from a JSON object, possibly throwing JSONException.
 */
package evlaria.configuration

import org.json.JSONException
import org.json.JSONObject

interface ConfigurationUpdater
{
    @Throws(JSONException::class)
    fun updateConfiguration(jsonConfig: JSONObject)
}

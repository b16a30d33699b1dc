/*
 * Registered with Gson, it builds an EnvironmentConfig through org.json rather than Gson's own
 * field mapping.
 */
package evlaria.gson.serializers

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import evlaria.connection.http.models.EnvironmentConfig
import org.json.JSONObject
import java.lang.reflect.Type

/**
 * Reads an environment's region list through EnvironmentConfig's own JSON constructor.
 */
class EnvironmentConfigDeserializer : JsonDeserializer<EnvironmentConfig> {
    /**
     * The tree is written back to text and parsed again; an element that is not an object makes
     * JSONObject throw JSONException.
     */
    override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): EnvironmentConfig =
        EnvironmentConfig(JSONObject(json.toString()))
}

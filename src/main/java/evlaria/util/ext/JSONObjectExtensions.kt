package evlaria.util.ext

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import org.json.JSONArray
import org.json.JSONObject

object JSONObjectExtensions {

    /** True for null or an object without members. */
    @JvmStatic
    fun isNullOrEmpty(json: JsonObject?): Boolean = json == null || json.size() == 0

    /** Indented text of the object for logs; "null" for null. */
    @JvmStatic
    fun stringify(json: JSONObject?): String = json?.toString(2) ?: "null"
}

val JsonObject?.isNullOrEmpty: Boolean
    get() = JSONObjectExtensions.isNullOrEmpty(this)

/** The same object as an org.json [JSONObject]. */
fun JsonObject.toJSONObject(): JSONObject = JSONObject(toString())

fun Iterable<JsonElement>.toJsonArray(): JsonArray = JsonArray().also { array -> forEach { array.add(it) } }

/** The entries that are objects, in order; other entries are skipped. */
fun JSONArray.toJSONObjectList(): List<JSONObject> = (0 until length()).mapNotNull { optJSONObject(it) }

/** Every entry as a string (non-string values are stringified). */
fun JSONArray.toStringList(): List<String> = (0 until length()).map { optString(it) }

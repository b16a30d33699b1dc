package evlaria.gson.util

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import java.lang.reflect.Type

/**
 * The SDK's shared Gson instance and shortcuts around it.
 */
object GsonUtil {

    private val sharedGson: Gson = Gson()

    fun getGson(): Gson = sharedGson

    /** Throws JsonSyntaxException when [json] does not match [classOfT]. */
    fun <T> fromJson(json: String, classOfT: Class<T>): T = sharedGson.fromJson(json, classOfT)

    fun <T> fromJson(json: String, typeOfT: Type): T = sharedGson.fromJson(json, typeOfT)

    /** Null for a null [json]. */
    fun <T> fromJson(json: JsonElement?, classOfT: Class<T>): T? = sharedGson.fromJson(json, classOfT)

    /** [src] as a JSON object tree, following its @SerializedName fields. */
    fun parseToJson(src: Any): JsonObject = sharedGson.toJsonTree(src).asJsonObject
}

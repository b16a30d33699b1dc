/*
 * Persists strings, numbers and booleans in one private SharedPreferences file. Each single-value
 * save and remove opens its own editor and applies it, while saveMap gathers all entries into one
 * editor that is applied once. Reads never return null, so callers who need to tell a missing key
 * from a stored default use contains.
 */
package evlaria.storage.kvs

import android.content.Context
import android.content.SharedPreferences
import evlaria.util.annotations.Mockable

/**
 * [KeyValueStorage] kept in the SDK's private SharedPreferences file. Writes use apply(), so they
 * return at once and reach the disk in the background.
 */
@Mockable
open class BringgKeyValueStorage(context: Context) : KeyValueStorage {

    private val preferences: SharedPreferences =
        context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    /**
     * In SharedPreferences a null string removes the key, so a later getString gives an empty
     * string.
     */
    override fun save(key: String, value: String?) = preferences.edit().putString(key, value).apply()

    override fun save(key: String, value: Long) = preferences.edit().putLong(key, value).apply()

    override fun save(key: String, value: Boolean) = preferences.edit().putBoolean(key, value).apply()

    override fun putString(key: String, value: String?) = save(key, value)

    override fun saveMap(values: Map<String, Any>) {
        val editor = preferences.edit()
        // An unsupported type such as a Double throws before apply(), so no entry of the map is
        // written, not even those put into the editor earlier.
        values.forEach { (key, value) ->
            when (value) {
                is String -> editor.putString(key, value)
                is Int -> editor.putInt(key, value)
                is Long -> editor.putLong(key, value)
                is Float -> editor.putFloat(key, value)
                is Boolean -> editor.putBoolean(key, value)
                else -> throw IllegalArgumentException("unsupported value type for key $key: ${value.javaClass}")
            }
        }
        editor.apply()
    }

    override fun getString(key: String): String = preferences.getString(key, null) ?: ""

    /**
     * If the key holds a value of another type, SharedPreferences throws ClassCastException rather
     * than returning the default.
     */
    override fun getLong(key: String): Long = preferences.getLong(key, 0L)

    override fun getInt(key: String, defaultValue: Int): Int = preferences.getInt(key, defaultValue)

    override fun getBoolean(key: String, defaultValue: Boolean): Boolean =
        preferences.getBoolean(key, defaultValue)

    override fun contains(key: String): Boolean = preferences.contains(key)

    override fun remove(key: String) = preferences.edit().remove(key).apply()

    companion object {
        private const val PREFERENCES_NAME = "evlaria_sdk_storage"
    }
}

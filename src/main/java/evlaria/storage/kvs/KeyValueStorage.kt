package evlaria.storage.kvs

/**
 * Small persistent key-value store for flags, ids and timestamps. Reads of a missing key give the
 * default: 0 for numbers, an empty string for strings.
 */
interface KeyValueStorage {
    fun save(key: String, value: String?)
    fun save(key: String, value: Long)
    fun save(key: String, value: Boolean)

    /** Same as saving a string. */
    fun putString(key: String, value: String?)

    /** Writes all entries at once; values may be String, Int, Long, Float or Boolean. */
    fun saveMap(values: Map<String, Any>)

    fun getString(key: String): String
    fun getLong(key: String): Long
    fun getInt(key: String, defaultValue: Int): Int
    fun getBoolean(key: String, defaultValue: Boolean): Boolean

    fun contains(key: String): Boolean
    fun remove(key: String)
}

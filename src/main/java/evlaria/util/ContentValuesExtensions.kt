package evlaria.util

import android.content.ContentValues

/** Column name to value; values are null, String, Int, Long, Double, Float, Boolean or ByteArray. */
fun Map<String, Any?>.toContentValues(): ContentValues = ContentValues(size).also { values ->
    forEach { (key, value) ->
        when (value) {
            null -> values.putNull(key)
            is String -> values.put(key, value)
            is Int -> values.put(key, value)
            is Long -> values.put(key, value)
            is Double -> values.put(key, value)
            is Float -> values.put(key, value)
            is Boolean -> values.put(key, value)
            is ByteArray -> values.put(key, value)
            else -> throw IllegalArgumentException("unsupported type ${value.javaClass.name} for column $key")
        }
    }
}

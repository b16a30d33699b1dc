package evlaria.util.ext

import android.os.Build

object CompatExtensions {

    /** Map.putIfAbsent, which Android offers from API 24 only: returns the value already there, or null. */
    @JvmStatic
    fun <K, V> putIfAbsentCompat(map: MutableMap<K, V>, key: K, value: V): V? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            map.putIfAbsent(key, value)
        } else {
            map[key] ?: map.put(key, value)
        }
}

/*
 * Converts an autocomplete JSON array into result objects once, when constructed; a null array
 * yields an empty list.
 */
package evlaria.models

import org.json.JSONArray

class GeocodeAutoCompleteResults(private val jsonArray: JSONArray?) {
    val results = parse()

    fun parse(): List<GeocodeAutoCompleteResult> {
        val results = mutableListOf<GeocodeAutoCompleteResult>()
        jsonArray?.let {
            for (i in 0 until it.length()) {
                results.add(GeocodeAutoCompleteResult(it.optJSONObject(i)))
            }
        }

        return results
    }
}

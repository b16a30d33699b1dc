package evlaria.models.parsers

import evlaria.models.SharedLocation
import org.json.JSONArray

/**
 * Reads a task's "shared_locations" array.
 */
object SharedLocationsParser {

    /**
     * A null array gives an empty list; entries that are not objects are skipped.
     */
    fun parse(sharedLocationsJson: JSONArray?): MutableList<SharedLocation> {
        if (sharedLocationsJson == null) return ArrayList(1)
        return (0 until sharedLocationsJson.length()).mapNotNullTo(ArrayList()) { i ->
            sharedLocationsJson.optJSONObject(i)?.let { SharedLocation(it) }
        }
    }
}

package evlaria.models.parsers

import evlaria.models.Scan
import org.json.JSONArray

/**
 * Reads a task's "scans" array.
 */
object ScansParser {

    /**
     * A null array gives an empty list; entries that are not objects are skipped.
     */
    fun parse(scansJson: JSONArray?): List<Scan> {
        if (scansJson == null) return emptyList()
        return (0 until scansJson.length()).mapNotNull { i -> scansJson.optJSONObject(i)?.let { Scan(it) } }
    }
}

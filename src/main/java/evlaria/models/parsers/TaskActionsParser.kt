package evlaria.models.parsers

import evlaria.logging.BringgLog
import evlaria.models.configuration.TaskActionItem
import org.json.JSONArray
import org.json.JSONException

/**
 * Reads "action_data" arrays (from the server, the configuration, or the JSON that
 * [TaskActionItem.toJson] stored) into action items, in array order.
 */
object TaskActionsParser {

    private const val TAG = "TaskActionsParser"

    /**
     * A null array gives an empty list; entries that are not objects are skipped.
     */
    @JvmStatic
    fun parseActions(actionsJson: JSONArray?): Collection<TaskActionItem> {
        if (actionsJson == null) return emptyList()
        return (0 until actionsJson.length()).mapNotNull { i ->
            actionsJson.optJSONObject(i)?.let { TaskActionItem(it) }
        }
    }

    /**
     * The stored form of [parseActions]. Null, empty or malformed text gives an empty list.
     */
    @JvmStatic
    fun parseActions(actionsJson: String?): Collection<TaskActionItem> {
        if (actionsJson.isNullOrEmpty()) return emptyList()
        return try {
            parseActions(JSONArray(actionsJson))
        } catch (e: JSONException) {
            BringgLog.error(TAG, "can't parse stored actions, json=$actionsJson")
            emptyList()
        }
    }
}

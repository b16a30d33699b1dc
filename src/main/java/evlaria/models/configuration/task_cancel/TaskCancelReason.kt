/*
 * Builds a task cancel reason from a JSON object with opt calls, so a missing number becomes 0 and
 * missing text becomes empty. The actions keep insertion order: first the parsed action_data
 * items, then one item for each mandatory action name. Items that are equal are merged.
 */
package evlaria.models.configuration.task_cancel

import evlaria.models.configuration.TaskAction
import evlaria.models.configuration.TaskActionItem
import evlaria.models.parsers.TaskActionsParser

import java.util.LinkedHashSet

import org.json.JSONObject

data class TaskCancelReason(
        val id: Int,
        val text: String,
        val tagId: Long,
        val taskType: TaskCancelType,
        val waypointType: Int,
        val actions: Set<TaskActionItem>) {

    /**
     * A missing tag_id also reads as 0, so such a reason counts as untagged.
     */
    val isTagged: Boolean
        get() = this.tagId != 0L

    internal constructor(jsonObject: JSONObject) : this(
            id = jsonObject.optInt("id"),
            text = jsonObject.optString("reason"),
            tagId = jsonObject.optLong("tag_id"),
            taskType = TaskCancelType.valueOf(jsonObject.optInt("order_type")),
            waypointType = jsonObject.optInt("way_point_type"),
            actions = LinkedHashSet(TaskActionsParser.parseActions(jsonObject.optJSONArray("action_data"))).apply {
                val mandatoryActions = jsonObject.optJSONArray("mandatory_actions")
                if (mandatoryActions != null) {
                    // Mandatory action ids start at the reason id plus the tag id
                    val offset = jsonObject.optInt("id") + jsonObject.optLong("tag_id")
                    // For example, id 5 and tag_id 100 give ids 105, 106 and so on, one for each
                    // mandatory name.
                    for (i in 0 until mandatoryActions.length()) {
                        add(TaskActionItem(offset + i, TaskAction.getByName(mandatoryActions.optString(i))))
                    }
                }
            })
}

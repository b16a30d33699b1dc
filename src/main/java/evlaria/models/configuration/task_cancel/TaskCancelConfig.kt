package evlaria.models.configuration.task_cancel

import evlaria.models.configuration.TaskActionItem
import evlaria.util.ext.toJSONObjectList
import org.json.JSONArray

/**
 * The reasons a driver can give for cancelling a task, with the actions each reason makes
 * mandatory. Tagged reasons apply to the tasks of their tag; the others apply by the task's
 * pickup/drop-off type, or to every task when their type is ANY.
 */
class TaskCancelConfig(val reasons: List<TaskCancelReason>) {

    /** Non-object entries are skipped; a missing array gives no reasons. */
    constructor(json: JSONArray?) : this(json?.toJSONObjectList()?.map { TaskCancelReason(it) } ?: emptyList())

    /** The id of the reason [reason] of tag [tagId], or -1. */
    fun getReasonId(tagId: Long, reason: String): Int = findTagged(tagId, reason)?.id ?: -1

    fun getMandatoryActionsForTagCancelReason(reason: String, tagId: Long): Set<TaskActionItem> =
            findTagged(tagId, reason)?.actions ?: emptySet()

    /** The id of the untagged reason [reason] for tasks of [option] (or of any type), or -1. */
    fun getReasonId(reason: String, option: TaskCancelType): Int = findUntagged(reason, option)?.id ?: -1

    fun getMandatoryActionsForCancelReason(reason: String, option: TaskCancelType): Set<TaskActionItem> =
            findUntagged(reason, option)?.actions ?: emptySet()

    /** The id of the untagged reason [reason] whatever its task type, or -1. */
    fun getDefaultReasonId(reason: String): Int = findDefault(reason)?.id ?: -1

    fun getDefaultTaskCancelMandatoryActions(reason: String): Set<TaskActionItem> =
            findDefault(reason)?.actions ?: emptySet()

    private fun findTagged(tagId: Long, reason: String) =
            reasons.firstOrNull { it.isTagged && it.tagId == tagId && it.text == reason }

    private fun findUntagged(reason: String, option: TaskCancelType) = reasons.firstOrNull {
        !it.isTagged && it.text == reason && (it.taskType == option || it.taskType == TaskCancelType.ANY)
    }

    private fun findDefault(reason: String) = reasons.firstOrNull { !it.isTagged && it.text == reason }

    companion object {
        /**
         * Maps a task's pickup/drop-off type (0 pickup, 1 drop-off, 2 both) to the cancel option;
         * any other value gives ANY.
         */
        @JvmStatic
        fun getCancelOptionForTaskType(taskType: Int): TaskCancelType = when (taskType) {
            0 -> TaskCancelType.PICKUP
            1 -> TaskCancelType.DROP_OFF
            2 -> TaskCancelType.PICKUP_AND_DROP_OFF
            else -> TaskCancelType.ANY
        }
    }
}

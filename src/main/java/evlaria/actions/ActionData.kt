package evlaria.actions

import evlaria.models.QuestionResult
import evlaria.models.configuration.TaskActionItem
import java.util.UUID

/**
 * A driver action being done on a task waypoint (or on one of its inventory items, when
 * [taskInventoryId] is not 0): the configured action, the form group and flow it belongs to, the
 * answered questions and an optional note.
 */
data class ActionData(
    val taskId: Long,
    val wayPointId: Long,
    val taskInventoryId: Long,
    val actionItem: TaskActionItem,
    var formGroupUUID: String?,
    val flowUUID: String?,
    val questionsResults: List<QuestionResult>,
    val shareWithCustomer: Boolean,
    var note: String?
) {
    val actionId: Long
        get() = actionItem.id

    /** Starts a new form group: notes and images sent from now on belong to one form. */
    fun generateFormUUID() {
        formGroupUUID = UUID.randomUUID().toString()
    }

    /** Set by the action's "must_add_scan_name" data flag: scans for it need a scan name. */
    fun mustAddScanName(): Boolean = actionItem.data?.optBoolean(KEY_MUST_ADD_SCAN_NAME, false) ?: false

    companion object {
        const val KEY_MUST_ADD_SCAN_NAME = "must_add_scan_name"
    }
}

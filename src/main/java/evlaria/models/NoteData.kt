package evlaria.models

import android.os.Parcelable
import evlaria.actions.ActionData
import evlaria.models.enums.NoteType
import kotlinx.parcelize.Parcelize
import org.json.JSONObject

/**
 * A note on a task waypoint: text, photo, signature or form values, optionally tied to an
 * inventory item (taskInventoryId 0 means none) and to the action it fulfils (actionId).
 * Notes made on the device carry negative ids until the server's copy replaces them.
 */
@Parcelize
data class NoteData(
    val id: Long,
    val type: NoteType?,
    val taskId: Long,
    val waypointId: Long,
    val taskInventoryId: Long,
    val actionId: Long,
    val userId: Long,
    val note: String,
    val authorName: String?
) : Parcelable {

    /**
     * A local note for the given action, written by user [userId].
     */
    constructor(id: Long, type: NoteType, actionData: ActionData, userId: Long, note: String, authorName: String?) :
            this(id, type, actionData.taskId, actionData.wayPointId, actionData.taskInventoryId,
                actionData.actionId, userId, note, authorName)

    /**
     * Reads a server note. "type" holds the NoteType name (e.g. "TaskNote", "Form"); a note
     * without "user_id" is taken as written by [currentUserId].
     */
    constructor(json: JSONObject, currentUserId: Long) : this(
        json.optLong("id"),
        NoteType.getByName(json.optString("type")),
        json.optLong("task_id"),
        json.optLong("way_point_id"),
        json.optLong("task_inventory_id"),
        json.optLong("action_id"),
        json.optLong("user_id", currentUserId),
        if (json.isNull("note")) "" else json.optString("note"),
        if (json.isNull("author_name")) null else json.optString("author_name")
    )

    fun isMyNote(user: User?): Boolean = user != null && user.id == userId

    fun belongsToInventory(): Boolean = taskInventoryId > 0
}

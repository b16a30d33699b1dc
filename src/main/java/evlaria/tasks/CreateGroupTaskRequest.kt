package evlaria.tasks

import com.google.gson.JsonObject
import com.google.gson.annotations.SerializedName
import evlaria.gson.util.GsonUtil

/**
 * Groups the given tasks into one task; [taskTypeId] is the type the grouped task gets when the
 * server gives none. Null fields are left out of the request body.
 */
data class CreateGroupTaskRequest @JvmOverloads constructor(
    @SerializedName("task_ids") val taskIds: Collection<Long>?,
    @SerializedName("task_type_id") val taskTypeId: Int? = null
) {
    fun toJson(): JsonObject = GsonUtil.parseToJson(this)
}

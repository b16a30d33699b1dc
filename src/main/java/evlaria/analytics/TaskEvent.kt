package evlaria.analytics

import com.google.gson.JsonObject

/**
 * An analytics event about a task, sent to the server as the body built by [toJson]; kinds of
 * task events extend it with their own fields.
 */
open class TaskEvent @JvmOverloads constructor(
    val taskId: Long,
    val event: String,
    val timestamp: Long = System.currentTimeMillis()
) {
    open fun toJson(): JsonObject = JsonObject().apply {
        addProperty("task_id", taskId)
        addProperty("event", event)
        addProperty("timestamp", timestamp)
    }

    override fun toString(): String = "TaskEvent(${toJson()})"
}

package evlaria.analytics.task_broadcast

import com.google.gson.annotations.SerializedName

/**
 * What happened to a task broadcast to several drivers (e.g. received, shown, grabbed); Gson writes
 * it as the report body.
 */
data class TaskBroadcastEvent @JvmOverloads constructor(
    @SerializedName("task_id") val taskId: Long,
    @SerializedName("event") val event: String,
    @SerializedName("timestamp") val timestamp: Long = System.currentTimeMillis()
)

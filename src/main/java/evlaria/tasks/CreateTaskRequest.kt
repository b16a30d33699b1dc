package evlaria.tasks

import com.google.gson.JsonObject
import com.google.gson.annotations.SerializedName
import evlaria.gson.util.GsonUtil

/**
 * A task the driver creates. Null fields are left out of the request body.
 */
data class CreateTaskRequest @JvmOverloads constructor(
    @SerializedName("title") val title: String?,
    @SerializedName("task_type_id") val taskTypeId: Int? = null,
    @SerializedName("customer_id") val customerId: Long? = null,
    @SerializedName("address") val address: String? = null,
    @SerializedName("lat") val lat: Double? = null,
    @SerializedName("lng") val lng: Double? = null
) {
    fun toJson(): JsonObject = GsonUtil.parseToJson(this)
}

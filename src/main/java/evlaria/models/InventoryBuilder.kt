package evlaria.models

import com.google.gson.JsonObject
import java.math.BigDecimal

/**
 * The fields of an inventory item to create or to update on the server. [toJson] writes them under
 * the keys of the server's task inventory, the same keys [InventoryItem] reads; [serial] is the
 * item's scan string.
 */
@Suppress("PropertyName")
data class InventoryBuilder(
    val id: Long,
    val task_id: Long,
    val way_point_id: Long,
    val name: String?,
    val floating_inventory_id: Long = 0L,
    val quantity: Int = 1,
    val photos_count: Int = 0,
    val parentId: Long = 0L,
    val serial: String? = null,
    val isPending: Boolean = false,
    val note: String? = null,
    val scannable: Boolean = true,
    val inventoryActionsConfigurationId: Long = 0L,
    val externalId: String? = null,
    val price: BigDecimal = BigDecimal.ZERO,
    val imageUrl: String? = null,
    val width: Float = 0f,
    val height: Float = 0f,
    val length: Float = 0f,
    val weight: Float = 0f,
    val sku: String? = null
) {
    /** The id of the inventory (the product), as opposed to [id], the task inventory's own id. */
    val inventoryId: Long
        get() = floating_inventory_id

    val waypointId: Long
        get() = way_point_id

    fun toJson(): JsonObject = JsonObject().apply {
        addProperty("id", id)
        addProperty("inventory_id", floating_inventory_id)
        addProperty("task_id", task_id)
        addProperty("way_point_id", way_point_id)
        addProperty("name", name)
        addProperty("quantity", quantity)
        addProperty("original_quantity", quantity)
        addProperty("photos_count", photos_count)
        addProperty("parent_task_inventory_id", parentId)
        addProperty("scan_string", serial)
        addProperty("pending", isPending)
        addProperty("note", note)
        addProperty("scannable", scannable)
        addProperty("actions_configuration_id", inventoryActionsConfigurationId)
        addProperty("external_id", externalId)
        addProperty("price", price)
        addProperty("image", imageUrl)
        addProperty("width", width)
        addProperty("height", height)
        addProperty("length", length)
        addProperty("weight", weight)
        addProperty("sku", sku)
    }
}

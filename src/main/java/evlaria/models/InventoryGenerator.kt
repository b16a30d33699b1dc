package evlaria.models

import com.google.gson.JsonObject
import evlaria.util.ext.ifEmpty
import java.math.BigDecimal

object InventoryGenerator {
    /**
     * Create an inventory item based on the passed-in scanned code on a {@link Task}'s {@link WayPoint}
     *
     * @param task the task the inventory should be added to
     * @param waypointId the id of the waypoint that will get the inventory item
     * @param scanString the string associated with the scanned item
     * @param scanName the name of the scanned item
     */
    @JvmStatic
    fun createInventoryFromScanString(
        task: Task,
        waypointId: Long,
        scanString: String,
        scanName: String?
    ): InventoryItem {
        val waypoint = task.getWayPointById(waypointId)
        // Falls back to the whole task's inventory count when the waypoint is not found or has no
        // inventory list.
        val inventoryCount = waypoint?.inventories?.size ?: task.inventory.size
        // Ids are negative and step down with the item count. Two existing items give -3, and an
        // empty list gives -1.
        val id: Long = -1L - inventoryCount
        val taskId = task.id
        val price = BigDecimal.ZERO
        // The scan string serves as the name when scanName is empty.
        val name = scanName.ifEmpty { scanString }
        val obj = JsonObject().apply {
            val qty = 1
            val rejectedQty = 0
            val pending = true
            val scanned = true
            addProperty("id", id)
            addProperty("inventory_id", id)
            addProperty("way_point_id", waypointId)
            addProperty("task_id", taskId)
            addProperty("name", name)
            addProperty("quantity", qty)
            addProperty("original_quantity", qty)
            addProperty("price", price)
            addProperty("scan_string", scanString)
            addProperty("pending", pending)
            addProperty("parent_task_inventory_id", 0L)
            addProperty("scanned", scanned)
            addProperty("rejected_quantity", rejectedQty)
            addProperty("actions_configuration_id", 0L)
            addProperty("image", "")
        }
        // Each scanned item starts with quantity 1, zero price, no rejections, and the "scan"
        // source.
        return InventoryItem(
            id, id, name, 1, 1, 0, 0, waypointId, taskId, 0L, scanString, true, "",
            emptyList(), null, true, null, 0, 0L, emptyList(), "", price, "", 0f,
            0f, 0f, null, "", 0f, "scan"
        )
    }
}

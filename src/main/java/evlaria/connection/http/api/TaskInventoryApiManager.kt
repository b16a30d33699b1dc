/*
 * Builds Gson JSON bodies for task inventory changes and hands them to the shared
 * HttpConnectionManager's queued POST and PATCH senders. Each request first receives the current
 * location through the inherited addCurrentLocation helper. Only createInventory reports back,
 * through CreateInventoryCallback. The quantity, rejection and detail updates pass a null callback
 * and return nothing. Payloads built from Inventory collections are expanded through flatten().
 * The companion's inventoriesToJsonArray is shared so that quantity updates use one field layout.
 */
package evlaria.connection.http.api

import android.text.TextUtils
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import evlaria.ErrorCallback
import evlaria.connection.http.base.HttpConnectionManager
import evlaria.content.ResultCallback
import evlaria.controllers.LastLocationProvider
import evlaria.models.Inventory
import evlaria.models.InventoryBuilder
import evlaria.models.InventoryItem
import evlaria.util.ext.toJsonArray

class TaskInventoryApiManager(
    connection: HttpConnectionManager, locationProvider: LastLocationProvider,
    errorCallback: ErrorCallback
) : BaseApiManager(connection, locationProvider, errorCallback), TaskInventoryApi {

    companion object {
        const val TASK_INVENTORY_PATH = "/inventories"
        const val TASK_INVENTORIES_PATH = "/task_inventories"
        const val MASS_QUANTITY_UPDATE_PATH = "${TASK_INVENTORIES_PATH}/mass_quantity_update"

        const val PARAM_NAME_REJECTED_QUANTITY = "rejected_quantity"
        const val PARAM_NAME_QUANTITY = "quantity"
        const val PARAM_NAME_ID = "id"
        const val PARAM_NAME_TASK_INVENTORIES = "task_inventories"
        const val PARAM_NAME_REASON_TO_CHANGE_INVENTORY_ID = "reason_to_change_inventory_id"
        const val PARAM_NAME_REASON_TO_CHANGE_INVENTORY_TEXT = "reason_to_change_inventory_text"

        /**
         * Emits one object per element of each inventory's flatten() result, so two inventories
         * flattening to three and two items yield five array entries; an empty collection yields
         * an empty array.
         */
        fun inventoriesToJsonArray(inventories: Collection<Inventory>): JsonArray {
            val result = JsonArray()
            inventories.forEach { inventory ->
                inventory.flatten().forEach {
                    // "id" carries the inventory id, "task_inventory_id" the item's own id
                    val item = JsonObject()
                    item.addProperty("id", it.inventoryId)
                    item.addProperty("task_inventory_id", it.id)
                    item.addProperty("quantity", it.currentQuantity)
                    item.addProperty("rejected_quantity", it.rejectedQuantity)
                    result.add(item)
                }
            }
            return result
        }
    }

    override fun createInventory(inventoryItem: InventoryItem, callback: ResultCallback<InventoryItem?>) {
        val jsonObject = JsonObject()
        jsonObject.addProperty("id", inventoryItem.id)
        // Optional references and measurements below are sent only when positive; an item with
        // inventoryId 0 and weight 0.0F produces no inventory_id or weight key, while the fields
        // above are always added.
        if (inventoryItem.inventoryId > 0)
            jsonObject.addProperty("inventory_id", inventoryItem.inventoryId)
        jsonObject.addProperty("way_point_id", inventoryItem.wayPointId)
        jsonObject.addProperty("task_id", inventoryItem.taskId)
        jsonObject.addProperty("name", inventoryItem.title)
        jsonObject.addProperty("quantity", inventoryItem.currentQuantity)
        jsonObject.addProperty("original_quantity", inventoryItem.originalQuantity)
        jsonObject.addProperty("external_id", inventoryItem.externalId)
        jsonObject.addProperty("scan_string", inventoryItem.scanString)
        jsonObject.addProperty("pending", inventoryItem.isPending)
        jsonObject.addProperty("rejected_quantity", inventoryItem.rejectedQuantity)
        jsonObject.addProperty("group_uuid", inventoryItem.groupUUID)
        if (inventoryItem.parentInventoryId > 0)
            jsonObject.addProperty("parent_task_inventory_id", inventoryItem.parentInventoryId)
        if (inventoryItem.actionsConfigurationId > 0)
            jsonObject.addProperty("actions_configuration_id", inventoryItem.actionsConfigurationId)
        if (inventoryItem.weight > 0.0F)
            jsonObject.addProperty("weight", inventoryItem.weight)
        if (inventoryItem.width > 0.0F)
            jsonObject.addProperty("width", inventoryItem.width)
        if (inventoryItem.height > 0.0F)
            jsonObject.addProperty("height", inventoryItem.height)
        if (inventoryItem.length > 0.0F)
            jsonObject.addProperty("length", inventoryItem.length)

        // Location is attached after all item fields, and the body is queued with
        // CreateInventoryCallback wrapping the caller's callback.
        addCurrentLocation(jsonObject)
        connection.sendAPIPostRequestByQueue(TASK_INVENTORIES_PATH,
            jsonObject, 0, CreateInventoryCallback(callback))
    }

    override fun updateInventoryQuantities(inventoryItem: Inventory) {
        // Delegates with a single-element list and a null comment, so the request carries no
        // comment field.
        updateInventoryQuantities(inventoryItem.wayPointId, listOf(inventoryItem), null)
    }

    override fun updateInventoryQuantities(
        wayPointId: Long,
        inventoryItems: Collection<Inventory>,
        comment: String?,
    ) {
        val params = JsonObject()
        params.add("inventories", inventoriesToJsonArray(inventoryItems))
        // TextUtils.isEmpty treats both null and an empty string as empty, so neither adds a
        // comment key.
        if (!TextUtils.isEmpty(comment)) {
            params.addProperty("comment", comment)
        }

        addCurrentLocation(params)
        connection.sendApiPatchRequestByQueue(
            "/way_points/$wayPointId/inventories",
            params,
            null)
    }

    override fun updateRejectedInventories(
        reasonId: Long,
        reasonText: String,
        inventoryItems: Collection<Inventory>
    ) {
        val json = JsonObject().apply {
            addProperty(PARAM_NAME_REASON_TO_CHANGE_INVENTORY_ID, reasonId)
            addProperty(PARAM_NAME_REASON_TO_CHANGE_INVENTORY_TEXT, reasonText)

            // Unlike inventoriesToJsonArray, each entry's id here is the item's own id rather than
            // its inventoryId, and the reason id and text appear once at the top level for all
            // items.
            val allInventories = inventoryItems.flatMap { it.flatten() }
            val jsonTaskInventories = allInventories.map { inventory ->
                JsonObject().apply {
                    addProperty(PARAM_NAME_ID, inventory.id)
                    addProperty(PARAM_NAME_REJECTED_QUANTITY, inventory.rejectedQuantity)
                    addProperty(PARAM_NAME_QUANTITY, inventory.currentQuantity)
                }
            }.toJsonArray()

            add(PARAM_NAME_TASK_INVENTORIES, jsonTaskInventories)
        }

        addCurrentLocation(json)
        connection.sendAPIPostRequestByQueue(MASS_QUANTITY_UPDATE_PATH, json, 0, null)
    }

    override fun updateInventoryDetails(inventory: InventoryBuilder) {
        val params = JsonObject()
        // Capacity hint of one; the array is attached to params before it is filled, which works
        // because params holds the same array instance.
        val inventories = JsonArray(1)
        params.add("inventories", inventories)

        val inventoryJson = inventory.toJson()
        // These overwrite any id or task_inventory_id keys from toJson, giving the same id mapping
        // as inventoriesToJsonArray.
        inventoryJson.addProperty("id", inventory.inventoryId)
        inventoryJson.addProperty("task_inventory_id", inventory.id)
        inventories.add(inventoryJson)

        addCurrentLocation(params)
        // The path takes waypointId from the builder, so the PATCH targets that way point's
        // inventories.
        connection.sendApiPatchRequestByQueue(
            "/way_points/${inventory.waypointId}/inventories",
            params, null)
    }
}

/*
 * Carries out the driver's inventory changes in one shared pattern. Each method looks the item up
 * in memory through inventoryStorage, checks the item, task and waypoint, and changes the item's
 * quantities in place. It then hands the item to save, which writes memory, then the database,
 * then the server, then notifies the listener. Rejections save without sending quantities and
 * report to the server by reason instead. Creation is two-phase: a local item first, then the
 * server's copy in its place. All rejection paths share one replacer, built with this executor.
 */
package evlaria.content.inventory

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import evlaria.connection.http.api.TaskInventoryApi
import evlaria.content.ResultCallback
import evlaria.content.floating_inventory.FloatingInventoryData
import evlaria.content.infrastracture.AsyncDBAccessor
import evlaria.driver.model.result.FinishInventoryEditingResult
import evlaria.logging.BringgLog
import evlaria.logging.LogTag
import evlaria.models.InventoryBuilder
import evlaria.models.InventoryItem
import evlaria.models.Scan
import evlaria.providers.TaskProvider
import org.json.JSONObject

/**
 * The driver's changes to inventory items: quantities applied (accepted) and rejected, items
 * created and edited, and the scans that find them. Each change is made on the task's item in
 * memory, stored, sent to the server and reported to [itemChangedListener]. Rejected items that
 * have backups in the floating inventory are offered through an [InventoryReplacer].
 */
internal class InventoryActionsExecutor(
    private val inventoryStorage: InventoryMemoryStorage,
    private val taskProvider: TaskProvider,
    private val db: AsyncDBAccessor,
    private val inventoryApi: TaskInventoryApi,
    floatingInventoryData: FloatingInventoryData,
    private val itemChangedListener: InventoryItemChangedListener
) : InventoryActions, InventoryScanIntegrator {

    /**
     * One replacer serves every rejection made through this executor. It receives this executor
     * and the same listener, so its offers go through the same item changes.
     */
    private val replacer = InventoryReplacer(floatingInventoryData, taskProvider, this, itemChangedListener)

    override fun applyQuantity(inventoryId: Long, acceptedQty: Int, callback: ResultCallback<InventoryQtyChangeResult>) {
        val item = inventoryStorage.getInventoryById(inventoryId)
        // The checks run in order, so the first failing one names the error. For example, with
        // target 5, acceptedQty 6 gives INVALID_QUANTITY; with current 3 and some quantity already
        // applied, applying 3 again gives NO_CHANGES_FOUND.
        val error = when {
            item == null -> InventoryQtyChangeResult.ErrorCode.ITEM_NOT_FOUND
            taskProvider.getTaskById(item.taskId) == null -> InventoryQtyChangeResult.ErrorCode.TASK_NOT_FOUND
            acceptedQty < 0 || acceptedQty > item.targetQuantity -> InventoryQtyChangeResult.ErrorCode.INVALID_QUANTITY
            acceptedQty == item.currentQuantity && item.hasAnyAppliedQty() -> InventoryQtyChangeResult.ErrorCode.NO_CHANGES_FOUND
            else -> null
        }
        // On error nothing is changed or saved; the item, possibly null, goes back with the code.
        if (error != null) {
            BringgLog.error(LogTag.INVENTORY_SCAN, "can't apply quantity $acceptedQty to inventory $inventoryId, error=$error")
            callback.onResult(InventoryQtyChangeResult.Error(error, item))
            return
        }
        // The item cannot be null once no error was chosen. The rejected quantity is kept as it
        // is.
        item!!.setQuantities(acceptedQty, item.rejectedQuantity)
        save(listOf(item))
        callback.onResult(InventoryQtyChangeResult.Success(item))
    }

    /**
     * The result is computed at once and returned in a LiveData that already holds it.
     */
    override fun incrementCurrentQuantity(inventoryId: Long): LiveData<InventoryIncrementQtyResult> {
        val item = inventoryStorage.getInventoryById(inventoryId)
        val task = item?.let { taskProvider.getTaskById(it.taskId) }
        val result = when {
            item == null -> InventoryIncrementQtyResult.Error(InventoryIncrementQtyResult.ErrorCode.ITEM_NOT_FOUND)
            task == null -> InventoryIncrementQtyResult.Error(InventoryIncrementQtyResult.ErrorCode.TASK_NOT_FOUND, item)
            task.getWayPointById(item.wayPointId) == null ->
                InventoryIncrementQtyResult.Error(InventoryIncrementQtyResult.ErrorCode.WAYPOINT_NOT_FOUND, item)
            // An item already fully applied is returned without a change or a save.
            item.isFullyApplied -> InventoryIncrementQtyResult.ItemFullyApplied(item)
            else -> {
                item.setQuantities(item.currentQuantity + 1, item.rejectedQuantity)
                save(listOf(item))
                // The increment that completes the item is reported as ItemFullyApplied rather
                // than Success. For example, target 3 and current 2 goes to 3.
                if (item.isFullyApplied) InventoryIncrementQtyResult.ItemFullyApplied(item) else InventoryIncrementQtyResult.Success(item)
            }
        }
        return MutableLiveData(result)
    }

    override fun acceptAllQuantity(inventoryId: Long, callback: ResultCallback<InventoryQtyChangeResult>) {
        val item = inventoryStorage.getInventoryById(inventoryId)
        // A missing item passes 0, and applyQuantity then answers ITEM_NOT_FOUND. A found item
        // goes through the same checks with its full target.
        applyQuantity(inventoryId, item?.targetQuantity ?: 0, callback)
    }

    override fun rejectAllQuantity(inventoryId: Long, callback: ResultCallback<InventoryQtyChangeResult>) {
        val item = inventoryStorage.getInventoryById(inventoryId)
        // Unlike applyQuantity, only the item is checked here; its task is not looked up.
        if (item == null) {
            callback.onResult(InventoryQtyChangeResult.Error(InventoryQtyChangeResult.ErrorCode.ITEM_NOT_FOUND))
            return
        }
        item.rejectAllInventory()
        save(listOf(item))
        // The replacer is told only after the rejection is saved. Its state then picks between a
        // Replacement result, which carries the replacer, and a plain Success.
        replacer.onItemRejected(item)
        callback.onResult(if (replacer.hasReplacementItems()) InventoryQtyChangeResult.Replacement(replacer, item)
        else InventoryQtyChangeResult.Success(item))
    }

    override fun applyRemainingQuantity(inventoryId: Long, callback: ResultCallback<InventoryQtyChangeResult>) =
        acceptAllQuantity(inventoryId, callback)

    override fun applyRejection(updates: Collection<InventoryRejectionUpdate>, callback: ResultCallback<InventoryRejectionResult>) {
        // Updates whose item is not found are dropped without an error.
        val rejected = updates.mapNotNull { update ->
            inventoryStorage.getInventoryById(update.inventoryId)?.also { item ->
                val rejectedQty = update.rejectedQty.coerceIn(0, item.originalQuantity)
                // The accepted count is capped so accepted plus rejected stays within the
                // original. For example, current 8, original 10 and 4 rejected gives current
                // min(8, 6) = 6.
                item.setQuantities(minOf(item.currentQuantity, item.originalQuantity - rejectedQty), rejectedQty)
                replacer.onItemRejected(item)
            }
        }
        if (rejected.isNotEmpty()) {
            // Quantities are not sent here, since the rejection calls below report these items.
            save(rejected, sendQuantities = false)
            // One server call goes out per rejection reason, carrying only the found items whose
            // update gave that reason.
            updates.groupBy { it.reason }.forEach { (reason, reasonUpdates) ->
                inventoryApi.updateRejectedInventories(reason.id, reason.reason,
                    rejected.filter { item -> reasonUpdates.any { it.inventoryId == item.id } })
            }
        }
        // The callback is always called, even when no item was found, with the shared replacer.
        callback.onResult(InventoryRejectionResult(rejected, replacer))
    }

    /** Accepts the remaining units of every item of the waypoint. */
    override fun applyRemainingItems(waypointId: Long) {
        // Items with nothing left are skipped, and nothing is saved when none remain.
        val items = inventoryStorage.getWaypointInventory(waypointId).filter { it.hasRemainingQty() }
        items.forEach { it.setQuantities(it.targetQuantity, it.rejectedQuantity) }
        if (items.isNotEmpty()) save(items)
    }

    /** Sends the quantities of every item of the waypoint as they are now. */
    override fun finishInventoryEditing(taskId: Long, wayPointId: Long, callback: ResultCallback<FinishInventoryEditingResult>) {
        val task = taskProvider.getTaskById(taskId)
        when {
            task == null -> callback.onResult(FinishInventoryEditingResult.Error(FinishInventoryEditingResult.ErrorCode.TASK_NOT_FOUND))
            task.getWayPointById(wayPointId) == null ->
                callback.onResult(FinishInventoryEditingResult.Error(FinishInventoryEditingResult.ErrorCode.WAYPOINT_NOT_FOUND))
            else -> {
                // Items are sent as they are held in memory; nothing is changed or stored locally
                // first.
                val items = inventoryStorage.getAllInventoriesForWaypoint(taskId, wayPointId)
                inventoryApi.updateInventoryQuantities(wayPointId, items, null)
                callback.onResult(FinishInventoryEditingResult.Success)
            }
        }
    }

    /** The item is added locally at once and again with the server's copy once created there. */
    override fun createInventory(inventoryBuilder: InventoryBuilder): LiveData<CreateInventoryResult> {
        val result = MutableLiveData<CreateInventoryResult>()
        val task = taskProvider.getTaskById(inventoryBuilder.task_id)
        when {
            task == null -> result.value = CreateInventoryResult.Error(CreateInventoryResult.ErrorCode.TASK_NOT_FOUND)
            task.getWayPointById(inventoryBuilder.waypointId) == null ->
                result.value = CreateInventoryResult.Error(CreateInventoryResult.ErrorCode.WAYPOINT_NOT_FOUND)
            else -> {
                // The builder's JSON is turned into text and parsed again to build the item.
                val local = InventoryItem(JSONObject(inventoryBuilder.toJson().toString()))
                inventoryStorage.update(local)
                db.addInventory(local)
                itemChangedListener.onInventoryChanged(listOf(local))
                // The first result is set at once with setValue, which LiveData allows on the main
                // thread only. The server answer later uses postValue.
                result.value = CreateInventoryResult.LocalInventoryCreated(local)
                inventoryApi.createInventory(local) { created ->
                    if (created == null) {
                        // On a server failure the local item stays in memory and in the database.
                        result.postValue(CreateInventoryResult.Error(CreateInventoryResult.ErrorCode.REMOTE_ERROR))
                        return@createInventory
                    }
                    // The local copy leaves memory and the database before the server's copy is
                    // stored and reported.
                    inventoryStorage.remove(local.id)
                    db.removeInventory(local.id, local.taskId, local.wayPointId)
                    inventoryStorage.update(created)
                    db.addInventory(created)
                    itemChangedListener.onInventoryChanged(listOf(created))
                    result.postValue(CreateInventoryResult.RemoteInventoryCreated(created))
                }
            }
        }
        return result
    }

    /** The item takes the builder's details (its count and scan state stay) and they are sent. */
    override fun updateInventory(inventoryBuilder: InventoryBuilder): LiveData<UpdateInventoryResult> {
        val old = inventoryStorage.getInventoryById(inventoryBuilder.id)
        val result = when {
            // The task is checked before the item, so a missing task wins when both are missing.
            taskProvider.getTaskById(inventoryBuilder.task_id) == null ->
                UpdateInventoryResult.Error(UpdateInventoryResult.ErrorCode.TASK_NOT_FOUND)
            old == null -> UpdateInventoryResult.Error(UpdateInventoryResult.ErrorCode.ITEM_NOT_FOUND)
            else -> {
                val updated = InventoryItem(JSONObject(inventoryBuilder.toJson().toString()))
                // The new item takes the stored item's local state.
                updated.updateFrom(old)
                inventoryStorage.update(updated)
                db.updateInventory(updated)
                // The builder, not the merged item, is what is sent.
                inventoryApi.updateInventoryDetails(inventoryBuilder)
                itemChangedListener.onInventoryChanged(listOf(updated))
                UpdateInventoryResult.Success(updated)
            }
        }
        return MutableLiveData(result)
    }

    //region scans

    /** The server's copy of a scanned item replaces the local one. */
    override fun handleInventoryScanResponse(scan: Scan, item: InventoryItem) {
        // The item is merged with the held copy only if one is found; otherwise the server's item
        // is stored as it came.
        inventoryStorage.getInventoryById(item.id)?.let { item.updateFrom(it) }
        item.setAsScanned()
        inventoryStorage.update(item)
        db.updateInventory(item)
        itemChangedListener.onInventoryChanged(listOf(item))
    }

    /** A scan string assigned to an item counts [quantity] of its units. */
    override fun assignScan(scan: Scan, quantity: Int) {
        val item = inventoryStorage.getInventoryById(scan.taskInventoryId) ?: run {
            BringgLog.error(LogTag.INVENTORY_SCAN, "assign scan: item ${scan.taskInventoryId} not found")
            return
        }
        item.assignScan(scan.scanString)
        // The count is clamped to 0..target; for example, target 4 with quantity 7 counts 4.
        item.setQuantities(quantity.coerceIn(0, item.targetQuantity), item.rejectedQuantity)
        save(listOf(item))
    }

    override fun onItemScanned(item: InventoryItem, isManualScan: Boolean) {
        item.setAsScanned()
        // A scan of an item with nothing left still marks it scanned and saves it, without raising
        // the count.
        if (item.hasRemainingQty()) item.setQuantities(item.currentQuantity + 1, item.rejectedQuantity)
        save(listOf(item))
    }

    //endregion

    private fun save(items: Collection<InventoryItem>, sendQuantities: Boolean = true) {
        // Order matters: memory first, then the database, then the server, and the listener last,
        // so listeners read the stored state.
        items.forEach { inventoryStorage.update(it) }
        db.updateInventoryItems(items)
        // Changed items are grouped so that each waypoint gets one quantities request.
        if (sendQuantities) items.groupBy { it.wayPointId }.forEach { (wayPointId, changed) ->
            inventoryApi.updateInventoryQuantities(wayPointId, changed, null)
        }
        itemChangedListener.onInventoryChanged(items)
    }
}

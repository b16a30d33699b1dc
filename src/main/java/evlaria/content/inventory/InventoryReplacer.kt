/*
 * Keeps a queue of replacement offers for rejected inventory items and turns chosen floating
 * (backup) items into new inventory entries. onItemRejected queues an offer only when the item is
 * not pending and floating items share its inventory id. Callers read nextItem, may check a scan
 * with onItemScanned, then call replaceItem or dismissReplaceOption. Both of those end in
 * removeOption, which tells the listener that the task's inventory changed, drops the offer and
 * prunes queued offers whose backups have run out.
 */
package evlaria.content.inventory

import evlaria.content.ResultCallback
import evlaria.content.floating_inventory.FloatingInventoryData
import evlaria.driver.model.result.ReplaceInventoryScanResult
import evlaria.logging.BringgLog
import evlaria.models.FloatingInventory
import evlaria.models.InventoryBuilder
import evlaria.models.InventoryItem
import evlaria.models.scan.ScanData
import evlaria.providers.TaskProvider
import evlaria.util.ext.nonNull
import java.util.HashSet
import java.util.LinkedList

class InventoryReplacer internal constructor(private val floatingInventoryData: FloatingInventoryData,
                        private val taskProvider: TaskProvider,
                        private val inventoryActions: InventoryActions,
                        private val itemChangedListener: InventoryItemChangedListener) {

    private val logTag = "InventoryReplacer"
    /**
     * Offers in arrival order; nextItem exposes the head. Offers leave the queue only inside
     * removeOption.
     */
    private val pendingOptions = LinkedList<ReplaceInventoryOptions>()

    val nextItem: ReplaceInventoryOptions?
        get() = pendingOptions.firstOrNull()

    /**
     * Backups are floating items with the rejected item's inventoryId. removeOption also uses this
     * to prune offers that have none left.
     */
    fun getAvailableBackupItems(options: ReplaceInventoryOptions): Collection<FloatingInventory> {
        // pending items get no backup items
        return if (options.inventoryItem.isPending) {
            emptyList()
        } else {
            floatingInventoryData.getItemsByInventoryId(options.inventoryItem.inventoryId)
        }
    }

    /**
     * Creates one quantity-1 entry per usable floating id, stopping at rejectedQuantity. Ids that
     * are unknown, belong to another inventory id or repeat are skipped. E.g. rejectedQuantity 2,
     * ids [5, 5, 9, 7], all matching: 5 is used, the second 5 fails the set add, 9 is used, and 7
     * hits the cap.
     */
    fun replaceItem(options: ReplaceInventoryOptions, floatingItemIds: Collection<Long>) {
        val inventoryItem = options.inventoryItem
        val wayPointId = inventoryItem.wayPointId
        val task = taskProvider.getTaskById(inventoryItem.taskId)
        // If the task or its waypoint is missing, the method returns early: nothing is created and
        // the offer stays queued.
        if (task == null) {
            BringgLog.error(logTag, "replacement items can't find waypoint for item=$options on task=$task")
            return
        }
        val wayPoint = task.getWayPointById(wayPointId)
        if (wayPoint == null) {
            BringgLog.error(logTag, "replacement items can't find waypoint for item=$options on task=$task")
            return
        }

        // Its size is the count of entries created so far, and it stops a floating id from being
        // used twice.
        val handledFloatingTicketIds = HashSet<Long>(floatingItemIds.size)
        val rejectedQty = options.inventoryItem.rejectedQuantity
        floatingItemIds.forEach { floatingItemId ->
            if (handledFloatingTicketIds.size >= rejectedQty) return@forEach
            val floatingItem = floatingInventoryData.getItem(floatingItemId)
            if (floatingItem != null
                    && floatingItem.inventoryId == options.inventoryItem.inventoryId
                    && handledFloatingTicketIds.add(floatingItem.id)) {
                val item = options.inventoryItem
                // The entry gets the negated id of the rejected item and the floating item's
                // serial, and floating_inventory_id is set to the shared inventory id. externalId
                // and sku pass the floating item's value to nonNull.
                val inventory = InventoryBuilder(
                        id = -item.id,
                        task_id = item.taskId,
                        way_point_id = item.wayPointId,
                        name = item.name,
                        floating_inventory_id = item.inventoryId,
                        quantity = 1,//Backup item,
                        photos_count = 0,
                        parentId = item.parentInventoryId,
                        serial = floatingItem.serial,
                        isPending = item.isPending,
                        note = item.note,
                        scannable = true,
                        inventoryActionsConfigurationId = item.actionsConfigurationId,
                        externalId = item.externalId.nonNull(floatingItem.externalId),
                        price = item.price,
                        imageUrl = item.image,
                        width = item.width,
                        height = item.height,
                        length = item.length,
                        weight = item.weight,
                        sku = item.sku.nonNull(floatingItem.sku))
                inventoryActions.createInventory(inventory)
            }
        }

        // The used floating items must be removed before removeOption, so that its pruning pass
        // sees the reduced backup pool.
        floatingInventoryData.remove(handledFloatingTicketIds)
        removeOption(options)
    }

    fun dismissReplaceOption(options: ReplaceInventoryOptions) {
        removeOption(options)
    }

    /**
     * Treats the scanned string as a serial. No match gives ITEM_NOT_FOUND. The first match with
     * the offer's inventory id gives Success; otherwise the first match gives WrongItem. Nothing
     * is removed or queued here.
     */
    fun onItemScanned(options: ReplaceInventoryOptions, scanData: ScanData, callback: ResultCallback<ReplaceInventoryScanResult>) {
        val itemsBySerial = floatingInventoryData.getItemsBySerial(scanData.scanString)
        if (itemsBySerial.isEmpty()) {
            callback.onResult(ReplaceInventoryScanResult.Error(ReplaceInventoryScanResult.ErrorCode.ITEM_NOT_FOUND))
        } else {
            val firstBackupItem = itemsBySerial.firstOrNull { item -> item.inventoryId == options.inventoryItem.inventoryId }
            if (firstBackupItem != null) {
                callback.onResult(ReplaceInventoryScanResult.Success(firstBackupItem))
            } else {
                callback.onResult(ReplaceInventoryScanResult.WrongItem(itemsBySerial.first()))
            }
        }
    }

    /**
     * Each call can add a new offer, so an item rejected twice is queued twice.
     */
    internal fun onItemRejected(item: InventoryItem) {
        if (isReplaceable(item)) {
            pendingOptions.add(ReplaceInventoryOptions(item))
        }
    }

    internal fun isReplaceable(item: InventoryItem): Boolean {
        // only replaceable if not pending and has backup items.
        return !item.isPending && !floatingInventoryData.getItemsByInventoryId(item.inventoryId).isEmpty()
    }

    /**
     * True if any queued offer is on that waypoint, whatever its place in the queue.
     */
    internal fun hasPendingWaypointItems(currentWayPointId: Long): Boolean {
        return pendingOptions.any { options ->
            options.inventoryItem.wayPointId == currentWayPointId
        }
    }

    fun hasReplacementItems() = pendingOptions.isNotEmpty()

    /**
     * Notifies the listener first, but only when the task is found, then removes the offer and
     * prunes every remaining offer whose backup list is now empty.
     */
    internal fun removeOption(options: ReplaceInventoryOptions) {
        val task = taskProvider.getTaskById(options.inventoryItem.taskId)
        if (task != null) {
            itemChangedListener.onTaskInventoryChanged(task)
        }
        pendingOptions.remove(options)

        // With an empty queue there is nothing left to prune.
        if (pendingOptions.isEmpty()) return

        val itemsToRemove = arrayListOf<ReplaceInventoryOptions>()
        pendingOptions.forEach { options ->
            val backupItems = getAvailableBackupItems(options)
            if (backupItems.isEmpty()) {
                itemsToRemove.add(options)
            }
        }

        // Each pruned offer re-enters removeOption through dismissReplaceOption. That call
        // notifies for the offer's task, its remove finds nothing, and pruning runs again on the
        // shorter queue.
        if (itemsToRemove.isNotEmpty() && pendingOptions.removeAll(itemsToRemove))
            itemsToRemove.forEach { dismissReplaceOption(it) }
    }
}

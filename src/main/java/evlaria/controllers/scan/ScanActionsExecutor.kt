/*
 * Processes a driver's scans of inventory and waypoint codes and reports each outcome through
 * callbacks. Every public entry point first checks the shift state and looks up the task. It then
 * either matches the code against the waypoint's inventory, via validateScanString,
 * ScanManager.findScannedInventory and onInventoryFound, or builds a new Scan directly. recordScan
 * then stores the scan in the database, adds it to the in-memory task, notifies
 * taskChangedListener and sends it to scanApi, in that order. Scan options are read from
 * configProvider on every access, so configuration changes apply to the next scan.
 */
package evlaria.controllers.scan

import androidx.lifecycle.LiveData
import evlaria.TaskActions
import evlaria.account.CredentialsProvider
import evlaria.actions.ActionData
import evlaria.connection.http.api.ScanApi
import evlaria.content.ResultCallback
import evlaria.content.infrastracture.AsyncDBAccessor
import evlaria.content.inventory.InventoryMemoryStorage
import evlaria.content.inventory.InventoryScanCallback
import evlaria.content.inventory.InventoryScanIntegrator
import evlaria.controllers.InventoryItemActionsProvider
import evlaria.controllers.ScanManager
import evlaria.driver.model.result.FindTaskResult
import evlaria.driver.model.result.InventoryScanResult
import evlaria.driver.model.result.TakeOwnershipResult
import evlaria.logging.BringgLog
import evlaria.logging.LogTag
import evlaria.models.Inventory
import evlaria.models.InventoryGenerator
import evlaria.models.InventoryItem
import evlaria.models.Scan
import evlaria.models.configuration.InventoryActionItem
import evlaria.models.configuration.ScanConfiguration
import evlaria.models.configuration.TaskAction
import evlaria.models.scan.ScanData
import evlaria.models.tasks.Task
import evlaria.providers.ConfigProvider
import evlaria.providers.ShiftStateProvider
import evlaria.providers.TaskProvider
import evlaria.tasks.NoteActions
import evlaria.tasks.TaskActionCallback
import evlaria.tasks.TaskChangedListener
import evlaria.util.Executors
import evlaria.util.annotations.Mockable
import scan.inventory.lookup.InventoryScanLookup

/**
 * The class keeps no mutable state of its own; everything it changes lives in the injected
 * providers, storage and database. Some results are posted to executors.mainThread(), while others
 * are delivered on the calling thread.
 */
@Mockable
internal open class ScanActionsExecutor(
    val configProvider: ConfigProvider,
    val credentialsProvider: CredentialsProvider,
    val shiftStateProvider: ShiftStateProvider,

    val taskProvider: TaskProvider,
    val inventoryMemoryStorage: InventoryMemoryStorage,
    val db: AsyncDBAccessor,
    val scanApi: ScanApi,
    val itemActionsProvider: InventoryItemActionsProvider,
    val taskActions: TaskActions,
    val noteActions: NoteActions,
    val inventoryScanIntegrator: InventoryScanIntegrator,
    val taskChangedListener: TaskChangedListener,

    val executors: Executors
) : ScanActions {

    /**
     * The fallback search runs only when the task is not found locally and taskId is non-positive.
     * Scan codes that match no local item are handed to InventoryScanLookup on the computation
     * executor.
     */
    override fun scan(taskId: Long, wayPointId: Long, scanData: ScanData, callback: ScanCallback) {
        if (!shiftStateProvider.isOnShift) {
            BringgLog.error("scan taskId=$taskId, wayPointId=$wayPointId", "user not on shift")
            callback.onError(InventoryScanResult.ErrorCode.NOT_ONLINE)
            return
        }

        val scanString = scanData.scanString
        val receivedTask = taskProvider.getTaskById(taskId)
        var task = receivedTask

        var requestedWayPointId = wayPointId
        // The search takes the first cluster whose flattened hierarchy holds an item with
        // originalQuantity > 0 and exactly this scanString. For example, taskId=0 and "A1"
        // matching an item of cluster 7 with quantity 2 select cluster 7 and its
        // currentWayPointId. If that id is null, the original wayPointId is kept.
        if (receivedTask == null && taskId <= 0) {
            //this is a cluster - lets search it
            val allClusters = taskProvider.taskList.filter { it.isCluster }
            // The labelled run block lets return@outer leave both nested forEach loops at the
            // first match.
            run outer@{
                allClusters.forEach {
                    it.flattenedInventoryHierarchy.forEach { item ->
                        if (item.originalQuantity > 0 && item.scanString == scanString) {
                            task = it
                            requestedWayPointId = task?.currentWayPointId ?: requestedWayPointId
                            return@outer
                        }
                    }
                }
            }
            // This is logged whether or not a cluster matched; on no match the message shows task
            // as null.
            BringgLog.info(
                "ScanActions",
                "trying to find cluster task for scan string=$scanString, taskId=$taskId, foundClusterByScanString=$task"
            )
        }

        // A missing regular task and an unmatched cluster search both end here with
        // TASK_NOT_FOUND.
        if (task == null) {
            BringgLog.error(
                "ScanActions",
                "scan string=$scanString, taskId=$taskId, waypointId=$wayPointId, task could not be found locally"
            )
            callback.onError(InventoryScanResult.ErrorCode.TASK_NOT_FOUND)
            return
        }

        // search all remaining inventory items for this wayPointId!
        val items = task!!.getValidInventoriesByWayPointId(requestedWayPointId)

        // validateScanString has already sent onQueryLengthTooShort to the callback, so this
        // branch only logs and returns.
        if (!validateScanString(scanString, items, callback)) {
            BringgLog.error(
                "ScanActions",
                "invalid scan string=$scanString, waypointId=$requestedWayPointId, foundItems=${items.size} task=$task"
            )
            return
        }

        val foundItem = ScanManager.findScannedInventory(
            InventoryScanOptions(scanConfig),
            scanString,
            items
        )

        // Passing this executor lets the lookup call back into it.
        if (foundItem == null) {
            executors.computation().execute(InventoryScanLookup(this, scanString, callback))
        } else {
            onInventoryFound(task!!, foundItem, scanData, null, callback)
        }
    }

    /**
     * This path does no cluster search. A TAKE_SCAN action tied to a specific item (non-zero
     * taskInventoryId) is handled by the first branch; every other action goes through the general
     * match below.
     */
    override fun scan(actionData: ActionData, scanData: ScanData, callback: ScanCallback) {
        if (!shiftStateProvider.isOnShift) {
            BringgLog.error("scan scanData=$scanData, actionData=$actionData", "user not on shift")
            callback.onError(InventoryScanResult.ErrorCode.NOT_ONLINE)
            return
        }

        val scanName = scanData.scanName
        // A name that is null, empty or only whitespace is rejected before any task lookup when
        // the action requires one.
        if (actionData.mustAddScanName() && (scanName == null || scanName.isBlank())) {
            BringgLog.error(
                "ScanActions",
                "scan action requires scan name parameter, scanName=$scanName, action=$actionData"
            )
            callback.onError(InventoryScanResult.ErrorCode.INVALID_SCAN_NAME)
            return
        }

        val taskId = actionData.taskId
        val wayPointId = actionData.wayPointId
        val task = taskProvider.getTaskById(taskId)
        if (task == null) {
            callback.onError(InventoryScanResult.ErrorCode.TASK_NOT_FOUND)
            return
        }

        // In this branch the target item comes from inventoryMemoryStorage, not from the task.
        if (TaskAction.TAKE_SCAN == actionData.actionItem.taskAction && actionData.taskInventoryId != 0L) {
            val inventoryItem: InventoryItem? =
                inventoryMemoryStorage.getInventoryById(actionData.taskInventoryId)

            if (inventoryItem == null) {
                BringgLog.error(
                    "ScanActions",
                    "scan action with invalid inventory item, actionData=$actionData, scanData=$scanData"
                )
                // The take-scan question is marked done before ITEM_NOT_FOUND is reported.
                markTakeScanDone(actionData)
                callback.onError(InventoryScanResult.ErrorCode.ITEM_NOT_FOUND)
            } else {
                val configuration = configProvider.configuration
                // When the configuration allows ad-hoc scanning and the item has no scan yet, the
                // scanned code is assigned for the item's full remainingQuantity without any
                // matching. Success is then reported synchronously.
                if (configuration.adHocScanningConfig.allowAdHocScanWhenEditingInventory
                    && !inventoryItem.hasAssignedScan()
                ) {
                    // Inventory item with no scan - just assign the scan

                    //mark action done
                    noteActions.markDoneQuestion(actionData)
                    assignScanString(
                        inventoryItem, inventoryItem.remainingQuantity, scanData,
                        actionData.actionId
                    )
                    callback.onScanSuccess(inventoryItem)
                } else {
                    // Regular behavior - should have scan - lets check if the scan is the desired one
                    run p@{
                        // search all remaining inventory items for this wayPointId!
                        val items = task.getValidInventoriesByWayPointId(actionData.wayPointId)
                        val scanString = scanData.scanString

                        if (!validateScanString(scanString, items, callback)) {
                            BringgLog.error("ScanActions", "invalid scan string=$scanString")
                            return@p
                        }

                        val foundItem = ScanManager.findScannedInventory(
                            InventoryScanOptions(scanConfig),
                            scanData.scanString, items
                        )

                        // The scan succeeds only when the matched item is the one the action
                        // targets. Otherwise foundItem goes to onWrongItemScanned, and it is null
                        // when nothing matched.
                        if (foundItem?.id == actionData.taskInventoryId) {
                            onInventoryFound(task, inventoryItem, scanData, actionData, callback)
                        } else {
                            callback.onWrongItemScanned(foundItem)
                        }
                    }
                }
            }
            // This return keeps the general path below from also running for a targeted TAKE_SCAN.
            return
        }

        // search all remaining inventory items for this wayPointId!
        run p@{
            val items = task.getValidInventoriesByWayPointId(wayPointId)
            val scanString = scanData.scanString

            if (!validateScanString(scanString, items, callback)) {
                BringgLog.error("ScanActions", "invalid scan string=$scanString")
                return@p
            }

            val foundItem = ScanManager.findScannedInventory(
                InventoryScanOptions(scanConfig),
                scanString, items
            )

            if (foundItem == null) {
                executors.computation().execute(InventoryScanLookup(this, scanString, callback))
            } else {
                BringgLog.info(LogTag.INVENTORY_SCAN, "scan success: id:${foundItem.id}")
                onInventoryFound(task, foundItem, scanData, actionData, callback)
            }
        }
    }

    /**
     * The off-shift error is delivered synchronously. The search runs on the computation executor,
     * and both of its outcomes are posted to the main thread.
     */
    override fun findTaskByInventoryScanString(
        scanString: String,
        callback: ResultCallback<FindTaskResult>
    ) {
        if (!shiftStateProvider.isOnShift) {
            BringgLog.error(
                "scanWithoutMatchingItem scanString=$scanString",
                "user not on shift"
            )
            callback.onResult(FindTaskResult(null, FindTaskResult.Error.NOT_ONLINE))
            return
        }

        executors.computation().execute {
            val task = findTaskByInventoryScanString(scanString)

            if (task == null) {
                BringgLog.info(LogTag.INVENTORY_SCAN, "task not found: scanString: $scanString")
                executors.mainThread().execute {
                    callback.onResult(FindTaskResult(null, FindTaskResult.Error.TASK_NOT_FOUND))
                }
                return@execute
            }

            BringgLog.info(
                LogTag.INVENTORY_SCAN,
                "inventory belongs to different task: scanString: $scanString, task_id:${task.id}"
            )
            executors.mainThread().execute {
                callback.onResult(FindTaskResult(task))
            }
        }
    }

    /**
     * With no action involved, the scan is recorded with actionId 0.
     */
    override fun createInventoryItem(
        taskId: Long,
        waypointId: Long,
        scanData: ScanData,
        callback: ResultCallback<InventoryScanResult>
    ) {
        createInventoryFromScan(taskId, waypointId, 0, scanData, callback)
    }

    override fun createInventoryItem(
        actionData: ActionData,
        scanData: ScanData,
        callback: ResultCallback<InventoryScanResult>
    ) {
        createInventoryFromScan(
            actionData.taskId,
            actionData.wayPointId,
            actionData.actionId,
            scanData,
            callback
        )
    }

    /**
     * A non-zero taskInventoryId binds the scan to an existing, unscanned item of the task.
     * Otherwise a waypoint-level scan is recorded. Every result is delivered synchronously.
     */
    override fun applyScanAction(
        actionData: ActionData,
        scanData: ScanData,
        callback: ResultCallback<InventoryScanResult>
    ) {
        if (!shiftStateProvider.isOnShift) {
            BringgLog.error(
                "ScanActions",
                "scan action error - user not on shift, scanData=$scanData, actionData=$actionData"
            )
            callback.onResult(InventoryScanResult.Error(null, InventoryScanResult.ErrorCode.NOT_ONLINE))
            return
        }

        val scanName = scanData.scanName
        if (actionData.mustAddScanName() && (scanName == null || scanName.isBlank())) {
            BringgLog.error(
                "ScanActions",
                "scan action requires scan name parameter, scanName=$scanName, action=$actionData"
            )
            callback.onResult(
                InventoryScanResult.Error(
                    null,
                    InventoryScanResult.ErrorCode.INVALID_SCAN_NAME
                )
            )
            return
        }

        val task = taskProvider.getTaskById(actionData.taskId)
        if (task == null) {
            BringgLog.error(
                "ScanActions",
                "scan action error - task not found, scanData=$scanData, actionData=$actionData"
            )
            callback.onResult(InventoryScanResult.Error(null, InventoryScanResult.ErrorCode.TASK_NOT_FOUND))
            return
        }

        if (actionData.taskInventoryId != 0L) {
            // The take-scan question is closed before the item checks, so it is marked done even
            // when the item is missing or already scanned.
            markTakeScanDone(actionData)
            // Here the item is read from the task, unlike scan(actionData, …), which reads
            // inventoryMemoryStorage.
            val foundItem = task.getInventoryById(actionData.taskInventoryId)
            BringgLog.info(
                LogTag.INVENTORY_SCAN,
                "scan actionData=$actionData, found item=$foundItem"
            )
            if (foundItem == null) {
                BringgLog.error(
                    LogTag.INVENTORY_SCAN,
                    "item not found actionData=$actionData, found item=$foundItem"
                )
                callback.onResult(InventoryScanResult.Error(null, InventoryScanResult.ErrorCode.ITEM_NOT_FOUND))
                return
            }
            if (foundItem.hasAssignedScan()) {
                BringgLog.error(
                    LogTag.INVENTORY_SCAN,
                    "item already scanned actionData=$actionData, found item=$foundItem"
                )
                callback.onResult(
                    InventoryScanResult.Error(
                        foundItem,
                        InventoryScanResult.ErrorCode.ITEM_ALREADY_SCANNED
                    )
                )
                return
            }

            // The integrator is told about the scan before recordScan persists and uploads it.
            inventoryScanIntegrator.onItemScanned(foundItem, scanData.isManual)
            recordScan(
                Scan(
                    foundItem,
                    credentialsProvider.userId,
                    scanData.scanString,
                    scanData.isManual,
                    actionData.actionId
                ), task, scanData.scanName
            )
            callback.onResult(InventoryScanResult.Success(foundItem))
        } else {
            // Zero for both inventoryId and taskInventoryId makes this a waypoint-level scan that
            // belongs to no item.
            val scan = Scan(
                actionData.taskId, actionData.wayPointId, 0, 0, credentialsProvider.userId,
                scanData.scanString, scanData.isManual, actionData.actionId
            )
            recordScan(scan, task, scanData.scanName)
            markTakeScanDone(actionData)
            callback.onResult(InventoryScanResult.ScanAddedToWaypoint(scan))
        }
    }

    /**
     * This records a waypoint-level scan with actionId 0 and no name requirement; both results are
     * delivered synchronously.
     */
    override fun attachScan(
        taskId: Long,
        waypointId: Long,
        scanData: ScanData,
        callback: ResultCallback<WaypointScanResult>
    ) {
        if (!shiftStateProvider.isOnShift) {
            BringgLog.error("addScan scanData=$scanData", "user not on shift")
            callback.onResult(WaypointScanResult.Error(WaypointScanResult.ErrorCode.NOT_ONLINE))
            return
        }

        val task = taskProvider.getTaskById(taskId)

        if (task == null) {
            BringgLog.error(
                "ScanActions",
                "apply waypoint scan ERROR scanData=$scanData, taskId=$taskId, waypointId=$waypointId - task not found locally"
            )
            callback.onResult(WaypointScanResult.Error(WaypointScanResult.ErrorCode.TASK_NOT_FOUND))
            return
        }

        val scan = Scan(
            taskId, waypointId, 0, 0, credentialsProvider.userId,
            scanData.scanString, scanData.isManual, 0
        )

        recordScan(scan, task, scanData.scanName)

        callback.onResult(WaypointScanResult.Success(scan))
    }

    /**
     * No result is reported; when off shift or when the scan string is blank, the method only logs
     * and returns. The Scan takes its task, waypoint and both inventory ids from the item.
     */
    override fun assignScanString(item: Inventory, quantity: Int, scanData: ScanData, actionId: Long) {
        if (!shiftStateProvider.isOnShift) {
            BringgLog.error("assign scan, item=$item", "user not on shift")
            return
        }

        val scanString = scanData.scanString
        if (scanString.isBlank()) {
            BringgLog.error("ScanActions", "assignScan: scanString is empty")
            return
        }
        val scan = Scan(
            item.taskId,
            item.wayPointId,
            item.inventoryId,
            item.id,
            credentialsProvider.userId,
            scanString,
            scanData.isManual,
            actionId
        )
        val taskId = scan.taskId
        val waypointId = scan.waypointId
        val taskInventoryId = scan.taskInventoryId
        // The in-memory integrator is updated first, then the local database, then the server, all
        // with the same quantity and ids.
        inventoryScanIntegrator.assignScan(scan, quantity)
        //Local update
        db.assignScanToInventory(taskId, waypointId, taskInventoryId, scanString, quantity)
        //API call
        scanApi.assignScan(taskId, waypointId, taskInventoryId, scanString, scanData.isManual)
    }

    /**
     * When off shift, the callback is never called. Otherwise a false return from item.unload() is
     * reported as ALREADY_UNLOADED.
     */
    override fun unloadInventory(inventoryId: Long, scanData: ScanData, callback: ResultCallback<InventoryScanResult>) {
        if (!shiftStateProvider.isOnShift) {
            BringgLog.error("can't unload while off shift, inventoryId=$inventoryId", "user not on shift")
            return
        }

        val item = inventoryMemoryStorage.getInventoryById(inventoryId)

        if (item == null) {
            BringgLog.error("ScanActions", "unload: can't unload - local inventory item is null, inventoryId=$inventoryId")
            callback.onResult(InventoryScanResult.Error(null, InventoryScanResult.ErrorCode.ITEM_NOT_FOUND))
        } else if (!item.unload()) {
            BringgLog.error("ScanActions", "unload: can't unload - local inventory item is already unloaded, item=$item")
            callback.onResult(InventoryScanResult.Error(item, InventoryScanResult.ErrorCode.ALREADY_UNLOADED))
        } else {
            BringgLog.info(LogTag.INVENTORY_SCAN, "unload inventory=$item")
            callback.onResult(InventoryScanResult.Success(item))
            // The server call is made after the success callback has already run.
            scanApi.unload(item.taskId, item.wayPointId, scanData.scanString, item.id)
        }
    }

    /**
     * This has no shift check; the result arrives through the LiveData that scanApi returns.
     */
    override fun takeOwnershipAndAddScan(scanData: ScanData): LiveData<TakeOwnershipResult?> {
        return scanApi.takeOwnershipOnScan(scanData.scanString)
    }

    //region Private methods

    private val scanConfig: ScanConfiguration
        get() {
            // Because the value is read through the getter on each access, every
            // InventoryScanOptions built here uses the current configuration.
            return configProvider.configuration.scanConfig
        }

    /**
     * Unlike the cluster search in scan, this searches only non-cluster tasks. It collects every
     * exact match with originalQuantity > 0 and lets ScanManager choose among them. The task is
     * then fetched again by the chosen item's taskId.
     */
    private fun findTaskByInventoryScanString(scanString: String): Task? {
        val tasks = taskProvider.taskList.filter { !it.isCluster }
        val inventories: MutableList<InventoryItem> = mutableListOf()
        for (task in tasks) {
            inventories.addAll(task.flattenedInventoryHierarchy.filter {
                it.originalQuantity > 0 && it.scanString == scanString
            })
        }
        if (inventories.isNotEmpty()) {
            val foundItem = ScanManager.findScannedInventory(
                InventoryScanOptions(scanConfig),
                scanString, inventories
            )
            if (foundItem != null) {
                return taskProvider.getTaskById(foundItem.taskId)
            }
        }
        return null
    }


    /**
     * The new item is generated from the scan string. It is attached to the task and stored in the
     * database before acceptance is checked, so it stays even if acceptance fails.
     */
    private fun createInventoryFromScan(
        taskId: Long,
        waypointId: Long,
        actionId: Long,
        scanData: ScanData,
        callback: ResultCallback<InventoryScanResult>
    ) {
        if (!shiftStateProvider.isOnShift) {
            BringgLog.error(
                "createInventoryFromScan scanData=$scanData, taskId=$taskId, waypointId=$waypointId",
                "user not on shift"
            )
            callback.onResult(InventoryScanResult.Error(null, InventoryScanResult.ErrorCode.NOT_ONLINE))

            return
        }

        val task = taskProvider.getTaskById(taskId)

        if (task == null) {
            BringgLog.error(
                "ScanActions",
                "createInventoryFromScan ERROR scanData=$scanData, taskId=$taskId, waypointId=$waypointId - task not found locally"
            )
            callback.onResult(InventoryScanResult.Error(null, InventoryScanResult.ErrorCode.TASK_NOT_FOUND))

            return
        }

        val inventoryItem = InventoryGenerator.createInventoryFromScanString(
            task, waypointId, scanData.scanString, scanData.scanName
        )
        val scan = Scan(
            inventoryItem,
            credentialsProvider.userId,
            scanData.scanString,
            scanData.isManual,
            actionId
        )

        task.assignInventory(inventoryItem)

        db.addInventory(inventoryItem)

        // An accepted task records the scan at once. Otherwise the task is accepted first, and the
        // scan is recorded only in onActionDone.
        if (task.isAccepted) {
            recordScan(scan, task, scanData.scanName)
            executors.mainThread().execute {
                callback.onResult(
                    InventoryScanResult.Success(
                        inventoryItem
                    )
                )
            }
        } else {
            taskActions.accept(task.id, task.isFuture, object : TaskActionCallback {
                override fun onActionDone() {
                    BringgLog.info(
                        LogTag.TASK_ACCEPT,
                        "inventory scan accept task by scan - taskAccepted=${task.id}, scan=$scan"
                    )

                    recordScan(scan, task, scanData.scanName)
                    executors.mainThread().execute {
                        callback.onResult(
                            InventoryScanResult.Success(
                                inventoryItem
                            )
                        )
                    }
                }

                // On failure no scan is recorded, and the already-added item is returned with
                // TASK_NOT_ACCEPTED.
                override fun onActionFailed(errorCode: Int) {
                    executors.mainThread().execute {
                        callback.onResult(
                            InventoryScanResult.Error(
                                inventoryItem,
                                InventoryScanResult.ErrorCode.TASK_NOT_ACCEPTED
                            )
                        )
                    }
                }
            })
        }
    }

    /**
     * A null task skips the in-memory update and the listener notification, but the database write
     * and API call still happen. InventoryScanCallback receives the scan and the integrator for
     * the server response.
     */
    private fun recordScan(scan: Scan, task: Task?, scanName: String?) {
        db.addScan(scan)

        task?.let {
            it.addScan(scan)
            taskChangedListener.onTaskChanged(it)
        }

        scanApi.scan(scan, scanName, InventoryScanCallback(scan, inventoryScanIntegrator))
    }

    /**
     * When partial scan codes are not allowed, every string passes. Otherwise it must reach the
     * configured minimum length and be long enough to tell the items apart. For example, a minimum
     * of 4 and the scan "12" give onQueryLengthTooShort(4).
     */
    private fun validateScanString(scanString: String, items: Collection<InventoryItem>, callback: ScanCallback): Boolean {
        if (!scanConfig.isAllowPartialScanCode) {
            return true
        }

        val requiredLength = scanConfig.minRequiredScanCodeLength
        if (scanString.length < requiredLength) {
            BringgLog.error(
                "ScanActions", "scanString length lower than configuration required length,"
                    + " requiredLength:$requiredLength"
            )
            callback.onQueryLengthTooShort(requiredLength)
            return false
        }

        // A positive result is taken as the number of characters needed to pick out a single item,
        // and it is reported to the callback.
        val minRequiredLength = ScanManager.getMinDigitsForUniqueness(
            InventoryScanOptions(scanConfig), scanString, items.toList()
        )
        if (minRequiredLength > 0) {
            BringgLog.error(
                "ScanActions", "scanString length lower than unique items required length,"
                    + " requiredLength:$minRequiredLength"
            )
            callback.onQueryLengthTooShort(minRequiredLength)
            return false
        }

        return true
    }

    /**
     * First decides whether the scan counts, then requires that no mandatory actions other than
     * TAKE_SCAN remain before the scan is recorded.
     */
    private fun onInventoryFound(
        task: Task,
        foundItem: InventoryItem,
        scanData: ScanData,
        actionData: ActionData?,
        callback: ScanCallback
    ) {
        val configuration = configProvider.configuration
        val isScanCodeUnique = configuration.isScanCodeUnique

        // An item never scanned always counts. A scanned item with unique scan codes and
        // currentQuantity > 0 is treated as already scanned. Any other scanned item counts only if
        // hasRemainingQty() is true; for example, without unique codes and with quantity left, it
        // is accepted again.
        var wasOrHasRemainingQty = !foundItem.wasScanned()
        if (!wasOrHasRemainingQty && isScanCodeUnique && foundItem.currentQuantity > 0) {
            wasOrHasRemainingQty = false
        } else {
            wasOrHasRemainingQty = wasOrHasRemainingQty || foundItem.hasRemainingQty()
        }

        if (wasOrHasRemainingQty) {
            itemActionsProvider.getRemainingMandatoryInventoryActions(
                foundItem,
                object : ResultCallback<Collection<InventoryActionItem>> {
                    // TAKE_SCAN entries are excluded, so a pending take-scan action alone does not
                    // block the scan.
                    override fun onResult(result: Collection<InventoryActionItem>) {
                        val remainingMandatoryInventoryActions =
                            result.filter { TaskAction.TAKE_SCAN != it.taskAction }
                        if (remainingMandatoryInventoryActions.isNotEmpty()) {
                            // No scan is recorded here, and this callback is not posted to the
                            // main thread.
                            callback.onRemainingMandatoryActions(foundItem, remainingMandatoryInventoryActions)
                        } else {
                            BringgLog.info(
                                LogTag.INVENTORY_SCAN,
                                "scan actionData=$actionData, found item=$foundItem"
                            )

                            inventoryScanIntegrator.onItemScanned(foundItem, scanData.isManual)
                            val scan = Scan(
                                foundItem, credentialsProvider.userId, scanData.scanString,
                                scanData.isManual, actionData?.actionId ?: 0L
                            )
                            recordScan(scan, task, scanData.scanName)
                            // The take-scan question is closed only after the scan has been
                            // recorded.
                            markTakeScanDone(actionData)

                            executors.mainThread().execute {
                                callback.onScanSuccess(foundItem)
                            }
                        }
                    }
                }
            )
        } else {
            // An already-scanned item still closes the take-scan question, so the action is not
            // left open.
            markTakeScanDone(actionData)

            executors.mainThread().execute {
                callback.onItemAlreadyScanned(foundItem)
            }
        }
    }

    /**
     * Only TAKE_SCAN actions are marked done; null actionData and other action types are ignored.
     */
    private fun markTakeScanDone(actionData: ActionData?) {
        if (actionData != null && TaskAction.TAKE_SCAN == actionData.actionItem.taskAction) {
            noteActions.markDoneQuestion(actionData)
        }
    }
}

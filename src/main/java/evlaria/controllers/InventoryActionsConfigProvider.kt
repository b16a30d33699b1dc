/*
 * Works out which configured inventory actions apply to an inventory item, and what is still left
 * to do for it. getAllInventoryActions builds and caches the matching items. The other callback
 * methods build on it: the top-level results come from it, the mandatory results from the
 * top-level ones, and the remaining results narrow it further. TaskActionRuleEvaluator is
 * re-applied at each layer before filtering. Done work is taken out by the synchronous
 * getRemainingInventoryActions overload. That overload reads the waypoint's notes, the item's done
 * question ids and its scan state. Rejection reasons are resolved separately from the task's tag
 * and waypoint type.
 */
package evlaria.controllers

import evlaria.content.ResultCallback
import evlaria.content.TaskActionRuleEvaluator
import evlaria.logging.BringgLog
import evlaria.models.Inventory
import evlaria.models.configuration.InventoryActionItem
import evlaria.models.configuration.InventoryModelConfig
import evlaria.models.configuration.TaskAction
import evlaria.models.configuration.inventory.InventoryRejectionReason
import evlaria.providers.ConfigProvider
import evlaria.providers.LocalUserProvider
import evlaria.providers.TaskProvider

/**
 * Implements InventoryItemActionsProvider. Configuration, local tasks and the current user are
 * read on every call. Only the action cache is kept between calls.
 */
class InventoryActionsConfigProvider(private val configProvider: ConfigProvider, private val taskProvider: TaskProvider,
                                     private val localUserProvider: LocalUserProvider) :
    InventoryItemActionsProvider {

    private val tag: String = "InventoryActionsConfigProvider"
    /**
     * Keyed by inventory item id. Cached items wrap the Inventory instance that was passed on the
     * first call for that id.
     */
    private val actionsCache = HashMap<Long, Collection<InventoryActionItem>>()

    override fun getAllInventoryActions(inventoryItem: Inventory, callback: ResultCallback<Collection<InventoryActionItem>>) {

        // Items without actions return before the cache is read or written.
        if (!inventoryItem.hasActions()) {
            callback.onResult(emptySet())
            return
        }

        // The result is computed once per item id and kept unless it is empty. An empty result is
        // dropped, so a missing task is looked up again on a later call. Config
        // changes are not picked up for ids already cached.
        val actions = actionsCache.getOrPut(inventoryItem.id){
            val localTask = taskProvider.getTaskById(inventoryItem.taskId)
            if (localTask == null) {
                BringgLog.error(tag, "can't find local task for inventory item actions, inventory=$inventoryItem")
                emptySet()
            } else {
                val configuration = configProvider.configuration
                // A missing actionsConfigurationId entry yields null, which ends as an empty set.
                val inventoryOrder = configuration.inventoryActionsConfig[inventoryItem.actionsConfigurationId] as InventoryModelConfig?
                val inventoryTaskActionsList = inventoryOrder?.taskActionsList

                // An action is kept only if it is supported, its waypoint code matches this item's
                // waypoint, and its task type is compatible. A null task type on either side
                // matches anything. For example, a task of type 7 keeps actions typed null or 7
                // and drops an action typed 3.
                inventoryTaskActionsList?.filter { actionItem ->
                    InventoryItemActionsProvider.isSupported(actionItem.taskAction) &&
                            // waypoint type codes: 1 matches any waypoint, 2 first, 3 last, 4 customer, 5 warehouse
                            when (actionItem.wayPointType) {
                                1 -> true
                                2 -> localTask.isFirst(inventoryItem.wayPointId)
                                3 -> localTask.isLast(inventoryItem.wayPointId)
                                4 -> localTask.isCustomerWayPoint(inventoryItem.wayPointId)
                                5 -> localTask.isWarehouseWayPoint(inventoryItem.wayPointId)
                                else -> false
                            } &&
                            (localTask.taskTypeId == null || actionItem.taskTypeId == null || actionItem.taskTypeId == localTask.taskTypeId)
                }
                    ?.mapTo(LinkedHashSet(inventoryTaskActionsList.size)) {
                        InventoryActionItem(it, inventoryItem)
                    } ?: emptySet()
            }.toSet()
        }
        if (actions.isEmpty()) actionsCache.remove(inventoryItem.id)

        // The result reaches the caller only through the evaluator, which applies rule updates
        // before invoking the callback.
        TaskActionRuleEvaluator.applyRuleUpdates(actions,callback)
    }

    /**
     * Rules are applied again after dropping non-top-level and reject actions, so the callback
     * sees the rule state of the filtered list.
     */
    override fun getTopLevelInventoryActions(inventoryItem: Inventory, callback: ResultCallback<Collection<InventoryActionItem>>) {
        getAllInventoryActions(inventoryItem, object : ResultCallback<Collection<InventoryActionItem>> {
            override fun onResult(result: Collection<InventoryActionItem>) {
                TaskActionRuleEvaluator.applyRuleUpdates(
                    result.filter { it.isTopLevel && it.taskAction != TaskAction.REJECT_INVENTORY },
                    callback
                )
            }
        })
    }

    /**
     * Rules are applied once more before filtering, so rule.isMandatory is read after the latest
     * updates.
     */
    override fun getMandatoryInventoryActions(inventoryItem: Inventory, callback: ResultCallback<Collection<InventoryActionItem>>) {
        getTopLevelInventoryActions(inventoryItem, object : ResultCallback<Collection<InventoryActionItem>> {
            override fun onResult(result: Collection<InventoryActionItem>){
                TaskActionRuleEvaluator.applyRuleUpdates(result,object : ResultCallback<Collection<InventoryActionItem>>{
                    override fun onResult(result: Collection<InventoryActionItem>) {
                        callback.onResult(result.filter { it.rule.isMandatory })
                    }
                })
            }
        })
    }

    override fun getRemainingMandatoryInventoryActions(inventoryItem: Inventory, callback: ResultCallback<Collection<InventoryActionItem>>) {
        // A fully rejected item has nothing mandatory left, so no lookup is done.
        if (inventoryItem.isFullyRejected) {
            callback.onResult(emptySet())
            return
        }

        getMandatoryInventoryActions(inventoryItem,object : ResultCallback<Collection<InventoryActionItem>> {
            override fun onResult(result: Collection<InventoryActionItem>) {
                if (result.isEmpty()) {
                    callback.onResult(emptySet())
                    return
                }
                // The mandatory list is passed to the synchronous overload to subtract work
                // already done.
                callback.onResult(getRemainingInventoryActions(inventoryItem, result))
            }

        })

    }

    /**
     * Results are collected in answerMap and delivered once, after the last item's callback. With
     * an empty collection the counter starts at zero and the loop never runs, so the callback is
     * not invoked.
     */
    override fun getRemainingMandatoryInventoryActions(inventoryItems: Collection<Inventory>,callback: ResultCallback<Map<Inventory, Collection<InventoryActionItem>>>) {
        val answerMap = HashMap<Inventory, Collection<InventoryActionItem>>()
        var remainingActionsCallback: Int = inventoryItems.size
        inventoryItems.forEach { inventoryItem ->
            getRemainingInventoryActions(inventoryItem, object : ResultCallback<Collection<InventoryActionItem>> {
                override fun onResult(remainingActions: Collection<InventoryActionItem>) {
                    // An item is included only if at least one remaining action is mandatory, but
                    // it maps to all of its remaining actions. For example, remaining {A
                    // mandatory, B optional} maps to {A, B}, while remaining {B} is left out.
                    val mandatoryInventoryActions = remainingActions.filter { it.rule.isMandatory }
                    if (mandatoryInventoryActions.isNotEmpty()) {
                        answerMap[inventoryItem] = remainingActions
                    }

                    remainingActionsCallback--
                    if (remainingActionsCallback == 0) {
                        callback.onResult(answerMap)
                    }
                }
            })
        }
    }

    override fun getRemainingInventoryActions(inventoryItem: Inventory, callback: ResultCallback<Collection<InventoryActionItem>>) {
        // Items with no original quantity, or that are rejected in full or through their pickup
        // item, have nothing remaining.
        if (inventoryItem.originalQuantity <= 0 || inventoryItem.isFullyRejected || inventoryItem.isDropOffInventoryRejectedByPickupItem) {
            callback.onResult(emptySet())
            return
        }

        getTopLevelInventoryActions(inventoryItem, object : ResultCallback<Collection<InventoryActionItem>> {
            override fun onResult(all: Collection<InventoryActionItem>) {
                if (all.isEmpty()) {
                    callback.onResult(emptySet())
                    return
                }

                callback.onResult(getRemainingInventoryActions(inventoryItem, all))
            }
        })
    }

    /**
     * Runs synchronously and does not use the cache. totalActions is indexed by action id, so
     * actions sharing an id collapse to the last one. Each later step then removes ids of
     * completed work.
     */
    internal fun getRemainingInventoryActions(inventoryItem: Inventory, totalActions: Collection<InventoryActionItem>): Collection<InventoryActionItem> {
        if (inventoryItem.isFullyRejected || inventoryItem.isDropOffInventoryRejectedByPickupItem) return emptySet()

        val waypoint = taskProvider.getWayPoint(inventoryItem.taskId, inventoryItem.wayPointId)
        if (waypoint == null) {
            BringgLog.error(tag, "can't find waypoint for remaining inventory actions, inventory=$inventoryItem")
            return emptySet()
        }

        val actionsMap: MutableMap<Long, InventoryActionItem> = HashMap()
        totalActions.forEach { action ->
            actionsMap[action.id] = action
        }
        var notes = waypoint.notes
        if (notes.isNotEmpty()) {
            // Only notes written by the current user for this inventory item count as completing
            // an action.
            notes = notes.filter { note -> note.isMyNote(localUserProvider.currentUser) && note.taskInventoryId == inventoryItem.id}
            notes.forEach { noteData -> actionsMap.remove(noteData.actionId) }
        }
        // Answered questions are matched by action id through doneQuestionIds.
        actionsMap.keys.removeAll(inventoryItem.doneQuestionIds)

        // Once the item is scanned or has a scan assigned, every TAKE_SCAN action counts as done.
        if (inventoryItem.wasScannedOrHasAssignedScan()) {
            val scanIds = actionsMap.values.filter { TaskAction.TAKE_SCAN == it.taskAction }.map { it.id }
            actionsMap.keys.removeAll(scanIds)
        }

        // Returns the map's live values view, not a copy.
        return actionsMap.values
    }

    override fun getInventoryRejectionReasons(taskId: Long, wayPointId: Long): Collection<InventoryRejectionReason> {
        val res = mutableListOf<InventoryRejectionReason>()

        val localTask = taskProvider.getTaskById(taskId)
        if (localTask == null) {
            // A missing local task yields an empty list.
            BringgLog.error("getInventoryRejectionReasons", "no local task for taskId= $taskId")
            return res
        }

        val configuration = configProvider.configuration

        val defaultReasons = configuration.defaultInventoryRejectionReasons
        val tagBasedReasons = configuration.getInventoryRejectionReasons(localTask.tagId)
        val wptBasedReasons = configuration.getInventoryRejectionReasonsForWaypointType(localTask.getWaypointType(wayPointId))

        // Tag reasons come first, then defaults, and a reason present in both appears twice.
        // retainAll then keeps only entries equal to a reason for this waypoint's type. For
        // example, tag {A}, default {B, C} and waypoint {A, C} give [A, C].
        res.addAll(tagBasedReasons)
        res.addAll(defaultReasons)
        res.retainAll(wptBasedReasons)

        return res
    }
}

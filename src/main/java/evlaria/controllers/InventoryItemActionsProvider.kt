package evlaria.controllers

import evlaria.content.ResultCallback
import evlaria.models.Inventory
import evlaria.models.configuration.InventoryActionItem
import evlaria.models.configuration.TaskAction
import evlaria.models.configuration.inventory.InventoryRejectionReason

interface InventoryItemActionsProvider {

    /**
     * Gets all the action items related to this inventory item:
     * supported task actions whose waypoint type and task type match the item's task,
     * triggered callback with all matched items.
     */
    fun getAllInventoryActions(inventoryItem: Inventory, callback: ResultCallback<Collection<InventoryActionItem>>)

    /**
     * Gets all the top level items from results of getAllInventoryActions(Inventory)
     */
    fun getTopLevelInventoryActions(inventoryItem: Inventory, callback: ResultCallback<Collection<InventoryActionItem>>)

    /**
     * Gets all the mandatory items from results of getTopLevelInventoryActions(Inventory)
     * based on rules.
     */
    fun getMandatoryInventoryActions(inventoryItem: Inventory, callback: ResultCallback<Collection<InventoryActionItem>>)

    /**
     * Same as getMandatoryInventoryActions, minus item's and waypoint's already done items on inventory
     */
    fun getRemainingMandatoryInventoryActions(inventoryItem: Inventory, callback: ResultCallback<Collection<InventoryActionItem>>)

    /**
     * Maps each item to all of its remaining actions, but only items with at least one mandatory
     * remaining action are included. The callback fires once, after every item has answered. With
     * an empty collection it never fires.
     */
    fun getRemainingMandatoryInventoryActions(inventoryItems: Collection<Inventory>,callback: ResultCallback<Map<Inventory,Collection<InventoryActionItem>>>)

    /**
     * Gets all the remaining items from results of getTopLevelInventoryActions(Inventory),
     * minus already done items
     */
    fun getRemainingInventoryActions(inventoryItem: Inventory, callback: ResultCallback<Collection<InventoryActionItem>>)

    /**
     * Returns reasons from the task's tag and from the defaults, limited to those allowed for the
     * waypoint's type. The result is empty if the task is not found locally.
     */
    fun getInventoryRejectionReasons(taskId: Long, wayPointId: Long) : Collection<InventoryRejectionReason>

    companion object {
        // Actions outside this set are dropped from every result, whatever the configuration
        // lists.
        private val supportedTaskActions = setOf(
            TaskAction.FORM, TaskAction.TAKE_PICTURE, TaskAction.ASK_QUESTION, TaskAction.TAKE_NOTE,
            TaskAction.TAKE_SIGNATURE, TaskAction.REJECT_INVENTORY, TaskAction.TAKE_SCAN, TaskAction.EDIT_INVENTORY_DETAILS
        )

        // A null action is never in the set, so it returns false.
        fun isSupported(taskAction: TaskAction?): Boolean {
            return supportedTaskActions.contains(taskAction)
        }
    }
}

/*
 * Pairs a scanned string and a quantity with one inventory item of a task's waypoint.
 */
package evlaria.content.actions

class AssignScanToInventoryAsyncRequestData(taskId: Long, waypointId: Long, inventoryItemId: Long, val assignedScanString: String, val quantity: Int) : InventoryActionAsyncRequestData(taskId, waypointId, inventoryItemId)

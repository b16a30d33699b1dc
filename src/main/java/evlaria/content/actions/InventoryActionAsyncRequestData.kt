/*
 * Base for requests aimed at one inventory item, adding its id to the task and waypoint ids.
 */
package evlaria.content.actions

open class InventoryActionAsyncRequestData(taskId: Long, wayPointId: Long, open val inventoryItemId: Long): WaypointActionAsyncRequestData(taskId, wayPointId){
}

/*
 * Names one action to mark done by its action, task inventory and waypoint ids.
 */
package evlaria.content.actions

class MarkActionDoneAsyncRequestData (val actionId: Long, val taskInventoryId: Long, val waypointId: Long)

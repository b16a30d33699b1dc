/*
 * Waypoint request carrying collected cash; Java callers may omit cash, which then defaults to
 * zero.
 */
package evlaria.content.actions

class CashCollectedAsyncRequestData @JvmOverloads constructor(taskId: Long, wayPointId: Long, val cash: Float = 0f): WaypointActionAsyncRequestData(taskId, wayPointId)

/*
 * Returns extra JSON data at three levels: task, waypoint within task, inventory within waypoint.
 */
package evlaria.providers

import org.json.JSONObject

interface ExtrasProvider {
    fun getTaskExtras(taskId: Long): JSONObject
    
    fun getWaypointExtras(taskId: Long, waypointId: Long): JSONObject
    
    fun getInventoryExtras(
        taskId: Long,
        waypointId: Long,
        inventoryId: Long
    ): JSONObject
}

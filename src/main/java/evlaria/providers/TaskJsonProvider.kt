/*
 * Returns nullable Gson JSON for a task, waypoint or inventory id.
 */
package evlaria.providers

import com.google.gson.JsonObject

interface TaskJsonProvider {
    fun getTaskJson(taskId: Long): JsonObject?

    fun getWaypointJson(waypointId: Long): JsonObject?

    fun getInventoryJson(id: Long): JsonObject?
}

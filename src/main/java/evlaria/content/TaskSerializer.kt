/*
 * Turns a task id, optionally with waypoint and inventory ids, into a Gson JsonObject or null.
 */
package evlaria.content

import com.google.gson.JsonObject

interface TaskSerializer {
    fun serializeToJson(taskId: Long): JsonObject?

    fun serializeToJson(taskId: Long, waypointId: Long, taskInventoryId: Long): JsonObject?
}

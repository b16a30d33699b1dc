package evlaria.models

import org.json.JSONObject

/**
 * A location share that lets the customer of one waypoint watch the driver.
 */
data class SharedLocation(val id: Long, val taskId: Long, val wayPointId: Long) {

    constructor(json: JSONObject) : this(
        json.optLong("id"),
        json.optLong("task_id"),
        json.optLong("way_point_id")
    )

    fun isWatchedForWayPoint(wayPointId: Long): Boolean = this.wayPointId == wayPointId
}

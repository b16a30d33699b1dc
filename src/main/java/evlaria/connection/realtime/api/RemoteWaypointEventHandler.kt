package evlaria.connection.realtime.api

import org.json.JSONObject

/**
 * Applies waypoint events from the realtime server; each JSON argument is the raw event payload.
 */
interface RemoteWaypointEventHandler {

    fun onWaypointAdded(args: JSONObject)

    fun onWayPointUpdated(args: JSONObject)

    fun onWayPointViewed(taskId: Long, waypointId: Long)
}

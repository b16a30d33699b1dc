/*
 * Holds waypoints whose status is updated together, with one shared start timestamp.
 */
package evlaria.content.actions

import evlaria.models.tasks.Waypoint

class MassWaypointsStatusUpdateAsyncRequest (val wayPoints: Array<Waypoint>, val startTimestamp: Long)

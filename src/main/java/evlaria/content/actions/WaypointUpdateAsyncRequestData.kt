/*
 * Wraps waypoint update data from the app, taking the task and waypoint ids for the base request
 * from that data.
 */
package evlaria.content.actions

import evlaria.models.WayPointUpdatedDataFromApp

class WaypointUpdateAsyncRequestData(val data: WayPointUpdatedDataFromApp) : WaypointActionAsyncRequestData(data.taskId,
                                                                                                            data.wayPointId)

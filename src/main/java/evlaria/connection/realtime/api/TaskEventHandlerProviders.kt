package evlaria.connection.realtime.api

import evlaria.TaskActions
import evlaria.tasks.NoteActions
import evlaria.tasks.WaypointActions

/**
 * What TaskEventHandler needs from the SDK to replay server-side changes through the local
 * actions.
 */
interface TaskEventHandlerProviders {

    fun getTaskActions(): TaskActions

    fun getWayPointActions(): WaypointActions

    fun noteActions(): NoteActions

    /**
     * Registers geofences for the waypoints of accepted route tasks; allowRemove lets the
     * registration drop geofences already registered to make room.
     */
    fun addFutureGeofences(allowRemove: Boolean)
}

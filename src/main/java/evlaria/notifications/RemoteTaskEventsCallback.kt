/*
 * Lists the task and waypoint events a handler reports. A removal arrives either singly through
 * the inherited onTaskRemoved or as a batch of ids through onTasksRemoved.
 */
package evlaria.notifications

import evlaria.models.NoteData
import evlaria.models.tasks.Task
import evlaria.models.tasks.Waypoint

/**
 * A callback for communication between event handler and the sdk
 */
interface RemoteTaskEventsCallback : OnTaskRemovedListener {

    fun onTaskAdded(task: Task)

    fun onTasksRemoved(taskIds: Collection<Long>)

    fun onTaskUpdated(task: Task)

    fun onTaskAccepted(task: Task)

    /**
     * Postponement passes only the task id, not the Task object.
     */
    fun onTaskPostponed(taskId: Long)

    fun onWaypointAdded(task: Task, waypoint: Waypoint)

    fun onWaypointUpdate(task: Task, waypoint: Waypoint)

    fun onWaypointViewed(task: Task, waypoint: Waypoint)

    fun onNewTaskNote(task: Task, noteData: NoteData)
}

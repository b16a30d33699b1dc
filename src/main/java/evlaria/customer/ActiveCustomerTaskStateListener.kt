/*
 * A callback contract for each stage of a task, each receiving the affected Task.
 */
package evlaria.customer

import evlaria.models.Task

interface ActiveCustomerTaskStateListener {
    fun onNewTask(task: Task)
    fun onTaskStarted(task: Task)
    fun onWaypointArrived(task: Task)
    fun onNewWaypointStarted(task: Task)
    fun onTaskDone(task: Task)
    fun onTaskRemoved(task: Task)
}

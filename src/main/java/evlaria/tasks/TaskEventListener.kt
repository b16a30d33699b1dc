package evlaria.tasks

import evlaria.models.Task

/**
 * Told about a task after an action on it changed it: started, arrived at or left a waypoint.
 */
fun interface TaskEventListener {
    fun onTaskEvent(task: Task)
}

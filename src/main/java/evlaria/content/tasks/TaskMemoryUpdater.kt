package evlaria.content.tasks

import evlaria.models.tasks.Task
import evlaria.notifications.RemoteTaskEventsCallback
import evlaria.tasks.TaskChangedListener

/**
 * Changes to apply to the in-memory task list, whether they come from the driver's own actions
 * or from server events.
 */
interface TaskMemoryUpdater : RemoteTaskEventsCallback, TaskChangedListener {
    fun onTasksAdded(tasks: Collection<Task>)
}

package evlaria.content.tasks

import evlaria.models.tasks.Task

/**
 * Told whenever the in-memory task list changes, with the whole list by task id.
 */
interface TaskListChangedListener {
    fun onTaskListChanged(taskMap: Map<Long, Task>)
}

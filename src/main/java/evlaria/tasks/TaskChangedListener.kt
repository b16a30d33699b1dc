/*
 * Task update listener whose single-task method wraps the task in a one-element list.
 */
package evlaria.tasks

import evlaria.models.tasks.Task

interface TaskChangedListener {
    fun onTaskChanged(task: Task) {
        onTasksChanged(listOf(task))
    }
    fun onTasksChanged(tasks:Collection<Task>)
}

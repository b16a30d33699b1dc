/*
 * Callback invoked when loading finishes, with tasks and breaks together.
 */
package evlaria.content.actions.callback

import evlaria.models.TasksAndBreaks

interface LoadTasksAndBreaksCallback {
    fun onLoadingDone(tasksAndBreaks: TasksAndBreaks)
}

/*
 * Callback invoked when loading finishes, with the loaded tasks.
 */
package evlaria.content.actions.callback

import evlaria.models.tasks.Task

interface LoadTasksCallback {
    fun onLoadingDone(tasks: Collection<Task>)
}

/*
 * Receives the id of a task that was canceled.
 */
package evlaria.tasks

interface TaskRemoveExecutor {
    fun onTaskCanceled(taskId:Long)
}

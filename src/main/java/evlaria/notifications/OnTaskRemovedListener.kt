/*
 * Callback that receives the id of a removed task.
 */
package evlaria.notifications

interface OnTaskRemovedListener {

    fun onTaskRemoved(taskId: Long)
}

/*
 * Callback told when a task starts, given only its task id.
 */
package evlaria.location.geofence

interface HandsFreeInteraction {
    fun onTaskStarted(taskId: Long)
}

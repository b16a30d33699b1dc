/*
 * Base request holding the task id that the waypoint, inventory and note requests inherit.
 */
package evlaria.content.actions

open class TaskActionAsyncRequestData(val taskId: Long)
{
}

/*
 * Task request recording an alert type and an alert time.
 */
package evlaria.content.actions

class TaskAlertAsyncRequestData(taskId: Long, val alertType: Int, val alertTime: Long): TaskActionAsyncRequestData(taskId) {
}

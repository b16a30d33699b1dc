/*
 * Task request carrying an alert type and a callback object for the check.
 */
package evlaria.content.actions

import evlaria.content.actions.callback.GetTaskHasAlertCallback

class TaskAlertCheckAsync(taskId: Long, val alertType: Int, val callback: GetTaskHasAlertCallback): TaskActionAsyncRequestData(taskId) {
}

/*
 * Callback receiving one Boolean result about whether a task has an alert.
 */
package evlaria.content.actions.callback

interface GetTaskHasAlertCallback {
    fun onResponse(taskHasAlertOnDb: Boolean)
}

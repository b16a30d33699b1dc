package evlaria.logging

/**
 * Shared tags for log lines of one flow (shift, task, scan...) written from several classes.
 */
object LogTag {
    const val LOGIN = "login"
    const val START_SHIFT = "start_shift"
    const val END_SHIFT = "end_shift"
    const val GET_SHIFT = "get_shift"
    const val TASK_ACCEPT = "task_accept"
    const val TASK_START = "task_start"
    const val TASK_ARRIVE = "task_arrive"
    const val TASK_CANCEL = "task_cancel"
    const val INVENTORY_SCAN = "inventory_scan"
    const val GEOFENCE_TRIGGERED = "geofence_triggered"
}

/*
 * Turns the message key of an incoming push into one of the real-time event types, each carrying
 * two boolean flags. The key constants are private to the companion, so from is the only way in.
 * Eighteen keys are matched by prefix, so extra trailing text is tolerated, while seven must match
 * exactly. A key that matches nothing yields null rather than an exception, so callers get a
 * nullable result to handle.
 */
package evlaria.push

/**
 * Each constant passes (ignoreOffShift, requireTaskId) in that order, so swapping the two
 * arguments compiles silently but flips the flags; MASS_TASK_REMOVED is the only removal type with
 * requireTaskId false.
 */
internal enum class RealTimeEventType(val ignoreOffShift: Boolean, val requireTaskId: Boolean) {
    TASK_ASSIGNED(false, true),
    NEW_GRAB_TASK(true, true),
    REFRESH_TASK(false, true),
    WAYPOINT_ADDED(true, true),
    ACCEPT_TASK_REMAINDER(true, true),
    START_TASK_REMAINDER(true, true),
    BROADCAST_TASK(false, true),
    TASK_REMOVED(true, true),
    GRAB_TASK_REMOVED(false, true),
    MASS_TASK_REMOVED(false, false),
    TOO_MANY_STARTED_TASKS_ALERT(false, false),
    ANNOUNCEMENT(false, false),
    NEW_TASK_NOTE(false, true),
    NEW_FORM(false, true),
    ROUTE_OPTIMIZATION_READY(true, false),
    START_DIAGNOSTICS(false, false),
    STOP_DIAGNOSTICS(false, false),
    NO_LOCATION_REPORTS_ALERT(true, false),
    TEST_MESSAGE(false, false),
    CLIENT_LOG_REQUESTED(false, false),
    SHIFT_STARTED(false, false),
    SHIFT_ENDED(true, false),
    TASKS_READY_TO_EXECUTE(false, false),
    SIGN_UP_DELIVERY_BLOCKS_REMAINDER(false, false),
    CONFIGURATION_UPDATE(true, false);

    /**
     * Only from reads these keys; the GCM_ and FCM_ name prefixes play no part in matching.
     */
    companion object {
        /**
        Event types.
         */
        private const val GCM_MESSAGE_TYPE_TASK_ASSIGNED = "task_assigned"
        private const val GCM_MESSAGE_READY_TO_GRAB = "task_ready_to_grab"
        private const val GCM_MESSAGE_TYPE_TASK_NOT_ACCEPTED = "task_not_accepted"
        private const val GCM_MESSAGE_TYPE_TASK_NOT_STARTED = "task_not_started"
        private const val GCM_MESSAGE_TYPE_TASK_REMOVED = "task_removed"
        private const val GCM_MESSAGE_TYPE_WAY_POINT_ADDED = "new_way_point"
        private const val GCM_MESSAGE_NEW_NOTE = "note_created"
        private const val GCM_MESSAGE_NEW_FORM = "form_created"
        private const val GCM_MESSAGE_TYPE_REFRESH_TASK = "request_refresh"
        private const val GCM_MESSAGE_TYPE_TOO_MANY_STARTED_TASKS = "too_many_started_tasks"
        private const val GCM_MESSAGE_TYPE_WARNING_GOING_OFFLINE = "warn_before_turning_offline"
        private const val GCM_MESSAGE_TYPE_ANNOUNCEMENT = "announcement"
        private const val GCM_MESSAGE_TYPE_TEST = "test_1"
        /**
         * The keys from here through configuration updated contain spaces and are compared by
         * exact equality in from, so "shift ended" maps to SHIFT_ENDED while "shift ended x" gives
         * null.
         */
        private const val GCM_MESSAGE_SHARE_LOGS = "share logs"
        private const val GCM_MESSAGE_START_SHIFT = "shift started"
        private const val GCM_MESSAGE_END_SHIFT = "shift ended"
        private const val GCM_MESSAGE_CONFIGURATION_UPDATED = "configuration updated"
        private const val GCM_MESSAGE_FUTURE_TASKS = "tasks_ready_to_execute"
        private const val GCM_MESSAGE_MASS_REMOVE = "mass_remove"
        private const val FCM_MESSAGE_START_DIAGNOSTICS = "start_diagnose"
        private const val FCM_MESSAGE_STOP_DIAGNOSTICS = "stop_diagnose"
        private const val FCM_MESSAGE_OPTIMIZATION_INFO = "optimization_info"
        private const val FCM_MESSAGE_SIGN_UP_DELIVERY_BLOCKS = "delivery_blocks_invite"
        private const val FCM_MESSAGE_TASK_BROADCAST = "broadcasted task to grab"
        private const val FCM_MESSAGE_GRAB_TASK_REMOVED = "grab_task_removed"

        @JvmStatic
        fun from(key: String): RealTimeEventType? {
            return when {
                // Branches run top to bottom and the first true one wins; prefix checks accept
                // trailing text, so "task_assigned_42" returns TASK_ASSIGNED and
                // "request_refresh:7" returns REFRESH_TASK.
                key.startsWith(GCM_MESSAGE_TYPE_TASK_ASSIGNED) ->
                    TASK_ASSIGNED
                key.startsWith(GCM_MESSAGE_READY_TO_GRAB) ->
                    NEW_GRAB_TASK
                key.startsWith(GCM_MESSAGE_TYPE_REFRESH_TASK) ->
                    REFRESH_TASK
                key.startsWith(GCM_MESSAGE_TYPE_WAY_POINT_ADDED) ->
                    WAYPOINT_ADDED
                key.startsWith(GCM_MESSAGE_TYPE_TASK_NOT_ACCEPTED) ->
                    ACCEPT_TASK_REMAINDER
                key.startsWith(GCM_MESSAGE_TYPE_TASK_NOT_STARTED) ->
                    START_TASK_REMAINDER
                key.startsWith(FCM_MESSAGE_TASK_BROADCAST) ->
                    BROADCAST_TASK
                key.startsWith(GCM_MESSAGE_TYPE_TASK_REMOVED) ->
                    TASK_REMOVED
                // No prefix key is currently a prefix of another key, so order does not change
                // results yet; a new key that extends an existing prefix must be placed above it
                // or it will be swallowed.
                key.startsWith(FCM_MESSAGE_GRAB_TASK_REMOVED) ->
                    GRAB_TASK_REMOVED
                key.startsWith(GCM_MESSAGE_MASS_REMOVE) ->
                    MASS_TASK_REMOVED
                key.startsWith(GCM_MESSAGE_TYPE_TOO_MANY_STARTED_TASKS) ->
                    TOO_MANY_STARTED_TASKS_ALERT
                key.startsWith(GCM_MESSAGE_TYPE_ANNOUNCEMENT) ->
                    ANNOUNCEMENT
                key.startsWith(GCM_MESSAGE_NEW_NOTE) ->
                    NEW_TASK_NOTE
                key.startsWith(GCM_MESSAGE_NEW_FORM) ->
                    NEW_FORM
                key.startsWith(FCM_MESSAGE_OPTIMIZATION_INFO) ->
                    ROUTE_OPTIMIZATION_READY
                key.startsWith(FCM_MESSAGE_START_DIAGNOSTICS) ->
                    START_DIAGNOSTICS
                key.startsWith(FCM_MESSAGE_STOP_DIAGNOSTICS) ->
                    STOP_DIAGNOSTICS
                key.startsWith(FCM_MESSAGE_SIGN_UP_DELIVERY_BLOCKS) ->
                    SIGN_UP_DELIVERY_BLOCKS_REMAINDER
                // From here matching is exact, so these seven keys tolerate no suffix or case
                // change: "test_1" gives TEST_MESSAGE, but "test_12" falls through every branch to
                // null.
                GCM_MESSAGE_TYPE_WARNING_GOING_OFFLINE == key ->
                    NO_LOCATION_REPORTS_ALERT
                GCM_MESSAGE_TYPE_TEST == key ->
                    TEST_MESSAGE
                GCM_MESSAGE_SHARE_LOGS == key ->
                    CLIENT_LOG_REQUESTED
                GCM_MESSAGE_START_SHIFT == key ->
                    SHIFT_STARTED
                GCM_MESSAGE_END_SHIFT == key ->
                    SHIFT_ENDED
                GCM_MESSAGE_FUTURE_TASKS == key ->
                    TASKS_READY_TO_EXECUTE
                GCM_MESSAGE_CONFIGURATION_UPDATED == key ->
                    CONFIGURATION_UPDATE
                else -> null
            }
        }
    }
}

package evlaria.controllers.scan

import evlaria.models.Scan

/**
 * Outcome of attaching a scan to a waypoint; Success carries the recorded scan.
 */
sealed class WaypointScanResult {

    enum class ErrorCode {
        NOT_LOGGED_IN,
        NOT_ONLINE,
        TASK_NOT_FOUND
    }

    data class Success(val scan: Scan) : WaypointScanResult()
    data class Error(val error: ErrorCode) : WaypointScanResult()
}

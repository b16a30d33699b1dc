package evlaria.driver.model.result

/**
 * Outcome of a note, image or form action; success only when no error is set.
 */
data class NoteResult(val error: Error? = null) {

    val success: Boolean
        get() = error == null

    enum class Error {
        NOT_LOGGED_IN,
        NOT_ONLINE,
        TASK_NOT_FOUND,
        WAYPOINT_NOT_FOUND,
        INVENTORY_NOT_FOUND,
        TASK_NOT_ARRIVED,
        INVALID_TASK_STATE
    }
}

/*
 * Receives a submission's progress as steps out of a total, its completion, the first missing or
 * invalid field, and errors named by Error.
 */
package evlaria.actions

import evlaria.models.configuration.forms.FormField

interface FormSubmitterCallback {

    fun onProgress(progress: Int, total: Int)

    fun onFormSubmitted()

    fun onMissingValueError(formField: FormField)

    fun onError(error: Error)

    enum class Error {
        NOT_LOGGED_IN, NOT_ONLINE, TASK_NOT_FOUND, WAYPOINT_NOT_FOUND,
        INVENTORY_NOT_FOUND, WAYPOINT_NOT_ARRIVED, INVALID_TASK_STATE
    }
}

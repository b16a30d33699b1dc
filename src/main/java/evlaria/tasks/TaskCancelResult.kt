/*
 * Outcome of a task cancel attempt: a null error means success, and requiredActions, empty by
 * default, lists pending actions.
 */
package evlaria.tasks

import evlaria.models.configuration.TaskActionItem
import evlaria.util.annotations.Mockable

@Mockable
data class TaskCancelResult (val error: Error? = null, val requiredActions: Collection<TaskActionItem> = emptyList()) {
    enum class Error{
        NOT_LOGGED_IN, NOT_ONLINE, TASK_NOT_FOUND, INVALID_ARGUMENTS, ACTIONS_REQUIRED
    }

    val success get() = error == null
}

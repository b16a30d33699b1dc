/*
 * Extends the customer actions with an observable view of the active task's state.
 */
package evlaria.customer

import androidx.lifecycle.LiveData

import evlaria.models.TaskState

interface ActiveCustomerActionsAndEventListener: ActiveCustomerActions {
    /**
     * customer's "active" task
     */
    fun activeTask() : LiveData<TaskState>
}

package evlaria

import android.location.Location
import androidx.lifecycle.LiveData
import evlaria.content.TaskSerializer
import evlaria.customer.ActiveCustomerActions
import evlaria.models.TaskState

/**
 * What a "customer as a driver" app gets: the actions on its active task, and the state to observe.
 */
interface BringgSdkActiveCustomerClient {
    fun getActiveCustomerActions(): ActiveCustomerActions

    fun isLoggedIn(): LiveData<Boolean>

    /** Whether the customer is on shift, i.e. can act on tasks. */
    fun isOnline(): LiveData<Boolean>

    fun activeTask(): LiveData<TaskState>

    fun currentLocation(): LiveData<Location>

    fun getTaskSerializer(): TaskSerializer
}

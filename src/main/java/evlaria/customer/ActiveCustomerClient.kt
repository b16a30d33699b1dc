/*
 * Exposes the customer-as-driver state to apps as LiveData and turns task updates into
 * BringgTaskStateListener events. Login and shift state come from the LiveData passed in, and the
 * active task comes from the CustomerAsDriverImplementor. Location updates are stored in a
 * LiveData the client owns.
 */
package evlaria.customer

import android.location.Location

import androidx.annotation.Keep
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.google.android.gms.location.LocationListener

import evlaria.BringgSdkActiveCustomerClient
import evlaria.BringgTaskStateListener
import evlaria.content.TaskSerializer
import evlaria.models.Task
import evlaria.models.TaskState

/**
 * Client for interaction with the task lifecycle of a "customer as a driver" instance.
 *
 * This is a "facade" of various methods and interfaces, exposing a consolidated
 * client to apps
 */
@Keep
class ActiveCustomerClient(private val loggedInLiveData: LiveData<Boolean>,
                           private val onShiftLiveData: LiveData<Boolean>,
                           private val taskStateListener: BringgTaskStateListener,
                           private val activeCustomerActions: CustomerAsDriverImplementor,
                           private val taskSerializer: TaskSerializer) : BringgSdkActiveCustomerClient, LocationListener {
    private var currentUserLocation : MutableLiveData<Location> = MutableLiveData()

    override fun getActiveCustomerActions(): ActiveCustomerActions {
        return activeCustomerActions
    }

    override fun isLoggedIn(): LiveData<Boolean> {
        return loggedInLiveData
    }

    override fun isOnline(): LiveData<Boolean> {
        // Being online is reported as being on shift.
        return onShiftLiveData
    }

    override fun activeTask(): LiveData<TaskState> {
       return activeCustomerActions.activeTask()
    }

    override fun currentLocation(): LiveData<Location> {
        return currentUserLocation
    }

    /**
     * The checks are not exclusive, so one update can fire several events; a started, done task
     * whose current waypoint is checked in triggers all three.
     */
    fun onActiveTaskUpdate(task: Task) {
        if (task.isStarted)
            taskStateListener.onTaskStarted(task)

        task.currentWayPoint?.let {
            if (it.isCheckedIn) taskStateListener.onWayPointCheckIn(it)
        }

        if (task.isDone || task.isCanceled)
            taskStateListener.onTaskRemoved(task.id)
    }

    /**
     * postValue allows calls off the main thread; observers receive the latest location on the
     * main thread.
     */
    override fun onLocationChanged(location: Location) {
        location?.let { currentUserLocation.postValue(it) }

    }

    override fun getTaskSerializer()= taskSerializer

}

/*
 * Read side of the driver state, offered as LiveData to observe rather than through callbacks.
 * refreshTaskList returns nothing, so callers see the new list through taskList, and single tasks
 * or waypoints through task and waypoint by id.
 */
package evlaria.driver.infrastructure

import androidx.lifecycle.LiveData
import evlaria.location.home.HomeState
import evlaria.models.BringgUser
import evlaria.models.Cluster
import evlaria.models.Home
import evlaria.models.Task
import evlaria.models.Waypoint

/**
 * [LiveData] sources for the driver's state, tasks and waypoints.
 */
interface DriverLiveData {
    val login: LiveData<Boolean>
    val user: LiveData<BringgUser?>
    val online: LiveData<Boolean>
    val taskList: LiveData<List<Task>>
    fun refreshTaskList()
    val homeMap: LiveData<Map<Home, HomeState>>
    val clusters: LiveData<List<Cluster>>
    fun task(taskId: Long): LiveData<Task?>
    fun waypoint(waypointId: Long): LiveData<Waypoint?>
    val extras: DriverExtras
}

/*
 * Keeps the driver's current tasks, waypoints and clusters and publishes them as LiveData.
 * onTasksChanged replaces the whole task snapshot and rebuilds the id lookups. It then posts each
 * task and waypoint to any observer created through task or waypoint, and posts null to observers
 * of entries that vanished. Login, user, online, home and extras data pass straight through from
 * the constructor.
 */
package evlaria.driver.implementation

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import evlaria.content.polling.TaskFetcher
import evlaria.controllers.task.ClusterResult
import evlaria.driver.infrastructure.DriverExtras
import evlaria.driver.infrastructure.DriverLiveData
import evlaria.location.home.HomeState
import evlaria.logging.BringgLog
import evlaria.models.BringgUser
import evlaria.models.Cluster
import evlaria.models.Home
import evlaria.models.Task
import evlaria.models.Waypoint
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap

internal class DriverSdkLiveData(
    override val login: LiveData<Boolean>,
    override val user: LiveData<BringgUser?>,
    override val online: LiveData<Boolean>,
    private val taskFetcher: TaskFetcher,
    override val homeMap: LiveData<Map<Home, HomeState>>,
    override val extras: DriverExtras
) : DriverLiveData {

    /**
     * Holds pickup areas followed by drop-off areas; starts empty and changes only in
     * onClustersChanged.
     */
    override val clusters: MutableLiveData<List<Cluster>> = MutableLiveData(listOf())

    /**
     * Current snapshot in update order; cleared and refilled on each onTasksChanged, then copied
     * into taskList.
     */
    private val tasks: MutableList<Task> = Collections.synchronizedList(mutableListOf())

    /**
     * Starts out empty until the first update.
     */
    override val taskList: MutableLiveData<List<Task>> = MutableLiveData(listOf())

    /**
     * Only asks the fetcher for open tasks; taskList itself changes only when onTasksChanged runs.
     */
    override fun refreshTaskList() {
        taskFetcher.getOpenTasks()
    }
    private val taskMap: ConcurrentHashMap<Long, Task> = ConcurrentHashMap()
    private val waypointMap: ConcurrentHashMap<Long, Waypoint> = ConcurrentHashMap()

    /**
     * One LiveData per requested id, created on first request and kept, so all callers for an id
     * share it and later receive updates and removals.
     */
    private val taskLiveDataMap: MutableMap<Long, MutableLiveData<Task?>> = hashMapOf()
    private val waypointLiveDataMap: MutableMap<Long, MutableLiveData<Waypoint?>> = hashMapOf()

    /**
     * Returns the cached LiveData for the id, or creates one seeded from the last update, holding
     * null if the id was not in it.
     */
    override fun task(taskId: Long): LiveData<Task?> {
        var taskLiveData = taskLiveDataMap[taskId]
        if (taskLiveData == null) {
            taskLiveData = MutableLiveData(taskMap[taskId])
            taskLiveDataMap[taskId] = taskLiveData
        }
        return taskLiveData
    }

    override fun waypoint(waypointId: Long): LiveData<Waypoint?> {
        var waypointLiveData = waypointLiveDataMap[waypointId]
        if (waypointLiveData == null) {
            waypointLiveData = MutableLiveData(waypointMap[waypointId])
            waypointLiveDataMap[waypointId] = waypointLiveData
        }
        return waypointLiveData
    }

    /**
     * Removal sets are taken before the maps are cleared, because afterwards the old entries are
     * gone. Example: previous ids 1 and 2, update holding 2 and 3; observers of 2 and 3 get the
     * new tasks, observers of 1 get null.
     */
    internal fun onTasksChanged(updatedTaskMap: Map<Long, Task>) {
        // entries missing from the update; their observers are notified with null
        val tasksToRemove = taskMap.filter { !updatedTaskMap.containsKey(it.key) }
        // A waypoint counts as removed when its task is absent from the update or that task no
        // longer returns it from getWayPointById.
        val waypointsToRemove = waypointMap.filter { (wpId, wp) ->
            updatedTaskMap[wp.taskId]?.getWayPointById(wpId) ==
                    null
        }
        tasks.clear()
        taskMap.clear()
        waypointMap.clear()
        tasks.addAll(updatedTaskMap.values)
        tasks.forEach { task ->
            BringgLog.info("DriverSdkLiveData", "task list updated, task=$task")
            val taskId = task.id
            taskMap[taskId] = task
            // postValue delivers later on the main thread; if several values are posted to one
            // LiveData before then, observers see only the last.
            taskLiveDataMap[taskId]?.postValue(task)
            task.wayPoints.forEach {
                val wpId = it.id
                waypointMap[wpId] = it
                waypointLiveDataMap[wpId]?.postValue(it)
            }
        }
        waypointsToRemove.forEach { waypointLiveDataMap[it.key]?.postValue(null) }
        tasksToRemove.forEach { (id, task) ->
            taskLiveDataMap[id]?.postValue(null)
            task.wayPoints.forEach { waypointLiveDataMap[it.id]?.postValue(null) }
        }
        // Posts a read-only copy, so a later update leaves the list that observers hold as it is.
        taskList.postValue(Collections.unmodifiableList(tasks.toList()))
    }

    /**
     * Pickup areas come first in the combined list, then drop-off areas.
     */
    internal fun onClustersChanged(clusterResult: ClusterResult) {
        clusters.postValue(clusterResult.pickupClusterAreas + clusterResult.dropOffClusterAreas)
    }
}

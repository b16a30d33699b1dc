package evlaria.content.tasks

import android.location.Location
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import evlaria.BringgSDKClient
import evlaria.content.inventory.InventoryItemChangedListener
import evlaria.content.inventory.InventoryMemoryStorage
import evlaria.content.polling.OnTaskLoadedListener
import evlaria.controllers.task.ClusterResult
import evlaria.logging.BringgLog
import evlaria.models.Break
import evlaria.models.CancellationReason
import evlaria.models.InventoryItem
import evlaria.models.NoteData
import evlaria.models.TasksAndBreaks
import evlaria.models.configuration.ClusterMode
import evlaria.models.tasks.ClusterArea
import evlaria.models.tasks.Task
import evlaria.models.tasks.Waypoint
import evlaria.providers.BreakProvider
import evlaria.providers.ConfigProvider
import evlaria.providers.TaskAndWaypointProvider
import evlaria.providers.TaskByIdProvider
import evlaria.tasks.TaskMemoryStorage
import java.util.concurrent.CopyOnWriteArraySet
import kotlin.math.abs

/**
 * The driver's tasks and breaks in memory: the task list the SDK reads and shows. Fetches from the
 * server, the driver's task actions and realtime events all change it through the updater calls;
 * after every change the whole list is published to [getTasksAndBreaks], [clusterAreas] and the
 * task list listeners. Cluster tasks (negative ids) are local and survive a reload. The cluster areas
 * group the open tasks as the configuration's cluster mode says.
 */
class TasksBreaksMemoryStorage : TaskAndWaypointProvider, TaskByIdProvider, TaskMemoryUpdater, TaskMemoryStorage,
    BreakProvider, OnTaskLoadedListener, InventoryItemChangedListener, InventoryMemoryStorage {

    private val lock = Any()

    /** Keeps the posts in the order their snapshots are taken. */
    private val publishLock = Any()

    /** By task id, in list order. Guarded by [lock]. */
    private val tasks = LinkedHashMap<Long, Task>()
    private var breakList: List<Break> = emptyList()
    private var activeTaskId: Long? = null

    private val tasksAndBreaks = MutableLiveData(TasksAndBreaks(emptyList(), emptyList()))
    private val mutableClusterAreas = MutableLiveData(ClusterResult())
    private val mutableActiveBreak = MutableLiveData<Break>()
    private val taskListChangedListeners = CopyOnWriteArraySet<TaskListChangedListener>()

    /** The cluster tasks held, as their areas, pickup and drop-off apart. */
    val clusterAreas: LiveData<ClusterResult> = mutableClusterAreas

    override val activeBreak: LiveData<Break> = mutableActiveBreak

    override val breaks: Collection<Break>
        get() = synchronized(lock) { breakList }

    /** The configuration whose cluster mode groups the tasks into cluster areas. */
    @Volatile
    private var configProvider: ConfigProvider? = null

    /** Binds the storage to the client: it receives what the client's task fetcher loads. */
    internal fun init(sdk: BringgSDKClient) {
        configProvider = sdk
        sdk.getTaskFetcher().setOnTaskLoadedListener(this)
    }

    fun getTasksAndBreaks(): LiveData<TasksAndBreaks> = tasksAndBreaks

    fun addTaskListChangedListener(listener: TaskListChangedListener) {
        taskListChangedListeners.add(listener)
    }

    /** Forgets every task, cluster tasks too, and the breaks, e.g. on logout. */
    fun clear() {
        synchronized(lock) {
            tasks.clear()
            activeTaskId = null
        }
        clearBreaks()
    }

    fun clearBreaks() {
        synchronized(lock) { breakList = emptyList() }
        mutableActiveBreak.postValue(null)
        publish()
    }

    //region providers

    override val taskList: List<Task>
        get() = synchronized(lock) { tasks.values.toList() }

    /**
     * The driver's state as a task status, as location settings use it: the active task's status
     * (2 started, 3 checked in), else -2 when a task is late, 6 when one is accepted, 1 when one
     * is only assigned, and 0 with no task.
     */
    override val currentStatus: Int
        get() = synchronized(lock) {
            val active = activeTaskId?.let { tasks[it] }
            val open = tasks.values.filter { !it.isDone && !it.isCanceled }
            when {
                active != null && (active.isStarted || active.isCheckedIn) -> active.status
                open.any { it.isCheckedIn } -> 3
                open.any { it.isStarted } -> 2
                open.any { it.isLate } -> -2
                open.any { it.isAccepted } -> 6
                open.isNotEmpty() -> 1
                else -> 0
            }
        }

    override fun getTaskById(taskId: Long): Task? = synchronized(lock) { tasks[taskId] }

    override fun containsTask(id: Long): Boolean = synchronized(lock) { tasks.containsKey(id) }

    override fun getWayPoint(taskId: Long, waypointId: Long): Waypoint? =
        getTaskById(taskId)?.getWayPointById(waypointId)

    override fun getWayPoint(waypointId: Long): Waypoint? =
        getTaskByWaypointId(waypointId)?.getWayPointById(waypointId)

    override fun getTaskByWaypointId(wayPointId: Long): Task? = synchronized(lock) {
        tasks.values.firstOrNull { !it.isCluster && it.getWayPointById(wayPointId) != null }
            ?: tasks.values.firstOrNull { it.getWayPointById(wayPointId) != null }
    }

    //endregion

    //region inventory: the items held by the tasks

    override fun getInventoryById(id: Long): InventoryItem? =
        synchronized(lock) { tasks.values.firstNotNullOfOrNull { it.getInventoryById(id) } }

    override fun getAllInventoriesForWaypoint(taskId: Long, waypointId: Long): Collection<InventoryItem> =
        getTaskById(taskId)?.getInventoriesByWaypointId(waypointId) ?: emptyList()

    override fun getWaypointInventory(waypointId: Long): Collection<InventoryItem> =
        getTaskByWaypointId(waypointId)?.getInventoriesByWaypointId(waypointId) ?: emptyList()

    /** Replaces the task's copy of the item. */
    override fun update(item: InventoryItem) {
        getTaskById(item.taskId)?.assignInventory(item)
    }

    override fun remove(id: Long) {
        val item = getInventoryById(id) ?: return
        getTaskById(item.taskId)?.removeInventoryById(item.wayPointId, id)
    }

    //endregion

    //region loading

    override fun onTasksLoaded(tasksAndBreaks: TasksAndBreaks) {
        synchronized(lock) {
            val previous = LinkedHashMap(tasks)
            tasks.clear()
            tasksAndBreaks.tasks.forEach { task ->
                previous[task.id]?.let { task.updateLocalDataFromCachedTask(it) }
                tasks[task.id] = task
            }
            previous.values.filter { it.isCluster && !it.isDone }.forEach { tasks[it.id] = it }
            if (activeTaskId?.let { tasks[it] } == null) activeTaskId = null
            breakList = tasksAndBreaks.breaks
        }
        BringgLog.info(TAG, "tasks loaded, taskIds=${tasksAndBreaks.taskMap.keys}, breaks=${tasksAndBreaks.breaks.size}")
        mutableActiveBreak.postValue(tasksAndBreaks.breaks.firstOrNull { it.isActive })
        publish()
    }

    override fun onTaskLoaded(task: Task) {
        onTaskAdded(task)
    }

    //endregion

    //region updates

    override fun onTaskAdded(task: Task) {
        onTasksAdded(listOf(task))
    }

    /** A task already held is replaced, keeping its local progress. */
    override fun onTasksAdded(tasks: Collection<Task>) {
        synchronized(lock) {
            tasks.forEach { task ->
                this.tasks[task.id]?.let { task.updateLocalDataFromCachedTask(it) }
                this.tasks[task.id] = task
            }
        }
        publish()
    }

    /**
     * A task that the change finishes leaves the list, as it leaves the server's open tasks; a change
     * replaces a task still held, and one that has left (removed meanwhile) stays out.
     */
    override fun onTasksChanged(tasks: Collection<Task>) {
        synchronized(lock) { tasks.forEach { if (it.isDone && !it.isCluster) this.tasks.remove(it.id) else this.tasks.replace(it.id, it) } }
        publish()
    }

    override fun onTaskUpdated(task: Task) = onTaskChanged(task)

    override fun onTaskAccepted(task: Task) = onTaskChanged(task)

    /** A postponed ("not now") task stays, moved to the end of the list. */
    override fun onTaskPostponed(taskId: Long) {
        synchronized(lock) { tasks.remove(taskId)?.let { tasks[taskId] = it } }
        publish()
    }

    override fun onTaskRemoved(taskId: Long) {
        onTasksRemoved(listOf(taskId))
    }

    override fun onTasksRemoved(taskIds: Collection<Long>) {
        synchronized(lock) {
            taskIds.forEach { tasks.remove(it) }
            if (activeTaskId in taskIds) activeTaskId = null
        }
        publish()
    }

    override fun onWaypointAdded(task: Task, waypoint: Waypoint) = onTaskChanged(task)

    override fun onWaypointUpdate(task: Task, waypoint: Waypoint) = onTaskChanged(task)

    override fun onWaypointViewed(task: Task, waypoint: Waypoint) = onTaskChanged(task)

    override fun onNewTaskNote(task: Task, noteData: NoteData) = onTaskChanged(task)

    override fun setActiveTask(task: Task) {
        synchronized(lock) {
            activeTaskId = task.id
            tasks[task.id] = task
        }
        publish()
    }

    override fun cancelTaskById(taskId: Long, externalId: String, cancellationReason: CancellationReason?) {
        BringgLog.info(TAG, "canceling task, taskId=$taskId, externalId=$externalId, reason=$cancellationReason")
        synchronized(lock) { tasks[taskId]?.cancel() }
        onTaskRemoved(taskId)
    }

    override fun onInventoryChanged(items: Collection<InventoryItem>) {
        val taskIds = items.map { it.taskId }.toSet()
        onTasksChanged(taskIds.mapNotNull { getTaskById(it) })
    }

    override fun onTaskInventoryChanged(task: Task) = onTaskChanged(task)

    //endregion

    /** Posts the current list everywhere; safe from any thread. */
    private fun publish() = synchronized(publishLock) {
        val taskSnapshot: List<Task>
        val breakSnapshot: List<Break>
        synchronized(lock) {
            taskSnapshot = tasks.values.toList()
            breakSnapshot = breakList
        }
        val snapshot = TasksAndBreaks(taskSnapshot, breakSnapshot)
        tasksAndBreaks.postValue(snapshot)

        val (pickup, dropOff) = (taskSnapshot.filter { it.isCluster && !it.isDone }.mapNotNull { it.clusterArea } +
            clusterAreas(taskSnapshot.filter { it.isAvailable && !it.isCluster && it.wayPoints.isNotEmpty() }))
            .partition { it.isPickup }
        mutableClusterAreas.postValue(ClusterResult(pickup, dropOff))

        taskListChangedListeners.forEach { it.onTaskListChanged(snapshot.taskMap) }
    }

    /**
     * The open tasks whose pickups (first waypoints), or drop-offs (last waypoints) for the drop-off
     * cluster types, lie within the cluster mode's radius of each other and are scheduled within its
     * time threshold: [ClusterMode.MIN_CLUSTER_SIZE] tasks at least, or one when single tasks are
     * clustered too.
     */
    private fun clusterAreas(openTasks: List<Task>): List<ClusterArea> {
        val configuration = configProvider?.configuration ?: return emptyList()
        val mode = configuration.clusterMode
        if (!mode.isOn) return emptyList()
        val minSize = if (configuration.featureFlags.shouldClusterSingleTasks()) 1 else ClusterMode.MIN_CLUSTER_SIZE
        val kinds = listOfNotNull(true.takeIf { mode.type != ClusterMode.CLUSTER_TYPE_INVENTORY_DROP_OFF },
            false.takeIf { mode.type == ClusterMode.CLUSTER_TYPE_INVENTORY_DROP_OFF || mode.type == ClusterMode.CLUSTER_TYPE_INVENTORY_PICKUP_DROP_OFF })
        return kinds.flatMap { isPickup ->
            val stop = { task: Task -> (if (isPickup) task.firstWayPoint else task.lastWayPoint)!! }
            val groups = mutableListOf<MutableList<Task>>()
            openTasks.filter { !stop(it).isDone }.forEach { task ->
                val here = stop(task)
                val distance = FloatArray(1)
                groups.firstOrNull { group ->
                    val there = stop(group[0])
                    Location.distanceBetween(here.lat, here.lng, there.lat, there.lng, distance)
                    distance[0] <= mode.radius && abs(here.scheduledTime - there.scheduledTime) <= mode.clusterTimeThresholdMillis
                }?.add(task) ?: groups.add(mutableListOf(task))
            }
            groups.filter { it.size >= minSize }.map { ClusterArea(it, isPickup) }
        }
    }

    private companion object {
        const val TAG = "TasksBreaksMemoryStorage"
    }
}

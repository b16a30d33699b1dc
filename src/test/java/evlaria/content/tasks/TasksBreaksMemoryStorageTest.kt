package evlaria.content.tasks

import android.os.Looper
import evlaria.content.polling.OnTaskLoadedListener
import evlaria.controllers.task.ClusterResult
import evlaria.models.TasksAndBreaks
import evlaria.models.tasks.ClusterArea
import evlaria.models.tasks.Task
import evlaria.notifications.RemoteTaskEventsCallback
import evlaria.tasks.TaskMemoryStorage
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The in-memory task list as fetches, task actions and realtime events change it. */
@RunWith(RobolectricTestRunner::class)
class TasksBreaksMemoryStorageTest {

    private val storage = TasksBreaksMemoryStorage()

    /** A server task with one waypoint per id, the first one active. */
    private fun task(id: Long, status: Int, vararg wayPointIds: Long) = Task(id, JSONObject()
        .put("status", status)
        .put("active_way_point_id", wayPointIds.first())
        .put("way_points", JSONArray(wayPointIds.mapIndexed { i, wpId ->
            JSONObject().put("id", wpId).put("task_id", id).put("position", i + 1)
        })))

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun loadsReplaceTheListUpdatesReplaceInPlaceAndRemovedTasksLeaveIt() {
        val published = mutableListOf<List<Task>>()
        storage.getTasksAndBreaks().observeForever { published.add(it.tasks) }
        val listenerMaps = mutableListOf<Map<Long, Task>>()
        storage.addTaskListChangedListener(object : TaskListChangedListener {
            override fun onTaskListChanged(taskMap: Map<Long, Task>) { listenerMaps.add(taskMap) }
        })
        val loader: OnTaskLoadedListener = storage
        val events: RemoteTaskEventsCallback = storage
        val actions: TaskMemoryStorage = storage
        fun ids() = published.last().map { it.id }

        val first = task(1, 1, 11)
        first.getWayPointById(11)!!.setTipCollected()
        loader.onTasksLoaded(TasksAndBreaks(listOf(first, task(2, 1, 21)), emptyList()))
        idle()
        assertEquals(listOf(1L, 2L), ids())
        assertEquals(setOf(1L, 2L), listenerMaps.last().keys)

        // a poll replaces the whole list; the new copy of a known task keeps its local progress
        val reloaded = task(1, 1, 11)
        loader.onTasksLoaded(TasksAndBreaks(listOf(task(3, 1, 31), reloaded), emptyList()))
        idle()
        assertEquals(listOf(3L, 1L), ids())
        assertSame(reloaded, storage.getTaskById(1))
        assertTrue(reloaded.getWayPointById(11)!!.isTipCollected)

        // an update replaces the task where it stands; a postponed task goes to the end
        val accepted = task(3, 6, 31)
        events.onTaskUpdated(accepted)
        idle()
        assertEquals(listOf(3L, 1L), ids())
        assertSame(accepted, published.last()[0])
        events.onTaskPostponed(3)
        idle()
        assertEquals(listOf(1L, 3L), ids())

        // a canceled task is marked so and leaves the list, as do removed ones; events and loads add tasks
        actions.cancelTaskById(3, "", null)
        events.onTaskAdded(task(4, 1, 41))
        idle()
        assertTrue(accepted.isCanceled)
        assertEquals(listOf(1L, 4L), ids())
        events.onTasksRemoved(listOf(1L, 4L))
        loader.onTaskLoaded(task(5, 1, 51))
        idle()
        assertEquals(listOf(5L), ids())
        assertEquals(setOf(5L), listenerMaps.last().keys)
    }

    @Test
    fun aChangeAfterTheRemovalDoesNotBringTheTaskBack() {
        val task = task(1, 1, 11)
        storage.onTasksLoaded(TasksAndBreaks(listOf(task, task(2, 1, 21)), emptyList()))
        // a note's change made while the dispatcher removed the task comes after the removal
        storage.cancelTaskById(1, "", null)
        storage.onTaskChanged(task)
        idle()
        assertEquals(listOf(2L), storage.taskList.map { it.id })
    }

    @Test
    fun clusterAreasFollowTheOpenClusterTasksAndSurviveAReload() {
        var clusters = ClusterResult()
        storage.clusterAreas.observeForever { clusters = it }
        val a = task(1, 6, 11, 12)
        val b = task(2, 6, 21, 22)
        val pickup = ClusterArea(listOf(a, b), true)
        val dropOff = ClusterArea(listOf(a), false)
        val pickupTask = pickup.toTask()
        val dropOffTask = dropOff.toTask()

        storage.onTasksLoaded(TasksAndBreaks(listOf(a, b), emptyList()))
        storage.onTasksAdded(listOf(pickupTask, dropOffTask))
        idle()
        assertEquals(ClusterResult(listOf(pickup), listOf(dropOff)), clusters)

        // local cluster tasks are not on the server: a poll keeps them
        storage.onTasksLoaded(TasksAndBreaks(listOf(task(1, 6, 11, 12), task(2, 6, 21, 22)), emptyList()))
        idle()
        assertEquals(ClusterResult(listOf(pickup), listOf(dropOff)), clusters)
        assertSame(pickupTask, storage.getTaskById(pickupTask.id))

        // once all its waypoints are picked up, the cluster leaves the areas and the next poll
        pickup.setStatus(4)
        storage.onTaskChanged(pickupTask)
        idle()
        assertEquals(ClusterResult(emptyList(), listOf(dropOff)), clusters)
        storage.onTasksLoaded(TasksAndBreaks(listOf(task(1, 6, 11, 12)), emptyList()))
        idle()
        assertEquals(listOf(1L, dropOffTask.id), storage.taskList.map { it.id })
    }
}

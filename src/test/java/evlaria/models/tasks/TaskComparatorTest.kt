package evlaria.models.tasks

import android.location.Location
import evlaria.models.Break
import evlaria.models.TaskComparable
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TaskComparatorTest {

    /** A task with one waypoint; status 6 is accepted, 1 assigned, 0 free. */
    private fun task(id: Long, status: Int = 6, priority: Long = id, runId: Long = 0,
                     scheduledAt: String = "", lat: Double = 0.0, lng: Double = 0.0) = Task(id, JSONObject(
        """{"status":$status,"priority":$priority,"run_id":$runId,
            "way_points":[{"id":${id * 10},"scheduled_at":"$scheduledAt","lat":$lat,"lng":$lng}]}"""))

    private fun breakOf(id: Long, priority: Long, started: String = "") =
        Break(id, 0, priority, "2030-01-01T10:00:00Z", "2030-01-01T10:30:00Z", started, "", null, null, null, null)

    private fun sorted(comparator: TaskComparator, vararg items: TaskComparable) =
        items.sortedWith(comparator).map { if (it is Break) "b${it.id}" else "t${it.id}" }

    @Test
    fun sortsByTheRulesOfEachSortType() {
        val at9 = task(1, scheduledAt = "2030-01-01T09:00:00Z")
        val at10 = task(2, scheduledAt = "2030-01-01T10:00:00Z")
        val noDate = task(3)
        val notAccepted = task(4, status = 1, scheduledAt = "2030-01-01T11:00:00Z")
        val freeAt8 = task(5, status = 0, scheduledAt = "2030-01-01T08:00:00Z")
        val activeBreak = breakOf(9, priority = 99, started = "2030-01-01T08:00:00Z")

        // TIME: an active break first, then tasks not yet accepted, then by date, with no date last
        assertEquals(listOf("b9", "t4", "t1", "t2", "t3"),
            sorted(TaskComparator(SortType.TIME, null), noDate, at10, activeBreak, at9, notAccepted))
        // free tasks go to the end only when asked for
        assertEquals(listOf("t5", "t1"), sorted(TaskComparator(SortType.TIME, null), at9, freeAt8))
        assertEquals(listOf("t1", "t5"), sorted(TaskComparator(SortType.TIME, true, null), freeAt8, at9))

        // PRIORITY: run id first, then priority; a break that is not active sorts by its priority too
        assertEquals(listOf("t12", "b7", "t11", "t10"), sorted(TaskComparator(SortType.PRIORITY, null),
            task(10, priority = 1, runId = 2), task(11, priority = 5), breakOf(7, priority = 4), task(12, priority = 3)))

        // DISTANCE: nearest current waypoint first, waypoints without coordinates last
        val here = Location("test").apply { latitude = 32.0; longitude = 34.8 }
        assertEquals(listOf("t21", "t20", "t22"), sorted(TaskComparator(SortType.DISTANCE, here),
            task(20, lat = 32.5, lng = 34.8), task(22), task(21, lat = 32.1, lng = 34.8)))
    }
}

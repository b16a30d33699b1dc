/*
 * Checks that changes made on the server side through the local ApiServer's store reach a
 * signed-in driver's SDK: tasks, waypoints, notes, admin messages, breaks, runs, configuration,
 * log requests and reconnection. Setup signs driver 109 in and waits for the SDK's network pool to
 * go quiet. onShift starts the shift, runs ShiftService by hand, and waits for the realtime
 * subscription before settling again. Tasks built by task() are recorded in ownTasks and removed
 * from the store in teardown, and parts the facade hides are reached by reflection through
 * sdkPart.
 */
package evlaria

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import evlaria.SdkHost.call
import evlaria.SdkHost.idleUntil
import evlaria.SdkHost.server
import evlaria.content.RunDataProvider
import evlaria.content.tasks.TasksBreaksMemoryStorage
import evlaria.driver.infrastructure.DriverSdk
import evlaria.driver.model.result.ShiftStartResult
import evlaria.models.runs.Run
import evlaria.services.ShiftService
import evlaria.storage.kvs.BringgKeyValueStorage
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.ThreadPoolExecutor
import java.util.zip.GZIPInputStream

/** Realtime events from the stand-in's dispatcher side, through DriverSdkProvider.init and driverSdk(). */
@RunWith(RobolectricTestRunner::class)
class RealtimeTest {
    private lateinit var sdk: DriverSdk
    private val store get() = server.store()
    /**
     * Filled by task(), so teardown removes every task a test built, even if the test failed
     * halfway.
     */
    private val ownTasks = mutableListOf<Long>()

    @Before
    fun start() {
        sdk = SdkHost.startSdk()
        SdkHost.signIn(sdk, "remy@example.com", "remy-pass-6")
        // Lets the requests sent after login finish before the test changes server data.
        settle()
    }

    @After
    fun stop() {
        SdkHost.signOut(sdk)
        ownTasks.forEach { store.removeTask(it) }
    }

    /** Starts the shift and runs its service, as the system would; the socket then subscribes. */
    private fun onShift() {
        assertEquals(ShiftStartResult.Success, call<ShiftStartResult> { sdk.shift.startShift(it) })
        // A successful shift start leaves the service intent in the application's queue of started
        // services; it is taken from there.
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedService
        // Robolectric does not run started services, so the service is built and its start command
        // is run here.
        Robolectric.buildService(ShiftService::class.java, intent).create().startCommand(0, 1)
        idleUntil { server.realtime().isSubscribed(DRIVER) }
        // idleUntil gives up silently after 10 s, so this assertion is what fails if the
        // subscription never happens.
        assertTrue(server.realtime().isSubscribed(DRIVER))
        settle()
    }

    /**
     * Lets the SDK's requests under way finish (the shift check after login, the task fetches of the
     * shift start and of the subscription): an answer that comes later would undo what follows.
     */
    private fun settle() {
        val pool = sdkPart<SDKExecutors>("executors").network() as ThreadPoolExecutor
        var busy = System.currentTimeMillis()
        idleUntil {
            // busy is reset to now whenever a thread is working or a task is queued.
            if (pool.activeCount > 0 || pool.queue.isNotEmpty()) busy = System.currentTimeMillis()
            // The wait ends once the pool has been idle for more than 300 ms in a row; a pool that
            // never goes quiet ends the wait after idleUntil's 10 s.
            System.currentTimeMillis() - busy > 300
        }
    }

    private fun json(text: String): JsonObject = JsonParser.parseString(text).asJsonObject

    /**
     * Each task has one waypoint with id id*10+1; for example, task 1111 gets waypoint 11111. The
     * id is recorded when the task is built, even if it is never put.
     */
    private fun task(id: Long, title: String): JsonObject = json(
        """{"id": $id, "title": "$title", "status": 1, "user_id": $DRIVER, "customer_id": 4006,
           "way_points": [{"id": ${id * 10 + 1}, "task_id": $id, "position": 1, "lat": 40.71, "lng": -74.0,
             "address": "1 Pier St"}]}""").also { ownTasks += id }

    /**
     * A null task list gives an empty set.
     */
    private fun taskIds() = sdk.data.taskList.value.orEmpty().map { it.id }.toSet()

    @Test
    fun taskEventsChangeTheTaskList() {
        onShift()
        store.putTask(task(1101, "Boxes for Dee"))
        store.putTask(task(1102, "Crates for Fay"))
        store.putTask(task(1103, "Pallet for Gus"))
        idleUntil { taskIds().containsAll(listOf(1101L, 1102L, 1103L)) }
        // Putting an existing id again is an update, seen as a new title.
        store.putTask(task(1101, "Boxes for Dee and Eve"))
        idleUntil { sdk.data.task(1101).value?.title == "Boxes for Dee and Eve" }
        assertEquals("Boxes for Dee and Eve", sdk.data.task(1101).value?.title)
        // a task to grab reaches the driver although it is not assigned to anyone
        store.offerTask(DRIVER, task(1104, "Free pickup").apply { addProperty("user_id", 0) }, false)
        idleUntil { 1104L in taskIds() }
        // a new task without its customer is not taken from the event; the server's refresh request brings it
        store.putTask(task(1105, "Pickup, customer to follow").apply { remove("customer_id") })
        store.requestRefresh(1105)
        // The refresh request makes the SDK fetch the task, customer included.
        idleUntil { 1105L in taskIds() }

        store.removeTask(1101)
        // 1101 is removed and 1102 and 1103 are cancelled with a reason; only the two later tasks
        // stay in the SDK's list.
        store.cancelTasks(listOf(1102L, 1103L), json("""{"id": 3, "other_text": "customer moved"}"""))
        idleUntil { taskIds() == setOf(1104L, 1105L) }
        assertEquals(setOf(1104L, 1105L), taskIds())
        // The server's copy of the cancelled task 1102 now has status 7.
        assertEquals(7, store.task(1102).get("status").asInt)
    }

    @Test
    fun waypointEventsAndDispatcherNotesChangeTheWaypoints() {
        // Put before the shift, so it arrives with the tasks fetched at shift start.
        store.putTask(task(1111, "Bikes for Hal"))
        onShift()
        idleUntil { sdk.data.waypoint(11111).value != null }
        store.putWaypoint(json("""{"id": 11112, "task_id": 1111, "position": 2, "lat": 40.72, "lng": -73.99, "address": "2 Dock Rd"}"""))
        idleUntil { sdk.data.waypoint(11112).value != null }
        // Waypoints are listed by position.
        assertEquals(listOf(11111L, 11112L), sdk.data.task(1111).value!!.wayPoints.map { it.id })

        store.putWaypoint(json("""{"id": 11111, "task_id": 1111, "position": 1, "lat": 40.73, "lng": -74.01, "address": "3 Quay Ln"}"""))
        // Checks all three fields, so a partial update does not end the wait.
        val moved = { sdk.data.waypoint(11111).value.let { it?.address == "3 Quay Ln" && it.lat == 40.73 && it.lng == -74.01 } }
        idleUntil(moved)
        // idleUntil does not fail on timeout, so this check is what catches a move that never
        // arrived.
        assertTrue(moved())

        // A note from user 105 on waypoint 11111 of task 1111.
        store.addNote(1111, 11111, 105, "Gate code 4411")
        idleUntil { sdk.data.task(1111).value?.notes.orEmpty().isNotEmpty() }
        assertEquals(listOf("Gate code 4411"), sdk.data.task(1111).value!!.notes.map { it.note })
    }

    @Test
    fun adminMessagesArriveAndAreReadAndDeleted() {
        onShift()
        // The id comes from the server's reply and is used to find the message in the SDK.
        val id = store.sendAdminMessage(DRIVER, "Ada Dispatcher", "Depot closes at six").get("id").asLong
        val messages = sdk.adminMessages.messages
        idleUntil { messages.value.orEmpty().any { it.getId() == id } }
        val message = messages.value!!.single { it.getId() == id }
        assertEquals("Depot closes at six" to "Ada Dispatcher", message.getMessage() to message.getAuthor())
        assertTrue(sdk.adminMessages.hasUnreadItems())

        sdk.adminMessages.markRead(id)
        // Marking read is checked right away without waiting, and it leaves no unread items.
        assertFalse(sdk.adminMessages.hasUnreadItems())
        sdk.adminMessages.delete(id)
        // Deletion is waited for, since the message leaves the live list only later.
        idleUntil { messages.value.orEmpty().none { it.getId() == id } }
        assertTrue(messages.value.orEmpty().none { it.getId() == id })
    }

    @Test
    fun breakAndRunUpdatesReachTheSdk() {
        store.putBreak(json("""{"id": 811, "user_id": $DRIVER, "position": 2, "estimated_start_time": "2026-12-16T12:00:00.000Z",
            "estimated_end_time": "2026-12-16T12:30:00.000Z"}"""))
        onShift()
        // The breaks storage is not on the facade, so it is reached by reflection.
        val breaks = sdkPart<TasksBreaksMemoryStorage>("memoryStorage")
        idleUntil { breaks.getBreak(811) != null }
        // The server's only break for the driver gets an actual start time, which makes it the
        // active break in the SDK.
        store.putBreak(store.breaksOf(DRIVER).single().apply { addProperty("actual_start_time", "2026-12-16T12:02:00.000Z") })
        idleUntil { breaks.activeBreak.value?.id == 811L }
        assertEquals(811L, breaks.activeBreak.value?.id)

        store.putRun(json("""{"id": 71, "user_id": $DRIVER, "title": "Morning run", "status": 1}"""))
        val runs = sdkPart<RunDataProvider>("runDataProvider")
        idleUntil { runs.getRunById(71) != null }
        // Run status 1 is read as ACTIVE, and the third field is null since the run JSON has none.
        assertEquals(Run(71, "Morning run", null, Run.RunState.ACTIVE), runs.getRunById(71))
    }

    @Test
    fun theServersLogsRequestUploadsTheStoredLogs() {
        onShift()
        store.requestLogs(DRIVER)
        idleUntil { store.logsOf(DRIVER).isNotEmpty() }
        // The uploaded logs are gzip-compressed, so they are unpacked before reading.
        val text = GZIPInputStream(store.logsOf(DRIVER).last().inputStream()).reader().readText()
        // The whole log text is the assertion message, so a failure shows what was uploaded.
        assertTrue(text, text.contains("UserID: $DRIVER") && text.contains("received 'subscribe success'"))
    }

    @Test
    fun aConfigurationChangeTakesEffectAndTheStringsAreKeptAtLogin() {
        val merchant = store.merchant(MERCHANT)
        // A deep copy, so the restore in finally puts back the teams as they were, even if a step
        // fails.
        val teams = merchant.configuration.get("teams").deepCopy()
        try {
            onShift()
            // Waits for the homes from the start configuration, so the change below replaces an
            // existing map.
            idleUntil { sdk.data.homeMap.value.orEmpty().isNotEmpty() }
            store.updateConfiguration(MERCHANT, json("""{"enable_remote_translations": true,
                "teams": [{"id": 7, "lat": 40.7128, "lng": -74.006}, {"id": 17, "lat": 40.69, "lng": -73.98}]}"""))
            // The update adds team 17, so the SDK's homes become teams 7 and 17.
            idleUntil { sdk.data.homeMap.value.orEmpty().keys.map { it.id }.toSet() == setOf(7L, 17L) }
            assertEquals(setOf(7L, 17L), sdk.data.homeMap.value!!.keys.map { it.id }.toSet())

            // remote strings on: the next login fetches them and keeps them
            SdkHost.signOut(sdk)
            SdkHost.signIn(sdk, "remy@example.com", "remy-pass-6")
            val kept = sdkPart<BringgKeyValueStorage>("keyValueStorage")
            // The stored string is empty until the translations are fetched.
            idleUntil { kept.getString("key_strings_translations_en-us").isNotEmpty() }
            assertEquals("Start shift", JSONObject(kept.getString("key_strings_translations_en-us")).getString("start_shift"))
        } finally {
            // Puts back the saved teams and turns remote translations off, so later tests see the
            // earlier configuration.
            store.updateConfiguration(MERCHANT, JsonObject().apply { add("teams", teams); addProperty("enable_remote_translations", false) })
        }
    }

    @Test
    fun aDroppedConnectionIsReopenedAndTheMissedTasksAreFetched() {
        onShift()
        store.putTask(task(1120, "Before the drop"))
        idleUntil { 1120L in taskIds() }
        server.realtime().drop(DRIVER)
        // The drop ends the subscription at once on the server side.
        assertFalse(server.realtime().isSubscribed(DRIVER))
        // Put while the driver is disconnected, so no event for it reaches the SDK.
        store.putTask(task(1121, "Missed while away"))
        // Both must hold: the socket is reopened, and the task missed during the drop is fetched.
        idleUntil { server.realtime().isSubscribed(DRIVER) && 1121L in taskIds() }
        assertTrue(server.realtime().isSubscribed(DRIVER))
        assertEquals(setOf(1120L, 1121L), taskIds())
    }

    /** A part of the SDK that the facade does not show: the field of that name in its hub. */
    @Suppress("UNCHECKED_CAST")
    private fun <T> sdkPart(name: String): T {
        // Reads DriverSdkProvider's private sdkClient field; passing the object itself as the
        // receiver works because the field belongs to a Kotlin object.
        val hub = DriverSdkProvider::class.java.getDeclaredField("sdkClient").apply { isAccessible = true }.get(DriverSdkProvider)
        // The cast is unchecked, so a wrong T fails only where the result is used.
        return hub.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(hub) as T
    }

    private companion object {
        /**
         * The user id of the signed-in driver, used both to address server events and to fill
         * tasks' user_id.
         */
        const val DRIVER = 109L
        const val MERCHANT = "5f0c1a2e-0011-4a5b-9c11-000000000011"
    }
}

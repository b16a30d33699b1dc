package evlaria.shift

import evlaria.connection.http.api.ShiftsApi
import evlaria.connection.http.callbacks.ResponseCallback
import evlaria.providers.BatteryStateProvider
import evlaria.providers.ConfigProvider
import evlaria.services.controllers.ServiceController
import evlaria.storage.kvs.BringgKeyValueStorage
import evlaria.util.Executors
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.lang.reflect.Proxy
import java.util.concurrent.Executor

@RunWith(RobolectricTestRunner::class)
class ShiftStatusUpdaterTest {

    /** An interface whose methods are never called here. */
    private inline fun <reified T> unused(): T =
        Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { _, m, _ -> throw AssertionError("unexpected $m") } as T

    private val storage = BringgKeyValueStorage(RuntimeEnvironment.getApplication())
    private var serviceStarts = 0

    /** The shift status requests sent, answered by the test. */
    private val statusRequests = mutableListOf<ResponseCallback>()
    private val shiftsApi = Proxy.newProxyInstance(ShiftsApi::class.java.classLoader, arrayOf(ShiftsApi::class.java)) { _, m, args ->
        if (m.name != "getShiftStatusWithoutQueue") throw AssertionError("unexpected $m")
        statusRequests.add(args[1] as ResponseCallback)
    } as ShiftsApi
    private val updater = ShiftStatusUpdater(shiftsApi, SimpleShiftStorage(storage), storage,
        unused<BatteryStateProvider>(), "device-1",
        object : ServiceController {
            override fun isShiftServiceActive() = serviceStarts > 0
            override fun startShiftService() { serviceStarts++ }
            override fun stopShiftService() {}
        },
        unused<ConfigProvider>(), Executor { it.run() }.let { Executors(it, it, it, it) })

    private fun serverShift(id: Long, ended: Boolean) = JSONObject(
        """{"shift":{"id":$id,"start_shift":"2024-05-01T08:00:00.000Z",
           "end_shift":${if (ended) "\"2024-05-01T16:00:00.000Z\"" else "null"},"different_device_id":true}}""")

    @Test
    fun serverShiftOfAnotherDeviceIsDroppedUnlessStartedFromRemote() {
        // a running shift bound to another device reads as no shift here
        val dropped = updater.parseAndSetShiftResult(serverShift(7, ended = false))
        assertEquals(0L, dropped.id)
        assertFalse(updater.isOnShift)
        assertEquals(0, serviceStarts)

        // once started from remote, the server's shift is taken, stored and its service started
        updater.startShiftFromRemote(7)
        assertEquals(1, serviceStarts)
        val kept = updater.parseAndSetShiftResult(serverShift(7, ended = false))
        assertEquals(7L, kept.id)
        assertTrue(updater.isOnShift)
        assertEquals(7L, storage.getLong("current_shift_id"))
        assertEquals(2, serviceStarts)

        // the server ending it clears the stored id and the remote mark
        updater.parseAndSetShiftResult(serverShift(7, ended = true))
        assertFalse(updater.isOnShift)
        assertEquals(0L, storage.getLong("current_shift_id"))
        assertFalse(updater.shiftStartedFromRemote())

        // the next shift, still running, is stored without the ended one's end time
        updater.startShiftFromRemote(8)
        updater.parseAndSetShiftResult(serverShift(8, ended = false))
        assertTrue(SimpleShiftStorage(storage).getShiftById(8)!!.isOn)
    }

    @Test
    fun aStatusAnswerOlderThanAShiftStartIsNotApplied() {
        val results = mutableListOf<Shift>()
        val callback = object : GetShiftResultCallback {
            override fun onGetShiftStatusResult(shift: Shift) { results.add(shift) }
            override fun onGetShiftStatusFailed(lastKnownShift: Shift?) = throw AssertionError()
        }
        updater.syncShiftStateWithServerForceBypassQueue(callback)
        // the shift starts while the request is out; its answer, from before the start, comes after
        updater.startShiftFromRemote(7)
        statusRequests.removeAt(0).onSuccess(serverShift(6, ended = true).apply { getJSONObject("shift").put("different_device_id", false) })
        assertTrue(updater.isOnShift)
        assertEquals(7L, results.single().id)

        // a later answer that the shift ended is applied
        updater.syncShiftStateWithServerForceBypassQueue(callback)
        statusRequests.removeAt(0).onSuccess(serverShift(7, ended = true).apply { getJSONObject("shift").put("different_device_id", false) })
        assertFalse(updater.isOnShift)
    }
}

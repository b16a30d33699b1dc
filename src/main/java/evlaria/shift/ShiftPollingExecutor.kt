/*
 * Polls the server every 30 minutes for the user's shift state and ends the shift locally when the
 * server reports it off. A fixed-delay task on a single-thread executor asks the shift status
 * updater to sync, bypassing its queue, with this object as the result callback. The result
 * handler ignores invalid shifts. When the shift is off, the handler notifies the listener and
 * cancels polling. Both the task and the handler stop polling once the user is no longer
 * authenticated or on shift.
 */
package evlaria.shift

import evlaria.OnShiftEndedEventListener
import evlaria.content.polling.PollingUserStateProvider
import evlaria.executors.CancellableSingleThreadExecutor
import evlaria.logging.BringgLog
import evlaria.logging.LogTag
import evlaria.util.Utils
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

private const val TAG = "ShiftPollingExecutor"

private const val POLLING_INTERVAL_MINUTES: Long = 30

class ShiftPollingExecutor(
    private val shiftStatusUpdater: ShiftStatusUpdater,
    private val pollingUserStateProvider: PollingUserStateProvider,
    private val listener: OnShiftEndedEventListener
) : GetShiftResultCallback {

    private var pollingFuture: ScheduledFuture<*>? = null
    private val executor = CancellableSingleThreadExecutor()

    /**
     * Every Throwable from a run is caught and only logged, so the task itself never throws to the
     * executor.
     */
    private val pollingTask = {
        try {
            if (isPollingAllowed()) {
                BringgLog.info(TAG, "executing shift state polling request")
                shiftStatusUpdater.syncShiftStateWithServerForceBypassQueue(this)
            } else {
                stopPolling()
            }

        } catch (e: Throwable) {
            BringgLog.error(TAG, "shift polling thread error, stack=${Utils.stackTraceToString(e)}")
        }
    }

    /**
     * The first run comes only after one full interval of 30 minutes, not immediately.
     */
    fun startPolling() {
        BringgLog.info(TAG, "starting shift state polling")
        pollingFuture =
            executor.scheduleWithFixedDelay(pollingTask, POLLING_INTERVAL_MINUTES, POLLING_INTERVAL_MINUTES, TimeUnit.MINUTES)
    }

    override fun onGetShiftStatusResult(shift: Shift) {
        BringgLog.info(TAG, "got shift state polling request, shift=$shift")
        if (!isPollingAllowed()) {
            stopPolling()
        } else {
            // A non-positive id or start makes the response invalid. For example, id 0 is logged
            // and ignored, and polling keeps running.
            if (shift.id <= 0 || shift.start <= 0) {
                BringgLog.warn(TAG, "shift polling - ignoring invalid shift=$shift")
            } else {
                if (shift.isOff()) {
                    BringgLog.info(LogTag.END_SHIFT, "shift state polling - ending shift after shift status response from server")
                    listener.onShiftEnded()
                    stopPolling()
                }
            }
        }

    }

    /**
     * Nulling the future after cancelling means a later startPolling stores a fresh schedule.
     */
    fun stopPolling() {
        executor.cancel(pollingFuture)
        pollingFuture = null
    }

    /**
     * A failed request only logs, and polling continues on its schedule.
     */
    override fun onGetShiftStatusFailed(lastKnownShift: Shift?) {
        BringgLog.error(TAG, "shift state polling got error response")
    }

    /**
     * Both conditions must hold. Losing authentication or the shift makes the next run or result
     * cancel polling.
     */
    private fun isPollingAllowed(): Boolean {
        if (!pollingUserStateProvider.isAuthenticated()) {
            return false
        }

        if (!pollingUserStateProvider.isOnShift()) {
            return false
        }

        return true
    }
}

package evlaria.content.breaks

import evlaria.content.actions.callback.LoadTasksAndBreaksCallback
import evlaria.content.infrastracture.AsyncDBAccessor
import evlaria.logging.BringgLog
import evlaria.models.Break
import evlaria.providers.BreakProvider
import evlaria.util.annotations.Mockable
import org.json.JSONObject

/**
 * Applies "actual break updated" realtime events. The payload is the break as the server now
 * holds it; for a break known locally it replaces the stored one, and tasks and breaks are then
 * reloaded into [tasksAndBreaksCallback] so memory follows. Breaks not known locally are ignored.
 */
@Mockable
class BreakRemoteEventHandler(
    private val breakProvider: BreakProvider,
    private val db: AsyncDBAccessor,
    private val tasksAndBreaksCallback: LoadTasksAndBreaksCallback,
) {

    fun handleBreakUpdateEvent(args: JSONObject) {
        val updatedBreak = Break(args)
        if (breakProvider.getBreak(updatedBreak.id) == null) {
            BringgLog.warn(TAG, "ignored break update, break not found locally, breakId=${updatedBreak.id}")
            return
        }
        BringgLog.info(TAG, "break updated from realtime, break=$updatedBreak")
        db.storeBreaks(listOf(updatedBreak))
        db.loadTasksAndBreaks(tasksAndBreaksCallback)
    }

    companion object {
        private const val TAG = "BreakRemoteEventHandler"
    }
}

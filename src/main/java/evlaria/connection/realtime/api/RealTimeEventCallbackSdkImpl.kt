/*
 * Routes each realtime event to one collaborator and adds no logic of its own. Task events go to
 * taskEventHandler, waypoint events to waypointEventHandler, run updates to runsUpdatesHandler,
 * messages to adminMessageStorage, config changes to configurationUpdater and breaks to
 * breakEventHandler. Calls run synchronously on the caller's thread. The only mutable state is the
 * optional apiHealthChecker, which must be assigned before test events have any effect. Both
 * removal paths pass a callback whose only job is to log the result.
 */
package evlaria.connection.realtime.api

import evlaria.configuration.RemoteConfigurationUpdater
import evlaria.content.ResultCallback
import evlaria.content.announcements.AdminMessageStorage
import evlaria.content.breaks.BreakRemoteEventHandler
import evlaria.content.runs.RunsUpdatesHandler
import evlaria.controllers.diagnostics.ApiHealthChecker
import evlaria.driver.model.result.MassTaskRemoveResult
import evlaria.driver.model.result.TaskRemoveResult
import evlaria.logging.BringgLog
import evlaria.models.CancellationReason
import evlaria.models.runs.Run
import java.util.Arrays
import org.json.JSONObject

internal class RealTimeEventCallbackSdkImpl(
    private val runsUpdatesHandler: RunsUpdatesHandler,
    private val taskEventHandler: RemoteTaskEventHandler,
    private val waypointEventHandler: RemoteWaypointEventHandler,
    private val adminMessageStorage: AdminMessageStorage,
    private val configurationUpdater: RemoteConfigurationUpdater,
    private val breakEventHandler: BreakRemoteEventHandler,
) : RealTimeEventCallbackSdk {

    private val logTag = "RealTimeEvent"
    /**
     * Mutable and nullable: until a checker is assigned, onTestEvent is silently ignored.
     */
    var apiHealthChecker: ApiHealthChecker? = null

    override fun onNewTask(args: JSONObject) {
        taskEventHandler.onNewTask(args)
    }

    override fun onNewTaskToGrab(args: JSONObject) {
        taskEventHandler.onNewTaskToGrab(args)
    }

    override fun onNewBroadcastedTask(args: JSONObject) {
        taskEventHandler.onNewBroadcastedTask(args)
    }

    override fun onRunUpdate(args: JSONObject) {
        // Unlike the other JSON events, this payload is turned into a Run model here, before it
        // reaches the handler.
        runsUpdatesHandler.handleRunUpdate(Run(args))
    }

    override fun onTaskUpdate(args: JSONObject) {
        taskEventHandler.onTaskUpdated(args)
    }

    override fun onMassRemoveTasks(taskIds: LongArray, cancellationReason: CancellationReason?) {
        // Uses the array overload of the handler's single-task removal method. The result reaches
        // only the log and is otherwise discarded.
        taskEventHandler.onTaskRemovedEvent(taskIds, cancellationReason, object : ResultCallback<MassTaskRemoveResult> {
            override fun onResult(result: MassTaskRemoveResult) {
                // Arrays.toString prints the ids themselves, for example [3, 7]. Plain string
                // interpolation of a LongArray would print only its type and hash.
                BringgLog.info(logTag, "handled mass remove result for ids=${
                    Arrays.toString(
                        taskIds
                    )
                }, result=${result.toString()}")
            }
        })
    }

    override fun onTestEvent() {
        apiHealthChecker?.onTestEvent()
    }

    override fun onConfigUpdated() {
        // The event carries no arguments, so all of the refresh work is left to
        // updateAppConfigurationFromRemote.
        configurationUpdater.updateAppConfigurationFromRemote()
    }

    override fun onWayPointAdded(args: JSONObject) {
        waypointEventHandler.onWaypointAdded(args);
    }

    override fun onRefreshTaskRequest(taskId: Long) {
        taskEventHandler.onRefreshTaskRequest(taskId)
    }

    override fun onWayPointUpdated(args: JSONObject) {
        waypointEventHandler.onWayPointUpdated(args)
    }

    override fun onWayPointViewed(taskId: Long, waypointId: Long) {
        waypointEventHandler.onWayPointViewed(taskId, waypointId)
    }

    override fun onNewNote(taskId: Long, wayPointId: Long, noteId: Long, authorUserId: Long) {
        taskEventHandler.onNewNote(taskId, wayPointId, noteId, authorUserId)
    }

    override fun onNewMessage(messageId: Long, author: String, message: String, time: Long) {
        adminMessageStorage.onNewMessage(messageId, author, message, time)
    }

    override fun onBreakUpdated(args: JSONObject) {
        breakEventHandler.handleBreakUpdateEvent(args)
    }

    override fun onTaskRemoved(taskId: Long) {
        // A single removal passes no cancellation reason, unlike onMassRemoveTasks, which forwards
        // whatever reason it receives.
        taskEventHandler.onTaskRemovedEvent(taskId, null, object : ResultCallback<TaskRemoveResult> {
            override fun onResult(result: TaskRemoveResult) {
                BringgLog.info(logTag, "handled task remove realtime event, result=$result")
            }
        })
    }
}

/*
 * Turns geofence transitions on task waypoints into automatic arrive and leave actions. Enter and
 * exit events must first pass validateTransition, and are then sent to WaypointActions. When its
 * asynchronous callback returns, the result goes to every registered listener and, if a reporter
 * has been set, is reported through a TransitionEventReporter. Alert events pass the same
 * validation but start no action: they only notify listeners and report an alert. The listener set
 * and the nullable reporter are the shared state, filled through
 * registerTaskHandsFreeEventListener and setEventReporter.
 */
package evlaria.controllers.geofence

import evlaria.content.ResultCallback
import evlaria.location.geofence.GeofenceStateListener
import evlaria.location.geofence.WayPointTransitionData
import evlaria.location.reporting.TransitionEventReporter
import evlaria.logging.BringgLog
import evlaria.logging.LogTag
import evlaria.models.tasks.Task
import evlaria.providers.ConfigProvider
import evlaria.providers.ShiftStateProvider
import evlaria.providers.TaskProvider
import evlaria.reporting.EventReporter
import evlaria.tasks.ArriveWaypointResult
import evlaria.tasks.LeaveWaypointResult
import evlaria.tasks.WaypointActions
import evlaria.util.LocationUtil

internal class WaypointGofenceEventExecutor(
    private val configProvider: ConfigProvider,
    private val shiftStateProvider: ShiftStateProvider,
    private val waypointActions: WaypointActions,
    private val taskProvider: TaskProvider
) : GeofenceStateListener
{
    // Backed by a mutable set, so registering the same listener twice keeps one entry, and that
    // listener is notified once per result.
    val listeners = mutableSetOf<WaypointGeofenceEventListener>()

    // Stays null until setEventReporter is called; setting null again stops all transition
    // reporting while listeners still get results.
    private var eventReporter: EventReporter? = null

    override fun onEnterTransition(transitionData: WayPointTransitionData)
    {
        // Logged before validation, so an enter transition that is rejected still leaves this line
        // next to its rejection error.
        BringgLog.info(
            LogTag.GEOFENCE_TRIGGERED,
            "handling enter transition for taskId=${transitionData.taskId}, waypointId=${transitionData.waypointId}"
        )

        if (validateTransition(transitionData) == false)
        {
            return
        }

        // Listeners and the reporter hear nothing until this asynchronous call answers, and
        // nothing at all for a rejected transition.
        waypointActions.arriveToWayPoint(
            transitionData.taskId, transitionData.waypointId,
            transitionData.currentTriggerActionType, null, object : ResultCallback<ArriveWaypointResult>
            {
                override fun onResult(result: ArriveWaypointResult)
                {
                    listeners.forEach {
                        it.onAutoArriveWaypointResult(transitionData, result)
                    }

                    // A new TransitionEventReporter is built for each result from the reporter
                    // held when the callback runs, not when the transition arrived.
                    eventReporter?.let {
                        // event is 0 on success, -1 on failure
                        TransitionEventReporter(it, configProvider).reportTransitionEvent(
                            transitionData,
                            if (result.success()) 0 else -1,
                            result.resultCode
                        )
                    }
                }
            })
    }

    override fun onExitTransition(transitionData: WayPointTransitionData)
    {

        if (validateTransition(transitionData) == false)
        {
            return
        }

        BringgLog.info(
            LogTag.GEOFENCE_TRIGGERED,
            "handling exit transition for taskId=${transitionData.taskId}, waypointId=${transitionData.waypointId}"
        )

        waypointActions.leaveWayPoint(
            transitionData.taskId, transitionData.waypointId,
            transitionData.currentTriggerActionType, null, object : ResultCallback<LeaveWaypointResult>
            {
                override fun onResult(result: LeaveWaypointResult)
                {
                    listeners.forEach {
                        it.onAutoLeaveWaypointResult(transitionData, result)
                    }

                    eventReporter?.let {
                        // Here the result's own code fills both the event argument and the code
                        // argument.
                        TransitionEventReporter(it, configProvider).reportTransitionEvent(
                            transitionData,
                            result.resultCode,
                            result.resultCode
                        )
                    }
                }
            })
    }

    override fun onTransitionAlertAvailable(transitionData: WayPointTransitionData)
    {

        if (validateTransition(transitionData) == false)
        {
            return
        }

        BringgLog.info(
            LogTag.GEOFENCE_TRIGGERED,
            "handling enter transition for taskId=${transitionData.taskId}, waypointId=${transitionData.waypointId}"
        )
        listeners.forEach {
            it.onWaypointGeofenceTriggered(transitionData)
        }

        eventReporter?.let {
            TransitionEventReporter(it, configProvider).reportTransitionAlert(transitionData)
        }
    }

    override fun registerTaskHandsFreeEventListener(listener: WaypointGeofenceEventListener)
    {
        listeners.add(listener)
    }

    override fun setEventReporter(reporter: EventReporter?)
    {
        eventReporter = reporter
    }

    // Returns true only when every gate passes, checked in this order and stopping at the first
    // failure with a log line: driver on shift, waypoint present in the locally stored task, auto
    // check-in or auto check-out enabled for the matching direction, reported position within the
    // configured radius, and waypoint id absent from every cluster task.
    private fun validateTransition(transitionData: WayPointTransitionData): Boolean
    {
        val isOnShift = shiftStateProvider.isOnShift
        if (!isOnShift)
        {
            BringgLog.error(
                LogTag.GEOFENCE_TRIGGERED,
                "ignoring transition data - user is off shift, transitionData=$transitionData"
            )
            return false
        }

        val task = taskProvider.getTaskById(transitionData.taskId)
        // A missing task and a missing waypoint both leave the waypoint null here, so they share
        // one rejection path.
        val waypoint = task?.getWayPointById(transitionData.waypointId)

        if (waypoint == null)
        {
            BringgLog.error(
                LogTag.GEOFENCE_TRIGGERED,
                "ignoring transition data - waypoint not found locally, data=$transitionData, task=$task, waypoint=$waypoint"
            )
            return false
        }

        // Only a false value on the flag for the transition's own direction rejects; a transition
        // flagged neither enter nor exit skips both checks.
        if (transitionData.isEnterTransition && waypoint.isAutoCheckIn == false)
        {
            BringgLog.error(
                LogTag.GEOFENCE_TRIGGERED,
                "ignoring transition data - waypoint disallow transition, data=$transitionData, task=$task, waypoint=$waypoint"
            )
            return false
        }
        else if (transitionData.isExitTransition && waypoint.isAutoCheckout == false)
        {
            BringgLog.error(
                LogTag.GEOFENCE_TRIGGERED,
                "ignoring transition data - waypoint disallow transition, data=$transitionData, task=$task, waypoint=$waypoint"
            )
            return false
        }

        // Anything not flagged as enter is measured against the checkout radius.
        val radius =
            if (transitionData.isEnterTransition) configProvider.configuration.checkInGeofenceRadius
            else configProvider.configuration.checkoutGeofenceRadius

        val distanceFromWaypoint = LocationUtil.distanceBetween(
            waypoint.lat, waypoint.lng,
            transitionData.latitude, transitionData.longitude
        )
        // Only a distance strictly greater than the radius fails, so with a radius of 100 a
        // distance of 100 passes and 100.5 is rejected.
        if (distanceFromWaypoint > radius)
        {
            BringgLog.error(
                LogTag.GEOFENCE_TRIGGERED,
                "ignoring transition data - waypoint location changed, data=$transitionData, waypoint=$waypoint"
            )
            return false
        }

        /*
         * if task is part of un-finished cluster task, ignore the trigger
         */
        val taskList = taskProvider.taskList
        val clusterTaskList = ArrayList<Task>()
        // Every task in the provider's list marked isCluster is collected, whichever task the
        // transition belongs to.
        for (it in taskList)
        {
            if (it.isCluster)
            {
                clusterTaskList.add(it)
            }
        }

        if (clusterTaskList.isNotEmpty())
        {
            for (cTask in clusterTaskList)
            {
                // A match on waypoint id alone in any cluster task rejects the transition, even
                // when the transition's own task is that cluster.
                val clusterWaypoint = cTask.getWayPointById(transitionData.waypointId)
                if (clusterWaypoint != null)
                {
                    BringgLog.info(
                        LogTag.GEOFENCE_TRIGGERED,
                        "waypoint is part of un-finished cluster task, taskId=${transitionData.taskId}, waypointId=${transitionData.waypointId}, clusterTask=$cTask"
                    )
                    return false
                }
            }
        }

        return true
    }
}

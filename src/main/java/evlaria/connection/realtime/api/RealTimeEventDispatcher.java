/*
 * Routes realtime server events, matched by their exact name string, to one of three listeners.
 * Task, waypoint, note, message, run and break payloads go to the SDK callback. Log sharing,
 * readiness and route optimization results go to the event callback, and remote shift ends go to
 * the shift listener. Handlers read single fields with the org.json opt getters, which return
 * defaults such as 0 or an empty string for missing keys instead of throwing.
 */
package evlaria.connection.realtime.api;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import evlaria.logging.BringgLog;
import evlaria.models.CancellationReason;
import evlaria.models.tasks.Task;
import evlaria.shift.ShiftEventsListener;
import evlaria.util.TimeUtil;
import evlaria.util.Utils;

import org.json.JSONObject;

public class RealTimeEventDispatcher {

    /**
     * Receives the app-level requests: log sharing, ready-to-execute and route optimization
     * results.
     */
    @NonNull public final RealTimeEventCallback eventCallback;
    /**
     * Receives every task, waypoint, note, message, run and break payload, plus the test and
     * configuration events.
     */
    @NonNull public final RealTimeEventCallbackSdk sdkCallback;
    /**
     * Used only for the shift ended event.
     */
    @NonNull public final ShiftEventsListener shiftEventsListener;

    public RealTimeEventDispatcher(@NonNull RealTimeEventCallback eventCallback, @NonNull RealTimeEventCallbackSdk sdkCallback, @NonNull ShiftEventsListener shiftEventsListener) {
        this.shiftEventsListener = shiftEventsListener;
        this.eventCallback = eventCallback;
        this.sdkCallback = sdkCallback;
    }

    // handle incoming events received from the server.
    public void onEvent(@NonNull String event, @Nullable JSONObject args) {
        BringgLog.info("RTEventDispatch", "got realtime event=" + event);
        // Both test event names trigger the same callback, and neither reads args.
        if ("tested".equals(event) || "complex tested".equals(event)) {
            sdkCallback.onTestEvent();
        } else if ("configuration updated".equals(event)) {
            sdkCallback.onConfigUpdated();
        } else if ("new task".equals(event) && args != null) {
            if (!Task.isGroupLeaderIdEmpty(args)) {
                return; // tasks that have a group leader are skipped
            }
            sdkCallback.onNewTask(args);
        } else if ("new task to grab".equals(event) && args != null) {
            sdkCallback.onNewTaskToGrab(args);
        } else if ("task update".equals(event) && args != null) {
            sdkCallback.onTaskUpdate(args);            
        } else if ("task removed".equals(event) && args != null) {
            // optLong returns 0 when task_id is absent, so such a payload reports removal of task
            // id 0.
            long taskId = args.optLong("task_id");
            sdkCallback.onTaskRemoved(taskId);
        } else if ("waypoint added".equals(event) && args != null) {
            sdkCallback.onWayPointAdded(args);
        } else if ("waypoint updated".equals(event) && args != null) {
            sdkCallback.onWayPointUpdated(args);
        } else if ("share logs".equals(event)) {
            eventCallback.onShareLogsRequest();
        } else if ("new note".equals(event) && args != null) {
            String noteParams = args.optString("note");
            // realtime sends "null" if note has no content.
            if (!noteParams.equals(JSONObject.NULL.toString())) {
                // note has text
                long task_id = args.optLong("task_id");
                long wp_id = args.optLong("way_point_id");
                long note_id = args.optLong("id");
                long user_id = args.optLong("user_id");
                sdkCallback.onNewNote(task_id, wp_id, note_id, user_id);
            }
        } else if ("request refresh".equals(event) && args != null) {
            long task_id = args.optLong("task_id");
            sdkCallback.onRefreshTaskRequest(task_id);
        } else if ("employee announcement".equals(event) && args != null) {
            // isNull is true for both a missing key and an explicit JSON null, so either becomes
            // an empty string. The length check below then drops it, along with any value shorter
            // than five characters.
            String sendDate = args.isNull("send_date") ? "" : args.optString("send_date");
            if (sendDate.length() < 5) {
                return;
            }
            // Dates containing Z go to one server parser and all others to the full-Z-format
            // parser. The message is dispatched only when the parsed time is positive.
            long date = sendDate.contains("Z") ? TimeUtil.getTimeFromServerDateString(sendDate) : TimeUtil.getTimeFromServerDateStringUsingFullZFormat(sendDate);
            if (date > 0) {
                // A missing id yields -1 here, not the 0 that the other optLong calls in this
                // method fall back to.
                long msg_id = args.optLong("id", -1);
                String message = args.optString("message");
                String username = args.optString("from_user");
                sdkCallback.onNewMessage(msg_id, username, message, date);
            }
        } else if ("waypoint viewed".equals(event) && args != null) {
            sdkCallback.onWayPointViewed(args.optLong("task_id"), args.optLong("id"));
        } else if ("shift ended".equals(event) && args != null) {
            String deviceId = args.optString("device_id");
            // A device_id equal to the string "null" is replaced by an empty string before it
            // reaches the listener.
            deviceId = JSONObject.NULL.toString().equals(deviceId) ? "" : deviceId;
            shiftEventsListener.onShiftEndedFromRemote(args.optLong("shift_id"), deviceId);
        } else if ("ready to execute".equals(event)) {
            eventCallback.onTasksReadyToExecute();
        } else if ("mass remove".equals(event) && args != null) {
            // A mass remove needs a data object that holds a task_ids array. If either is missing,
            // the event is logged as an error and no tasks are removed.
            JSONObject data = args.optJSONObject("data");
            if (data == null) {
                BringgLog.error("mass remove event", "missing data argument");
            } else if (data.optJSONArray("task_ids") == null) {
                BringgLog.error("mass remove event", "missing task ids");
            } else {
                JSONObject cancellationReasonData = data.optJSONObject("cancellation_reason");
                // The cancellation reason is optional and is passed on as null when absent.
                CancellationReason cancellationReason = cancellationReasonData == null ? null : new CancellationReason(cancellationReasonData);
                sdkCallback.onMassRemoveTasks(
                        Utils.convertJsonArrayToLongArray(data.optJSONArray("task_ids")),
                        cancellationReason
                );
            }
        } else if ("routeOptimization finished".equals(event) && args != null) {
            // optJSONObject yields null when optimization_result is missing or is not an object,
            // and that null is forwarded as is.
            eventCallback.onRouteOptimizationResult(args.optJSONObject("optimization_result"));
        } else if ("task done".equals(event) && args != null) {
            // no action
        } else if ("broadcasted task to grab".equals(event) && args != null) {
            sdkCallback.onNewBroadcastedTask(args);
        } else if ("run updated".equals(event) && args != null) {
            sdkCallback.onRunUpdate(args);
        } else if ("customer update".equals(event) && args != null) {
            // no action
        } else if ("actual break updated".equals(event) && args != null) {
            // update breaks
            sdkCallback.onBreakUpdated(args);
        } else {
            // Reached by unknown names, and by known names whose branch requires args when args is
            // null.
            BringgLog.info("RTEventDispatch", "Got unhandled event: " + event);
        }
    }
}

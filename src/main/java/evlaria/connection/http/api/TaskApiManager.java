/*
 * Sends the task REST calls to the server: it builds each path and JSON body, then sends it
 * through the shared HttpConnectionManager. Calls go either synchronously, returning a
 * WrappedResponse or a parsed JSONObject, or through the connection's queue with a reply callback.
 * Most replies pass through the inherited handleGeneralResponse, together with a ResponseData
 * holding the path. Waypoint, inventory, form, answer-flow and ETA calls are forwarded to a
 * WayPointApiManager, and note and image calls to a NoteApiManager. The constructor builds both
 * over the same connection, location provider and error callback, so all requests share one
 * transport.
 */
package evlaria.connection.http.api;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import evlaria.ApiConfigProvider;
import evlaria.ErrorCallback;
import evlaria.actions.ActionData;
import evlaria.connection.http.base.HttpConnectionManager;
import evlaria.connection.http.callbacks.HttpResponseCallback;
import evlaria.connection.http.callbacks.ProgressListener;
import evlaria.connection.http.callbacks.ResponseCallback;
import evlaria.connection.http.models.WrappedResponse;
import evlaria.connection.http.utils.UrlConnectionUtils;
import evlaria.connection.long_process_request.LongProcessResponseCallbackImpl;
import evlaria.content.ResultCallback;
import evlaria.controllers.LastLocationProvider;
import evlaria.history.TasksHistoryApi;
import evlaria.models.Inventory;
import evlaria.models.InventoryBuilder;
import evlaria.models.InventoryItem;
import evlaria.models.ResponseData;
import evlaria.models.TaskData;
import evlaria.models.TasksResult;
import evlaria.models.WayPointUpdatedDataFromApp;
import evlaria.models.enums.ImageType;
import evlaria.models.tasks.Task;
import evlaria.providers.MaskedPhoneProvider;
import evlaria.storage.cachestorage.roomrequestdb.converters.RoomJsonElementConverter;
import evlaria.tasks.CreateGroupTaskRequest;
import evlaria.tasks.CreateTaskRequest;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * {@link BaseApiManager} subclass that provides all task related APIs
 */

public class TaskApiManager extends BaseApiManager implements TasksApi, TasksHistoryApi,
        SilentReportTaskApi, MaskedPhoneProvider, NoteApi, TaskInventoryApi {

    /**
     * Used for both createGroup variants, and also as the path recorded in the ResponseData for
     * that reply.
     */
    public static final String CREATE_GROUP_API_PATH = "/tasks//create_group";

    /**
     * Serializes the id list or array into a JsonElement for the mass_accept, mass_reject and
     * mass_start bodies; the same instance is handed to the WayPointApiManager.
     */
    @NonNull
    public final Gson gson;

    /**
     * Read on every call, so flag changes apply per request: isWaitForAcceptReply picks blocking
     * or queued accept, and isEnableLongProcessRequest picks the createGroup variant.
     */
    @NonNull
    public final ApiConfigProvider apiConfigProvider;

    /**
     * Tag for the Log.e line that shareLocation writes when the server returns an object instead
     * of an array.
     */
    public final String logTag = TaskApiManager.class.getSimpleName();

    /**
     * Receives every waypoint, inventory, form, answer-flow, masked phone and ETA call forwarded
     * from the methods below.
     */
    @NonNull
    public WayPointApiManager wayPointApiManager;

    /**
     * Receives the getNote, addNote and addImage calls forwarded from this class.
     */
    @NonNull
    public final NoteApiManager noteApiManager;

    //**********************************************************************************************

    public TaskApiManager(@NonNull HttpConnectionManager connection,
                   @NonNull LastLocationProvider lastLocationProvider,
                   @NonNull ApiConfigProvider apiConfigProvider,
                   @NonNull Gson gson,
                   @NonNull ErrorCallback errorCallback) {
        // The connection and errorCallback fields used throughout this class are the inherited
        // ones set by this call.
        super(connection, lastLocationProvider, errorCallback);
        this.apiConfigProvider = apiConfigProvider;
        this.gson = gson;
        // Both delegates are built over the same connection, so their requests share its queue and
        // transport with the task requests.
        this.wayPointApiManager = new WayPointApiManager(connection, lastLocationProvider, gson, errorCallback);
        this.noteApiManager = new NoteApiManager(connection, lastLocationProvider, errorCallback);
    }
    //**********************************************************************************************

    @Nullable
    public final JSONObject createTask(@NonNull JsonObject body) {
        // Synchronous: the WrappedResponse is returned directly, so this blocks the calling
        // thread, and submitTask and submitTaskFromScanString are marked WorkerThread for that
        // reason.
        WrappedResponse response = connection.sendAPIPostRequest("/tasks/", body, 0);
        String path = "/tasks/";
        JSONObject result = handleGeneralResponse(new ResponseData(response, path, null), null);
        if(result != null) {
            // Unwraps the reply: {"task":{"id":5}} gives {"id":5}, and a reply without "task" is
            // returned whole. If "task" holds a non-object value, optJSONObject yields null.
            return result.has("task") ? result.optJSONObject("task") : result;
        }
        // Reached when handleGeneralResponse returned null for the reply.
        return null;
    }

    /**
     *  {@inheritDoc}
     */
    @Override
    @Nullable
    public JSONObject getTasks(){
        // Blocking variant of getTasksByQueue; the caller receives the parsed object, or null when
        // handleGeneralResponse returns null.
        WrappedResponse response =  connection.sendAPIGetRequest("/tasks/open", 0);
        return handleGeneralResponse(new ResponseData(response, "/tasks/open", null), null);
    }

    /**
     * The ids are turned into a "task_ids" array query parameter by UrlConnectionUtils. The raw
     * reply goes straight to the caller's callback, without handleGeneralResponse.
     */
    @WorkerThread
    @Override
    public void batchGetTasks(@NonNull Collection<Long> tasksIds, @NonNull HttpResponseCallback callback) {
        String path = "/tasks/batch_get/" + UrlConnectionUtils.getArrayParameter("task_ids", true, tasksIds);
        connection.sendAPIGetRequestByQueue(path, true, callback);
    }

    /**
     *  {@inheritDoc}
     */
    @Override
    public void getTasksByQueue(@NonNull HttpResponseCallback callback){
        // Queued form of getTasks; the callback gets the raw WrappedResponse, so the caller must
        // check it itself.
        connection.sendAPIGetRequestByQueue("/tasks/open", true, callback);
    }

    @Override
    public void getTaskByQueue(long taskId, @NonNull HttpResponseCallback callback) {
        // Same as getTasksByQueue but for one task resource, with the raw reply passed to the
        // callback.
        connection.sendAPIGetRequestByQueue("/tasks/" + taskId, true, callback);
    }

    @WorkerThread
    @Override
    @NonNull
    public WrappedResponse fetchTask(long taskId) {
        // Returns the raw reply without handleGeneralResponse, unlike getTasks, so the caller must
        // inspect success itself.
        return connection.sendAPIGetRequest("/tasks/" + taskId, 0);
    }

    @Override
    @NonNull
    public WrappedResponse getFutureTasks(){
        WrappedResponse response = connection.sendAPIGetRequest("/tasks/future_open", 0);
        // The parsed result is discarded; handleGeneralResponse is called only for its side
        // effects before the raw response is returned to the caller.
        handleGeneralResponse(new ResponseData(response, "/tasks/future_open", null), null);
        return response;
    }

    //**********************************************************************************************
    //                      Accept/Reject/Cancel task related requests
    //**********************************************************************************************

    @Override
    public void accept(final long task_id, @NonNull final ResponseCallback callback) {
        final String path = "/tasks/" + task_id + "/accept";


        // With the flag set, accept blocks until the reply, and the callback runs on this thread
        // through handleGeneralResponse. Otherwise the request is queued and the callback runs
        // whenever the queue delivers the reply.
        if (apiConfigProvider.isWaitForAcceptReply()) {
            WrappedResponse response = connection.sendAPIPostRequest(path, null, 1);
            handleGeneralResponse(new ResponseData(response, path, null), callback);
        } else{
            // The anonymous callback captures the final path and the caller's callback, so both
            // must stay effectively final.
            connection.sendAPIPostRequestByQueue(path, null, 0, new HttpResponseCallback() {
                @Override
                public void onReceive(@NonNull WrappedResponse response) {
                    handleGeneralResponse(new ResponseData(response, path, null), callback);
                }
            });
        }
    }

    /**
     *   {@inheritDoc}
     */
    @Override
    public void massAccept(@NonNull List<Long> tasksIds) {
        // TypeToken keeps the generic List<Long> type, so Gson writes a JSON number array: ids 1,
        // 2, 3 become {"task_ids":[1,2,3]}.
        Type type = new TypeToken<List<Long>>(){}.getType();
        JsonElement ids = gson.toJsonTree(tasksIds, type);
        JsonObject body = new JsonObject();
        body.add("task_ids", ids);
        // Nothing reaches the caller; the reply is only passed to handleGeneralResponse with no
        // callback.
        connection.sendAPIPostRequestByQueue("/tasks/mass_accept", body, 0,
                response -> handleGeneralResponse(new ResponseData(response, "/tasks/mass_accept", null), null));
    }

    /**
     *  {@inheritDoc}
     */
    @Override
    public void massReject(@NonNull List<Long> tasksIds) {
        // Same body shape as massAccept, sent to mass_reject.
        Type type = new TypeToken<List<Long>>(){}.getType();
        JsonElement ids = gson.toJsonTree(tasksIds, type);
        JsonObject body = new JsonObject();
        body.add("task_ids", ids);
        connection.sendAPIPostRequestByQueue("/tasks/mass_reject", body, 0,
                response -> handleGeneralResponse(new ResponseData(response, "/tasks/mass_reject", null), null));
    }

    /**
     *  {@inheritDoc}
     */
    @Override
    public void notNow(long task_id) {
        // Queued with a null callback, so the reply is not handled at all.
        connection.sendAPIPostRequestByQueue("/tasks/" + task_id + "/notnow", null, 0, null);
    }

    /**
     *  {@inheritDoc}
     */
    @Override
    public void reject(final long task_id) {
        // Unlike the mass endpoints, the ResponseData here carries the task id along with the
        // path.
        final String path = "/tasks/" + task_id + "/reject";
        connection.sendAPIPostRequestByQueue(path, null, 0,
                response -> handleGeneralResponse(new ResponseData(response,path,task_id), null));
    }

    public void pause(final long task_id) {
        // Same flow as reject, against the pause endpoint; it is not part of TasksApi and is
        // reached only through this class.
        final String path = "/tasks/" + task_id + "/pause";
        connection.sendAPIPostRequestByQueue(path, null, 0,
                response -> handleGeneralResponse(new ResponseData(response,path,task_id), null));
    }

    /**
     *  {@inheritDoc}
     */
    @Override
    public void cancel(final long task_id, long reason, @Nullable String customReason) {
        JsonObject body = new JsonObject();
        // The reason is sent as a string, not a number: reason 3 becomes "reason":"3".
        body.addProperty("reason", String.valueOf(reason));
        // When customReason is null, the key is left out entirely rather than sent as JSON null.
        if(customReason != null) {
            body.addProperty("custom_reason", customReason);
        }
        final String path = "/tasks/" + task_id + "/cancel";
        connection.sendAPIPostRequestByQueue(path, body, 0,
                response -> handleGeneralResponse(new ResponseData(response,path, task_id), null));
    }

    /**
     *  {@inheritDoc}
     */
    @Override
    public void start(final long task_id, int activationType) {
        JsonObject body = new JsonObject();
        body.addProperty("activation_type",activationType);
        // The inherited helper fills the body before the request is queued, so it must run before
        // the send.
        addOriginalLocation(body);

        final String path = "/tasks/" + task_id + "/start";
        connection.sendAPIPostRequestByQueue(path, body, 0,
                response -> handleGeneralResponse(new ResponseData(response,path, task_id), null));
        // Only activation type 2 queues a second request, the silent_start report, after the start
        // request; other values send start alone.
        if (activationType == 2) {
            reportSilentStart(task_id);
        }
    }

    /**
     *  {@inheritDoc}
     */
    @Override
    public void finish(final long taskId, @NonNull final ResponseCallback callback) {
        final String path = "/tasks/" + taskId + "/finish";
        // The callback is invoked through handleGeneralResponse once the queued finish request
        // returns.
        connection.sendAPIPostRequestByQueue(path, null, 1,
                response -> handleGeneralResponse(new ResponseData(response,path, taskId), callback));
    }

    /**
     * Blocks the caller; returns the "shared_locations" array, or null on any failure.
     */
    public JSONArray shareLocation(long task_id) {
        final String path = "/tasks/" + task_id + "/share";
        WrappedResponse response =  connection.sendAPIPostRequest(path, null, 0);
        // This ResponseData passes "shared_locations" as an extra argument beside the task id.
        JSONObject result = handleGeneralResponse(new ResponseData(response, path, task_id, "shared_locations"), null);
        if (result != null) {
            try {
                // getJSONArray throws when the key is missing or holds something other than an
                // array, which leads to the fallback below.
                return result.getJSONArray("shared_locations");
            } catch (JSONException e) {
                e.printStackTrace();
                // not an array, so the key may hold an error object instead
                try {
                    // If the key holds an object that isn't a success response, the error is
                    // reported to errorCallback and logged. If it is neither an array nor an
                    // object, the second exception is printed instead.
                    JSONObject object = result.getJSONObject("shared_locations");
                    if (!isSuccessResponse(object)) {
                        errorCallback.onApiError(new ResponseData(response, path, null));
                        Log.e(logTag, getErrorMessage(object));
                    }
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
            }
        }
        // Every failure path, including the logged error object, ends here with null.
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void updatePricing(long task_id, double total_price, double delivery_price, double left_to_be_paid) {
        // The three amounts go in as JSON numbers, and only these fields are in the PATCH body.
        JsonObject json = new JsonObject();
        json.addProperty("total_price", total_price);
        json.addProperty("delivery_price", delivery_price);
        json.addProperty("left_to_be_paid", left_to_be_paid);

        final String path = "/tasks/" + task_id;
        // PATCH on the task resource itself, queued, with the reply handled with no callback.
        connection.sendApiPatchRequestByQueue(path, json,
                response -> handleGeneralResponse(new ResponseData(response,path,task_id), null));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void updateExtras(long taskId, @NonNull JSONObject extras) {
        final JsonObject body = new JsonObject();
        // The org.json extras are converted to a Gson tree, because the body is a Gson JsonObject.
        body.add("extras", RoomJsonElementConverter.fromJSON(extras));
        final String path = "/tasks/" + taskId;
        connection.sendApiPatchRequestByQueue(path, body,
                response -> handleGeneralResponse(new ResponseData(response,path,taskId), null));
    }

    public void updateTasksPriority(List<TaskData> taskDataList) {
        final JsonObject body = new JsonObject();

        // A null or empty list returns before any request is made; the body built above is then
        // simply dropped.
        if (taskDataList == null || taskDataList.isEmpty()) {
            return;
        }

        final JsonArray data = new JsonArray();

        // Each entry becomes {"task_id":…,"priority":…} in list order: two TaskData entries give a
        // "data" array of two objects.
        for (TaskData taskData: taskDataList) {
            final JsonObject taskJsonObject = new JsonObject();
            taskJsonObject.addProperty("task_id", taskData.getTaskId());
            taskJsonObject.addProperty("priority", taskData.getPriority());
            data.add(taskJsonObject);
        }

        body.add("data", data);

        final String path = "/tasks/update_priorities";
        connection.sendApiPatchRequestByQueue(path, body,
                response -> handleGeneralResponse(new ResponseData(response, path, null), null));
    }

    @Nullable
    @WorkerThread
    @Override
    public JSONObject submitTask(@NonNull CreateTaskRequest createTaskRequest) {
        // Goes through createTask, so the same "task" unwrapping and null result apply.
        return createTask(createTaskRequest.toJson());
    }

    @Nullable
    @Override
    public JSONObject submitTaskFromScanString(@NonNull String scannedText) {
        JsonObject json = new JsonObject();
        // The body carries only the scanned text; the server builds the task from it.
        json.addProperty("scan", scannedText);
        return createTask(json);
    }

    @Nullable
    @Override
    public List<Task> getTasksHistory(@Nullable Long shiftId, int page) {
        // Capacity 2 covers page plus the optional shift_id.
        List<BasicNameValuePair> params = new ArrayList<>(2);
        params.add(new BasicNameValuePair("page", String.valueOf(page)));
        if(shiftId != null) {
            params.add(new BasicNameValuePair("shift_id", String.valueOf(shiftId)));
        }
        // URLEncodedUtils escapes the values: page 2 with shiftId 7 gives
        // "/tasks?page=2&shift_id=7", and a null shiftId gives "/tasks?page=2".
        String path = "/tasks?" + URLEncodedUtils.format(params, "utf-8");

        WrappedResponse response = connection.sendAPIGetRequest(path, 0);
        JSONObject json = handleGeneralResponse(new ResponseData(response,path,"tasks"), null);
        //if there is error
        if(json == null) return null;
        // A missing "tasks" array returns null, while an empty array returns an empty list, so
        // callers can tell a failure from no history.
        JSONArray tasksRawArray = json.optJSONArray("tasks");
        //if tasks json exists
        return tasksRawArray != null ? new ArrayList<>(new TasksResult(tasksRawArray).tasks) : null;
    }

    //**********************************************************************************************
    //
    //                      Create group task and cancel group task API methods
    //
    //**********************************************************************************************

    @Override
    public void createGroup(@NonNull CreateGroupTaskRequest request,
                            @NonNull ResponseCallback responseCallback) {
        WrappedResponse response;
        // In long-process mode the caller's callback is wrapped in
        // LongProcessResponseCallbackImpl, which is handed to the connection with the request.
        if (apiConfigProvider.isEnableLongProcessRequest()) {
            LongProcessResponseCallbackImpl callback = new LongProcessResponseCallbackImpl(responseCallback);
            response = connection.sendAPIPostRequest(CREATE_GROUP_API_PATH,request.toJson(),1,  callback);
        } else {
            response = connection.sendAPIPostRequest(CREATE_GROUP_API_PATH, request.toJson(), 1);
        }

        // In both modes the caller's callback is also passed to handleGeneralResponse with the
        // response returned above.
        handleGeneralResponse(new ResponseData(response,CREATE_GROUP_API_PATH,"task"), responseCallback);
    }

    @Override
    public void cancelGroup(long groupLeaderTaskId, ResponseCallback responseCallback) {
        JsonObject requestParams = new JsonObject();
        // The leader id is sent as a JSON number in the body, not in the path.
        requestParams.addProperty("group_leader_task_id", groupLeaderTaskId);
        String path = "/tasks//delete_group";
        // Blocks until the reply; the callback is reached only through handleGeneralResponse on
        // this thread.
        WrappedResponse response =  connection.sendAPIPostRequest(path, requestParams,1);
        handleGeneralResponse(new ResponseData(response,path,"ungrouped_tasks"), responseCallback);
    }
    //**********************************************************************************************

    /**
     * {@inheritDoc}
     */
    @Override
    public void massStart(long[] taskIds) {
        JsonObject body = new JsonObject();
        // The TypeToken for primitive long[] makes Gson write a plain number array, the same shape
        // as massAccept.
        Type type = new TypeToken<long[]>(){}.getType();
        body.add("task_ids", gson.toJsonTree(taskIds, type));
        // The location data is added as in start, so a mass start and a single start carry the
        // same location fields.
        addOriginalLocation(body);
        connection.sendAPIPostRequestByQueue("/tasks/mass_start", body, 0,
                response -> handleGeneralResponse(new ResponseData(response, "/tasks/mass_start", null), null));
    }

    public void checkIn(long task_id, long wayPointId, int activationType, JsonObject dataBundle) {
        // Forwarded unchanged to wayPointApiManager, as are all the waypoint and inventory calls
        // below.
        wayPointApiManager.checkIn(task_id, wayPointId, activationType, dataBundle);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void checkout(long task_id, long wayPointId, int activationType) {
        wayPointApiManager.checkout(task_id, wayPointId, activationType);
    }

    public void finishPickup(@NonNull Collection<Long> wayPoints, @Nullable Collection<InventoryItem> inventoryItems) {
        wayPointApiManager.finishPickup(wayPoints, inventoryItems);
    }

    @WorkerThread
    @Nullable
    @Override
    public String getMaskedPhoneNumber(long taskId, long wayPointId) {
        // Blocking, as the WorkerThread mark says, because the delegate returns the number
        // directly.
        return wayPointApiManager.getMaskedPhoneNumber(taskId, wayPointId);
    }

    @Override
    public void createInventory(@NonNull InventoryItem inventory, @NonNull ResultCallback<InventoryItem> callback) {
        wayPointApiManager.createInventory(inventory, callback);
    }

    @Override
    public void updateInventoryQuantities(@NonNull Inventory inventoryItem) {
        wayPointApiManager.updateInventoryQuantities(inventoryItem);
    }

    @Override
    public void updateInventoryQuantities(long wayPointId, @NonNull Collection<? extends Inventory> inventoryItems, @Nullable String comment) {
        wayPointApiManager.updateInventoryQuantities(wayPointId, inventoryItems, comment);
    }

    @Override
    public void updateRejectedInventories(long inventoryReasonId, @NonNull String inventoryRejectionNote, @NonNull Collection<? extends Inventory> inventoryItems) {
        wayPointApiManager.updateRejectedInventories(inventoryReasonId, inventoryRejectionNote, inventoryItems);
    }

    @Override
    public void updateInventoryDetails(@NonNull InventoryBuilder inventoryBuilder) {
        wayPointApiManager.updateInventoryDetails(inventoryBuilder);
    }


    public void submitForm(@NonNull final ActionData actionData, @NonNull final Map<String, Object> answers, long actionId, @Nullable ResponseCallback callback) {
        // The answers map and action id are passed through untouched; the callback may be null.
        wayPointApiManager.submitForm(actionData, answers, actionId, callback);
    }

    public void updateWayPoint(WayPointUpdatedDataFromApp wayPointUpdatedDataFromApp) {
        wayPointApiManager.updateWayPoint(wayPointUpdatedDataFromApp);
    }

    public void updateAnswersFlow(@NonNull ActionData actionData)
    {
        wayPointApiManager.updateAnswersFlow(actionData);
    }

    public void massCheckIn(long[] wayPointsIds)
    {
        wayPointApiManager.massCheckIn(wayPointsIds);
    }

    @Nullable
    @WorkerThread
    public JSONObject updateEta(long waypointId, long eta) {
        // Returns the delegate's parsed reply, which may be null, on the calling worker thread.
        return wayPointApiManager.updateEta(waypointId, eta);
    }

    //**********************************************************************************************
    //
    //                      Notes related API methods
    //
    //**********************************************************************************************

    /**
     * {@inheritDoc}
     */
    @Override
    public JSONObject getNote(long taskId, long noteId) {
        // Note and image calls are forwarded unchanged to noteApiManager.
        return noteApiManager.getNote(taskId, noteId);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addNote(@NonNull final ActionData actionData, @NonNull String noteText) {
        noteApiManager.addNote(actionData, noteText);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addImage(@NonNull final ActionData actionData, @Nullable String imageFileName, @NonNull byte[] imageBytes, @NonNull ImageType imageType, ProgressListener progressListener, final ResponseCallback callback) {
       // The progress listener and callback are passed through as given; the callback is not
       // marked NonNull.
       noteApiManager.addImage(actionData,imageFileName,imageBytes,imageType, progressListener, callback);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void reportSilentStart(long taskId) {
        final String path = "/tasks/" + taskId + "/silent_start";
        JsonObject body = new JsonObject();
        // Silent reports use addCurrentLocation, while start and massStart use
        // addOriginalLocation.
        addCurrentLocation(body);
        connection.sendAPIPostRequestByQueue(path,body,0, response ->
                handleGeneralResponse(new ResponseData(response, path, null), null));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void reportSilentCheckIn(long taskId, long wayPointId) {
        JsonObject body = new JsonObject();
        addCurrentLocation(body);
        // The waypoint is nested under its task in the path: task 4 with waypoint 9 gives
        // "/tasks/4/way_points/9/silent_check_in".
        final String path = "/tasks/" + taskId + "/way_points/" + wayPointId + "/silent_check_in";
        connection.sendAPIPostRequestByQueue(path,body,0, response ->
                handleGeneralResponse(new ResponseData(response, path, null), null));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void reportSilentCheckOut(long taskId, long wayPointId) {
        JsonObject body = new JsonObject();
        addCurrentLocation(body);
        final String path = "/tasks/" + taskId + "/way_points/" + wayPointId + "/silent_check_out";
        // Same as the silent check-in, against silent_check_out, with the reply handled with no
        // callback.
        connection.sendAPIPostRequestByQueue(path,body,0, response ->
                handleGeneralResponse(new ResponseData(response, path, null), null));
    }

    //**********************************************************************************************
}

/*
 * Builds the URLs and JSON bodies for way point operations on the server, such as check-in,
 * checkout, mass check-in and checkout, missed stops, forms, answers, updates, ETA and masked
 * phone lookups, and sends them through the shared HttpConnectionManager. Most calls use the
 * queued send methods, and their response goes to handleGeneralResponse with a ResponseData that
 * carries the URL and, where there is one, the task id. getMaskedPhoneNumber and updateEta send
 * synchronously and are marked for worker threads. Inventory calls are passed unchanged to a
 * TaskInventoryApiManager built in the constructor with the same dependencies.
 */
package evlaria.connection.http.api;

import android.text.TextUtils;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import evlaria.ErrorCallback;
import evlaria.actions.ActionData;
import evlaria.connection.http.base.HttpConnectionManager;
import evlaria.connection.http.callbacks.HttpResponseCallback;
import evlaria.connection.http.callbacks.ResponseCallback;
import evlaria.connection.http.models.WrappedResponse;
import evlaria.content.ResultCallback;
import evlaria.controllers.LastLocationProvider;
import evlaria.logging.BringgLog;
import evlaria.models.Inventory;
import evlaria.models.InventoryBuilder;
import evlaria.models.InventoryItem;
import evlaria.models.QuestionResult;
import evlaria.models.ResponseData;
import evlaria.models.WayPointUpdatedDataFromApp;
import evlaria.providers.MaskedPhoneProvider;

import java.util.Collection;
import java.util.Map;

import org.json.JSONObject;

public class WayPointApiManager extends BaseApiManager implements MaskedPhoneProvider, WaypointApi, TaskInventoryApi {

    /**
     * Created by the constructor rather than injected, so it always uses the same connection
     * manager, location provider and error callback as this class.
     */
    public final TaskInventoryApi taskInventoryApi;
    /**
     * Used to turn id collections and arrays into JSON arrays for the request bodies.
     */
    public final Gson gson;

    public WayPointApiManager(@NonNull HttpConnectionManager connectionManager,
                              @NonNull LastLocationProvider lastLocationProvider,
                              @NonNull Gson gson, @NonNull ErrorCallback errorCallback) {
        super(connectionManager, lastLocationProvider, errorCallback);
        this.taskInventoryApi = new TaskInventoryApiManager(connectionManager, lastLocationProvider, errorCallback);
        this.gson = gson;
    }

    @Override
    @AnyThread
    public void checkIn(final long taskId, final long wayPointId, int activationType,
                        @Nullable JsonObject data) {
        // A zero wayPointId drops the way point segment. For example, task 7 with way point 0
        // gives "/tasks/7/checkin", and task 7 with way point 12 gives
        // "/tasks/7/way_points/12/checkin".
        String url = "/tasks/" + taskId + (wayPointId != 0 ? "/way_points/" + wayPointId : "") + "/checkin";
        // A null body is replaced so that activation_type can still be added. A non-null object
        // from the caller is changed in place.
        if (data == null) {
            data = new JsonObject();
        }
        data.addProperty("activation_type", activationType);
        addOriginalLocation(data);
        // The callback passed to handleGeneralResponse is null, so the caller is not told the
        // outcome.
        connection.sendAPIPostRequestByQueue(url, data, 0, (wrappedResponse) -> handleGeneralResponse(
                new ResponseData(wrappedResponse, url, taskId),
                null));
    }

    @Override
    @AnyThread
    public void checkout(final long taskId, final long wayPointId, int activationType) {
        // Builds the URL the same way as checkIn, so a zero wayPointId targets the task-level
        // checkout.
        String url = "/tasks/" + taskId + (wayPointId != 0 ? "/way_points/" + wayPointId : "") + "/checkout";
        JsonObject data = new JsonObject();
        data.addProperty("activation_type", activationType);
        addOriginalLocation(data);
        connection.sendAPIPostRequestByQueue(url, data, 0, (wrappedResponse) -> handleGeneralResponse(
                new ResponseData(wrappedResponse, url, taskId),
                null));
    }


    @Override
    @AnyThread
    public void finishPickup(@NonNull Collection<Long> wayPointIds,
                             @Nullable Collection<InventoryItem> inventories) {
        String url = "/way_points/mass_checkout";

        // The TypeToken gives Gson the generic element type so the Long collection becomes a JSON
        // array of numbers.
        JsonElement wayPointIdsJson = gson.toJsonTree(wayPointIds,
                new TypeToken<Collection<Long>>() {
                }.getType());


        JsonObject data = new JsonObject();
        data.add("way_point_ids", wayPointIdsJson);

        // A null or empty inventory collection leaves the "inventories" key out entirely.
        if (inventories != null && !inventories.isEmpty()) {
            data.add("inventories", TaskInventoryApiManager.Companion.inventoriesToJsonArray(inventories));
        }

        connection.sendAPIPostRequestByQueue(url, data, 0, (wrappedResponse) -> handleGeneralResponse(
                new ResponseData(wrappedResponse, url, null),
                null));
    }

    @Override
    @AnyThread
    public void missedWayPoints(@NonNull long... wayPointIds) {
        String url = "/way_points/missed";

        // A long array becomes a JSON array of numbers under "way_point_ids".
        JsonElement wayPointIdsJson = gson.toJsonTree(wayPointIds);

        JsonObject data = new JsonObject();
        data.add("way_point_ids", wayPointIdsJson);

        connection.sendAPIPostRequestByQueue(url, data, 0, (wrappedResponse) -> handleGeneralResponse(
                new ResponseData(wrappedResponse, url, null),
                null));
    }

    @Override
    @WorkerThread
    @Nullable
    public String getMaskedPhoneNumber(long taskID, long wayPointId) {
        String url = "/tasks/" + taskID + "/way_points/" + wayPointId + "/masked_phone_number";
        final WrappedResponse all = connection.sendAPIGetRequest(url, 1L);
        // The response goes to handleGeneralResponse first, whatever its outcome, and only then is
        // it checked here.
        handleGeneralResponse(new ResponseData(all, url, taskID), null);

        // The phone number is returned only when the wrapper reports success and isSuccessResponse
        // accepts the body. optString gives an empty string if "phone_number" is absent. A
        // successful response whose JSON is rejected is also reported to errorCallback under the
        // short path with no task id. All other cases return null.
        if (all != null && all.success()) {
            final JSONObject json = all.getJsonContent();
            if (isSuccessResponse(json)) {
                return json.optString("phone_number");
            }
            if (json != null) {
                errorCallback.onApiError(new ResponseData(all, "/masked_phone_number", null));
            }
        }
        return null;
    }

    @Override
    public void submitForm(@NonNull final ActionData actionData, @NonNull final Map<String, Object> form,
                           long formId, @Nullable ResponseCallback responseCallback) {
        //noinspection ConstantConditions
        final JSONObject dataJson = new JSONObject(form);
        final long taskId = actionData.getTaskId();
        final long wayPointId = actionData.getWayPointId();
        final long taskInventoryId = actionData.getTaskInventoryId();
        final long actionId = actionData.getActionItem().getId();
        final String formGroupUUID = actionData.getFormGroupUUID();
        final String flowUUID = actionData.getFlowUUID();
        // The formId decides both this URL and, further down, the HTTP method, so the two stay
        // consistent.
        final String taskFormUrl = generateSubmitFormUrl(taskId, wayPointId, formId);

        // The caller's responseCallback, which may be null, is handed to handleGeneralResponse
        // along with the response.
        HttpResponseCallback urlCallback = (wrappedResponse) -> handleGeneralResponse(
                new ResponseData(wrappedResponse, taskFormUrl, taskId),
                responseCallback);

        JsonObject data = new JsonObject();
        addCurrentLocation(data);
        data.addProperty("data", dataJson.toString());
        // Zero ids and empty UUIDs are left out of the body rather than sent as zero or empty
        // values.
        if (0L != actionId) {
            data.addProperty("action_id", actionId);
        }
        if (0L != taskInventoryId) {
            data.addProperty("task_inventory_id", taskInventoryId);
        }
        if (!TextUtils.isEmpty(formGroupUUID)) {
            data.addProperty("form_group_uuid", formGroupUUID);
        }
        if (!TextUtils.isEmpty(flowUUID)) {
            data.addProperty("flow_uuid", flowUUID);
        }

        // A non-zero formId updates an existing form. For example, task 3, way point 5 and form 9
        // gives a PATCH to "/tasks/3/way_points/5/forms/9". A zero formId gives a POST to
        // ".../forms".
        if (formId != 0) {
            connection.sendApiPatchRequestByQueue(taskFormUrl, data, urlCallback);
        } else {
            connection.sendAPIPostRequestByQueue(taskFormUrl, data, 0, urlCallback);
        }
    }

    /**
     * This is public so that other code can build the same URL that submitForm uses.
     */
    public String generateSubmitFormUrl(long taskId, long wayPointId, long formId) {
        return formId != 0 ? ("/tasks/" + taskId + "/way_points/" + wayPointId + "/forms/" + formId) :
                ("/tasks/" + taskId + "/way_points/" + wayPointId + "/forms");
    }

    @Override
    public void updateWayPoint(@NonNull WayPointUpdatedDataFromApp waypointUpdatedDataFromApp) {
        JsonObject data = waypointUpdatedDataFromApp.convertToJson();
        // When convertToJson yields null, nothing is sent and only an error is logged.
        if (data == null) {
            BringgLog.error("WayPointApiManager", "updateWayPoint: no data");
            return;
        }

        // The way point id goes into the body as well as into the URL.
        data.addProperty("id", waypointUpdatedDataFromApp.getWayPointId());

        final long taskId = waypointUpdatedDataFromApp.getTaskId();
        final String updateUrl = "/tasks/" + taskId + "/way_points/" + waypointUpdatedDataFromApp.getWayPointId();

        connection.sendAPIPutRequestByQueue(updateUrl, data, 0, (wrappedResponse) -> handleGeneralResponse(
                new ResponseData(wrappedResponse, updateUrl, taskId),
                null));
    }

    @Override
    public void updateAnswersFlow(@NonNull ActionData actionData) {
        JsonObject data = new JsonObject();
        JsonArray answersArray = new JsonArray();
        // Each question result adds one object to the answers array.
        for (QuestionResult questionResult : actionData.getQuestionsResults()) {
            answersArray.add(questionResult.toJsonObject());
        }
        if (answersArray.size() != 0) {
            data.add("answers", answersArray);
        }
        // "answers" is the only key that can exist at this point, so the body is empty exactly
        // when there are no question results, and then nothing is sent.
        if (data.size() == 0) {
            BringgLog.error("WayPointApiManager", "updateAnswersFlow: data is missing");
            return;
        }
        data.addProperty("task_id", actionData.getTaskId());
        data.addProperty("way_point_id", actionData.getWayPointId());
        long inventoryId;
        // Only positive inventory ids are sent here, whereas submitForm sends any non-zero id.
        if ((inventoryId = actionData.getTaskInventoryId()) > 0) {
            data.addProperty("task_inventory_id", inventoryId);
        }
        String flowUUID;
        if (!TextUtils.isEmpty(flowUUID = actionData.getFlowUUID())) {
            data.addProperty("flow_uuid", flowUUID);
        }
        connection.sendAPIPostRequestByQueue("/way_points/answers", data, 0, (wrappedResponse) -> handleGeneralResponse(
                new ResponseData(wrappedResponse, "/way_points/answers", actionData.getTaskId()),
                null));
    }

    @Override
    @AnyThread
    public void massCheckIn(@NonNull long[] taskIds) {
        String url = "/way_points/mass_checkin";
        JsonObject data = new JsonObject();
        final JsonElement taskIdsJson = gson.toJsonTree(taskIds, new TypeToken<long[]>() {
        }.getType());
        // The ids given in taskIds are sent under the "way_point_ids" key.
        data.add("way_point_ids", taskIdsJson);

        addOriginalLocation(data);

        connection.sendAPIPostRequestByQueue(url, data, 0, (wrappedResponse) -> handleGeneralResponse(
                new ResponseData(wrappedResponse, url, null),
                null));
    }

    @Nullable
    @Override
    @WorkerThread
    public JSONObject updateEta(long wayPointId, long eta) {
        JsonObject data = new JsonObject();
        data.addProperty("eta", eta);

        String url = "/way_points/" + wayPointId + "/update_eta";
        // This PATCH blocks until the response arrives, which is why the method is marked for a
        // worker thread.
        final WrappedResponse patchResponse = connection.sendApiPatchRequest(url, data, 0L);

        // Whatever handleGeneralResponse returns for the response, including null, is passed back
        // to the caller.
        return handleGeneralResponse(new ResponseData(patchResponse, url, null), null);
    }

    @Override
    public void createInventory(@NonNull InventoryItem inventoryItem,
                                @NonNull ResultCallback<InventoryItem> resultCallback) {
        // This and each inventory method below pass their arguments straight to taskInventoryApi
        // without any changes.
        taskInventoryApi.createInventory(inventoryItem, resultCallback);
    }

    @Override
    public void updateInventoryQuantities(@NonNull Inventory task) {
        taskInventoryApi.updateInventoryQuantities(task);
    }

    @Override
    public void updateInventoryQuantities(long taskId, @NonNull Collection<? extends Inventory> task, @Nullable String formGroupUUID) {
        taskInventoryApi.updateInventoryQuantities(taskId, task, formGroupUUID);
    }

    @Override
    public void updateRejectedInventories(long reasonId, @NonNull String reason, @NonNull Collection<? extends Inventory> itemsRejected) {
        taskInventoryApi.updateRejectedInventories(reasonId, reason, itemsRejected);
    }

    @Override
    public void updateInventoryDetails(@NonNull InventoryBuilder taskInventoryBuilder) {
        taskInventoryApi.updateInventoryDetails(taskInventoryBuilder);
    }

}

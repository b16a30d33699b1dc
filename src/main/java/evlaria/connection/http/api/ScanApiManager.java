/*
 * Sends barcode scans, unloads, OCR results and serial assignments to the server, mostly as queued
 * requests. Every body shares the scan path family, and the current location is attached through
 * the base class. Only scan forwards its response to a caller, through the general handler.
 * takeOwnershipOnScan instead runs a blocking request on the network executor and publishes a
 * typed result through LiveData.
 */
package evlaria.connection.http.api;

import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.google.gson.JsonObject;

import evlaria.ErrorCallback;
import evlaria.SDKExecutors;
import evlaria.connection.TaskResponseParser;
import evlaria.connection.http.base.HttpConnectionManager;
import evlaria.connection.http.callbacks.HttpResponseCallback;
import evlaria.connection.http.callbacks.ResponseCallback;
import evlaria.connection.http.models.WrappedResponse;
import evlaria.controllers.LastLocationProvider;
import evlaria.driver.model.result.TakeOwnershipResult;
import evlaria.models.ResponseData;
import evlaria.models.Scan;
import evlaria.models.tasks.Task;

import org.json.JSONObject;

public class ScanApiManager
        extends BaseApiManager
        implements ScanApi {

    /**
     * Instance-level tag used only for the error log in takeOwnershipOnScan.
     */
    public final String logTag = ScanApiManager.class.getSimpleName();

    public static final String PATH_SCAN = "/scan";
    public static final String PATH_ASSIGN_SCAN = "/scan/assign_serial";
    /**
     * Resolves to "/scan/take_ownership".
     */
    public static final String PATH_TAKE_OWNERSHIP = PATH_SCAN + "/take_ownership";

    /**
     * Supplies the network thread that takeOwnershipOnScan needs for its blocking request.
     */
    public final SDKExecutors executors;

    public ScanApiManager(@NonNull HttpConnectionManager connection,
                          @NonNull LastLocationProvider locationProvider,
                          @NonNull ErrorCallback errorCallback,
                          @NonNull SDKExecutors executors) {
        super(connection, locationProvider, errorCallback);
        this.executors = executors;
    }

    @Override
    public void scan(@NonNull final Scan scan,
                     @Nullable final String name,
                     @Nullable final ResponseCallback callback) {
        final JsonObject body = new JsonObject();
        body.addProperty("task_id", scan.taskId);
        body.addProperty("way_point_id", scan.waypointId);
        body.addProperty("scan_string", scan.scanString);
        body.addProperty("type", "BarcodeScan");
        body.addProperty("manual_scan", scan.isManual);

        // A null or empty name leaves the key out, so the server never receives an empty name.
        if (!TextUtils.isEmpty(name)) {
            body.addProperty("name", name);
        }

        // Inventory, task-inventory and action ids are sent only when positive, so 0 or negative
        // values mean "not set".
        if (scan.inventoryId > 0) {
            body.addProperty("inventory_id", scan.inventoryId);
        }

        if (scan.taskInventoryId > 0) {
            body.addProperty("task_inventory_id", scan.taskInventoryId);
        }

        if (scan.getActionId() > 0) {
            body.addProperty("action_id", scan.getActionId());
        }

        addCurrentLocation(body);

        // The caller's callback, which may be null, gets its result from the general handler once
        // the queued request completes.
        connection.sendAPIPostRequestByQueue(PATH_SCAN, body, 0L, new HttpResponseCallback() {
            @Override
            public void onReceive(final WrappedResponse response) {
                handleGeneralResponse(new ResponseData(response, PATH_SCAN, null), callback);
            }
        });
    }

    /**
     * Posts a scan body with a fixed coc_type of 3 and the inventory id always included, even when
     * it is 0. No callback is given.
     */
    @Override
    public void unload(long task_id,
                       long way_point_id,
                       @NonNull String scan_string,
                       long inventoryId) {
        final JsonObject body = new JsonObject();
        body.addProperty("task_id", task_id);
        body.addProperty("way_point_id", way_point_id);
        body.addProperty("scan_string", scan_string);
        body.addProperty("type", "BarcodeScan");
        body.addProperty("coc_type", 3);
        body.addProperty("inventory_id", inventoryId);
        addCurrentLocation(body);

        connection.sendAPIPostRequestByQueue(PATH_SCAN, body, 0L, null);
    }

    /**
     * Returns the LiveData at once, and its value is posted later from the network thread.
     * Observers see exactly one result per call: Success with a parsed task, or Error with a code.
     */
    @NonNull
    @Override
    public LiveData<TakeOwnershipResult> takeOwnershipOnScan(@NonNull String scan_string) {
        final MutableLiveData<TakeOwnershipResult> resultLiveData = new MutableLiveData<>();
        final JsonObject body = new JsonObject();
        body.addProperty("scan_string", scan_string);

        executors.network().execute(() -> {
            final WrappedResponse response = connection.sendAPIPostRequest(PATH_TAKE_OWNERSHIP, body, 1L);
            // Only a non-null response that reports success at the transport level reaches payload
            // checks. Every other outcome is treated as a network error.
            if (response != null && response.success()) {

                JSONObject jsonResponse = response.getJsonContent();
                if (isSuccessResponse(jsonResponse)) {
                    // A success payload without a parsable "task" object becomes an INVALID_TASK
                    // error rather than a null success.
                    Task task = TaskResponseParser.getTask(jsonResponse.optJSONObject("task"));
                    if (task != null) {
                        resultLiveData.postValue(new TakeOwnershipResult.Success(task));
                    } else {
                        resultLiveData.postValue(new TakeOwnershipResult.Error(TakeOwnershipResult.ErrorCode.INVALID_TASK, null));
                    }
                } else {
                    // When the payload is not a success, the HTTP response code is mapped to an
                    // error code and paired with the server's error message.
                    final TakeOwnershipResult.ErrorCode errorCode =
                            TakeOwnershipResult.ErrorCode.fromCode(response.getResponseCode());
                    final TakeOwnershipResult.Error resultError =
                            new TakeOwnershipResult.Error(errorCode, getErrorMessage(jsonResponse));
                    resultLiveData.postValue(resultError);
                }
            } else {
                Log.e(logTag, "takeOwnershipOnScan: Network Error. Status code 200 or no response ");
                // The global error callback is notified as well, and the LiveData is then given a
                // NETWORK error so observers are not left waiting.
                errorCallback.onApiError(new ResponseData(response, PATH_TAKE_OWNERSHIP, null));
                resultLiveData.postValue(new TakeOwnershipResult.Error(TakeOwnershipResult.ErrorCode.NETWORK, null));
            }
        });

        return resultLiveData;
    }

    /**
     * Queues a multipart upload of the OCR image, using the same scan path with type "ocr" instead
     * of "BarcodeScan".
     */
    @Override
    public void ocr(long task_id,
                    long way_point_id,
                    @NonNull String ocr_string,
                    @NonNull byte[] ocr_image) {
        final JsonObject body = new JsonObject();
        body.addProperty("task_id", task_id);
        body.addProperty("way_point_id", way_point_id);
        body.addProperty("scan_string", ocr_string);
        body.addProperty("type", "ocr");
        addCurrentLocation(body);

        connection.uploadImageMultipartPostByQueue(PATH_SCAN,
                "image",
                ocr_image,
                body,
                null,
                null);
    }

    /**
     * Queues a POST that links a scanned serial to a task inventory item, with no response
     * callback.
     */
    @Override
    public void assignScan(long taskId,
                             long wayPointId,
                             long taskInventoryId,
                             @NonNull String scanString,
                             boolean isManual) {

        final JsonObject body = new JsonObject();
        body.addProperty("task_id", taskId);
        body.addProperty("way_point_id", wayPointId);
        body.addProperty("task_inventory_id", taskInventoryId);
        body.addProperty("scan_string", scanString);
        body.addProperty("manual_scan", isManual);
        addCurrentLocation(body);

        connection.sendAPIPostRequestByQueue(PATH_ASSIGN_SCAN, body, 0L, null);
    }
}

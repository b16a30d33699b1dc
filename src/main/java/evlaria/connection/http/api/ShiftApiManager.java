/*
 * Manages the driver shift lifecycle: starting, ending, status queries, pending-shift creation,
 * acknowledgements and history. Most requests go through the connection's queue with callbacks.
 * The status-without-queue and pending-shift calls instead run blocking requests on the network
 * executor. Status responses share handleShiftResponse, which turns a non-success payload into a
 * success with no shift. endShift dispatches every outcome that reaches the caller to the main
 * thread.
 */
package evlaria.connection.http.api;

import android.location.Location;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.JsonObject;

import evlaria.ErrorCallback;
import evlaria.SDKExecutors;
import evlaria.connection.http.base.HttpConnectionManager;
import evlaria.connection.http.callbacks.HttpResponseCallback;
import evlaria.connection.http.callbacks.ResponseCallback;
import evlaria.connection.http.models.WrappedResponse;
import evlaria.controllers.LastLocationProvider;
import evlaria.history.ShiftsHistoryApi;
import evlaria.location.locationreport.LocationReportInfo;
import evlaria.models.ResponseData;
import evlaria.shift.EndShiftResultCallback;
import evlaria.shift.Shift;
import evlaria.shift.ShiftsResult;

import java.util.List;

import org.json.JSONObject;

public class ShiftApiManager extends BaseApiManager implements ShiftsApi, ShiftsHistoryApi {

    /**
     * Provides the network thread for unqueued requests and the main thread for delivering
     * callbacks.
     */
    public final SDKExecutors executors;
    /**
     * Supplies the seconds since the last location report, which endShift sends with the location.
     */
    @NonNull
    public final LocationReportInfo locationReportInfo;

    public ShiftApiManager(@NonNull HttpConnectionManager connection,
                    @NonNull LastLocationProvider locationProvider,
                    @NonNull LocationReportInfo locationReportInfo,
                    @NonNull ErrorCallback errorCallback,
                    @NonNull SDKExecutors executors) {
        super(connection, locationProvider, errorCallback);
        this.locationReportInfo = locationReportInfo;
        this.executors = executors;
    }

    @Override
    public void startShift(final long shiftId,
                           final String deviceId,
                           final boolean forceNewShift,
                           final boolean allowedRetry,
                           final ResponseCallback callback) {
        final JsonObject body = new JsonObject();
        body.addProperty("device_id", deviceId);
        body.addProperty("override", forceNewShift);
        addCurrentLocation(body);

        // allowedRetry true passes 0 as the request's numeric argument, and false passes 1.
        long retry = allowedRetry ? 0L : 1L;

        // A shiftId of 0 creates a shift with a POST to the shift path. Any other id starts that
        // shift with a PUT. For example, id 42 gives "/shifts/42/start".
        if (shiftId != 0) {
            final String url = "/shifts" + "/" + shiftId + "/start";
            connection.sendAPIPutRequestByQueue(url, body, retry, new HttpResponseCallback() {
                @Override
                public void onReceive(WrappedResponse response) {
                    handleGeneralResponse(new ResponseData(response, url, null), callback);
                }
            });
        } else {
            connection.sendAPIPostRequestByQueue(SHIFT_API_PATH, body, retry, new HttpResponseCallback() {
                @Override
                public void onReceive(WrappedResponse response) {
                    handleGeneralResponse(new ResponseData(response, SHIFT_API_PATH, null), callback);
                }
            });
        }
    }

    /**
     * Sends a queued DELETE to end the shift and splits the outcome into success, server error,
     * irrecoverable error or other error. Each of these is delivered to the callback on the main
     * thread.
     */
    @Override
    public void endShift(int battery,
                         @Nullable Location location,
                         @NonNull final EndShiftResultCallback callback) {

        final JsonObject body = new JsonObject();
        // All values are sent as strings under single-letter keys. The location keys, including t,
        // appear only when a location is given.
        body.addProperty("b", String.valueOf(battery));
        if (location != null) {
            body.addProperty("lat", String.valueOf(location.getLatitude()));
            body.addProperty("lng", String.valueOf(location.getLongitude()));
            body.addProperty("a", String.valueOf(location.getAccuracy()));
            body.addProperty("t", String.valueOf(locationReportInfo.getSecondsSinceLastLocationReport()));
        }

        connection.sendAPIDeleteRequestByQueue(SHIFT_API_PATH, body, wrappedResponse -> {
            // A null response returns without calling the callback, so the caller receives no
            // outcome.
            if (wrappedResponse == null) {
                return;
            }

            final JSONObject jsonResponse = wrappedResponse.getJsonContent();
            if (wrappedResponse.success()) {
                // A transport success with a non-success payload is also reported to the global
                // error callback before the caller's onError.
                if (isSuccessResponse(jsonResponse)) {
                    executors.mainThread().execute(callback::onSuccess);
                } else {
                    executors.mainThread().execute(() -> {
                        errorCallback.onApiError(new ResponseData(wrappedResponse, SHIFT_API_PATH, null));
                        callback.onError(getStatusCode(wrappedResponse), getResultCode(jsonResponse), getErrorMessage(jsonResponse));
                    });
                }
            } else if(wrappedResponse.irrecoverableHttpError() || wrappedResponse.irrecoverableConnectionError()) {
                // Irrecoverable HTTP or connection errors take the dedicated callback path instead
                // of onError.
                executors.mainThread().execute(callback::onIrrecoverableError);
            } else {
                executors.mainThread().execute(() -> callback.onError(wrappedResponse.getStatusCode(), getResultCode(jsonResponse), getErrorMessage(jsonResponse)));
            }
        });
    }

    @Override
    public void getShiftStatusByQueue(@NonNull String deviceId, @NonNull final ResponseCallback callback) {
        // The device id is appended to the query string as given, without encoding.
        connection.sendAPIGetRequestByQueue("/shift/?device_id=" + deviceId, false, response -> handleShiftResponse(response, callback));
    }

    @Override
    public void getShiftStatusWithoutQueue(@NonNull String deviceId, @NonNull ResponseCallback callback) {
        // The blocking GET runs on the network executor, and the callback is invoked on that same
        // thread.
        executors.network().execute(() -> {
            final WrappedResponse wrappedResponse = connection.sendAPIGetRequest("/shift/?device_id=" + deviceId, 0L);
            handleShiftResponse(wrappedResponse, callback);
        });
    }

    @Override
    public void createPendingShift(@NonNull String deviceId, boolean forcePendingShift, @NonNull ResponseCallback callback) {
        // Unlike getShiftStatusWithoutQueue, the response is handed to the main thread before
        // handleShiftResponse runs, so the callback fires there.
        executors.network().execute(() -> {
            JsonObject body = new JsonObject();
            body.addProperty("device_id", deviceId);
            body.addProperty("override", forcePendingShift);

            final WrappedResponse wrappedResponse = connection.sendAPIPostRequest("/shifts/pending", body, 0L);
            executors.mainThread().execute(() -> handleShiftResponse(wrappedResponse, callback));
        });
    }

    /**
     * Shared handler for every shift status response. It passes "shift" to the general handler,
     * along with the shift path, when building the response data.
     */
    public final void handleShiftResponse(WrappedResponse wrappedResponse, ResponseCallback callback) {
        // A successful request whose payload is not a success result is reported without shift data
        if (wrappedResponse != null && wrappedResponse.success() && !isSuccessResponse(wrappedResponse.getJsonContent())) {
            callback.onSuccess(null);
            return;
        }
        handleGeneralResponse(new ResponseData(wrappedResponse, SHIFT_API_PATH, "shift"), callback);
    }

    /**
     * Queues a POST to "/shift/ack" with the current location. The optional raw callback receives
     * the response without the general handling.
     */
    @Override
    public void shiftAck(int type, long shiftId, String deviceId, String message, @Nullable HttpResponseCallback httpResponseCallback) {
        JsonObject body = new JsonObject();
        body.addProperty("type", type);
        body.addProperty("device_id", deviceId);
        body.addProperty("shift_id", shiftId);
        body.addProperty("message", message);
        addCurrentLocation(body);

        connection.sendAPIPostRequestByQueue(SHIFT_API_PATH + "/ack", body, 0L, httpResponseCallback);
    }

    /**
     * Blocking GET that returns the parsed shift list only when both transport and payload report
     * success. Every other outcome returns null.
     */
    @Override
    public @Nullable
    List<Shift> fetchShiftsHistory() {
        final WrappedResponse response = connection.sendAPIGetRequest("/shifts", 0L);
        if (response != null && response.success() && isSuccessResponse(response.getJsonContent())) {
            return (new ShiftsResult(response.getJsonContent())).getShifts();
        }
        return null;
    }
}

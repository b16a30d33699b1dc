package evlaria.connection.http.api;

import android.location.Location;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import evlaria.connection.http.callbacks.HttpResponseCallback;
import evlaria.connection.http.callbacks.ResponseCallback;
import evlaria.history.ShiftsHistoryApi;
import evlaria.shift.EndShiftResultCallback;

/**
 * Implementers must also provide the history fetch from ShiftsHistoryApi. Shift start, end,
 * status, pending creation and acknowledgement are defined here.
 */
public interface ShiftsApi extends ShiftsHistoryApi {

    /**
     * Used for ending shifts, for handling status responses and as the prefix of the ack path.
     * Shift starts for a known id and pending shifts use "/shifts" instead.
     */
    String SHIFT_API_PATH = "/shift";

    /**
     * Start a shift.
     *
     * @param shiftId       The identifier of the shift to start
     * @param callback      The callback that will be called when the request is done.
     */
    void startShift(long shiftId, String deviceId, boolean forceNewShift, boolean allowedRetry, ResponseCallback callback);

    /**
     * End the current shift.
     *
     * @param callback      The callback that will be called when the request is done.
     */
    void endShift(int battery, @Nullable Location location, @NonNull EndShiftResultCallback callback);

    /**
     * Get the shift status with provided device id.
     *
     * @param deviceId      The unique ID for the device
     * @param callback      The callback that will be called when the request is done.
     */
    void getShiftStatusByQueue(@NonNull String deviceId, @NonNull ResponseCallback callback);

    /**
     * Get the shift status with provided device id without queueing the request.
     *
     * @param deviceId      The unique ID for the device
     * @param callback      The callback that will be called when the request is done.
     */
    void getShiftStatusWithoutQueue(@NonNull String deviceId, @NonNull ResponseCallback callback);

    /**
     * Acknowledge a shift message.
     *
     * @param type                 The type of the message
     * @param shiftId              The identifier of the shift
     * @param deviceId             The unique ID for the device
     * @param message              The acknowledged message
     * @param httpResponseCallback The callback that will be called when the request is done.
     */
    void shiftAck(int type, long shiftId, String deviceId, String message, @Nullable HttpResponseCallback httpResponseCallback);

    /**
     * Creates a new pending shift
     *
     * @param deviceId             The unique ID for the device
     * @param callback             The callback that will be called when the request is done.
     */
    void createPendingShift(@NonNull String deviceId, boolean forcePendingShift, @NonNull ResponseCallback callback);
}

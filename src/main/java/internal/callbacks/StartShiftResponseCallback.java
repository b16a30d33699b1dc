/*
 * Clears the start-shift wait, both in memory and in key-value storage, before the updater sees
 * the server's answer, on success and on error alike.
 */
package internal.callbacks;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import evlaria.connection.http.callbacks.ResponseCallback;
import evlaria.shift.ShiftStatusUpdater;
import evlaria.shift.StartShiftCallback;

import org.json.JSONObject;

/**
 * Ends the wait for a start-shift response and hands the answer to the updater, which reports it
 * to the (optional) callback.
 */
public class StartShiftResponseCallback implements ResponseCallback {
    @NonNull
    public final ShiftStatusUpdater updater;
    @Nullable
    public final StartShiftCallback callback;

    public StartShiftResponseCallback(@NonNull ShiftStatusUpdater updater, @Nullable StartShiftCallback callback) {
        this.updater = updater;
        this.callback = callback;
    }

    @Override
    public void onSuccess(JSONObject response) {
        stopWaiting();
        updater.onStartShiftResponse(response, callback);
    }

    @Override
    public void onError(int statusCode, int responseCode, String message) {
        stopWaiting();
        // Only the internal response code goes on; the HTTP status and the message are dropped.
        updater.onStartShiftError(responseCode, callback);
    }

    private void stopWaiting() {
        updater.waitingForStartShiftResponse = false;
        // The stored start_shift_mode value is cleared as well, so anything reading storage sees
        // no start in progress.
        updater.keyValueStorage.save("start_shift_mode", false);
    }
}

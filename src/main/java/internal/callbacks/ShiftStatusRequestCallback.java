package internal.callbacks;

import androidx.annotation.NonNull;

import evlaria.connection.http.callbacks.ResponseCallback;
import evlaria.logging.BringgLog;
import evlaria.logging.LogTag;
import evlaria.shift.GetShiftResultCallback;
import evlaria.shift.Shift;
import evlaria.shift.ShiftsFetcher;

import org.json.JSONObject;

/**
 * The answer to a shift-status request: ends the fetcher's wait, applies the shift through its
 * listener and marks the shift state initialised, then reports the shift. On error the last known
 * shift is reported as failed.
 */
public class ShiftStatusRequestCallback implements ResponseCallback {
    @NonNull
    public final ShiftsFetcher fetcher;
    @NonNull
    public final GetShiftResultCallback callback;

    public ShiftStatusRequestCallback(@NonNull ShiftsFetcher fetcher, @NonNull GetShiftResultCallback callback) {
        this.fetcher = fetcher;
        this.callback = callback;
    }

    @Override
    public void onSuccess(JSONObject response) {
        fetcher.waitingForGetShiftFromServer = false;
        Shift shift = fetcher.listener.parseAndSetShiftResult(response);
        ShiftsFetcher.setShiftStateInitialized(fetcher, true);
        callback.onGetShiftStatusResult(shift);
    }

    @Override
    public void onError(int statusCode, int responseCode, String message) {
        BringgLog.error(LogTag.GET_SHIFT, "get shift status error, status=" + statusCode + ", rc=" + responseCode + ", message=" + message);
        fetcher.waitingForGetShiftFromServer = false;
        callback.onGetShiftStatusFailed(fetcher.listener.getShift());
    }
}

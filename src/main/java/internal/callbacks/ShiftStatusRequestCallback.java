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
 * listener and marks the shift state initialised, then reports the shift. An answer older than a
 * start or end of shift made while it was out (one still waiting, or one that changed the local
 * state since the request) is not applied: the local shift is reported. On error the last known
 * shift is reported as failed.
 */
public class ShiftStatusRequestCallback implements ResponseCallback {
    @NonNull
    public final ShiftsFetcher fetcher;
    @NonNull
    public final GetShiftResultCallback callback;

    /** Whether the driver was on shift when the request went out. */
    private final boolean wasOnShift;

    public ShiftStatusRequestCallback(@NonNull ShiftsFetcher fetcher, @NonNull GetShiftResultCallback callback) {
        this.fetcher = fetcher;
        this.callback = callback;
        wasOnShift = fetcher.listener.isOnShift();
    }

    @Override
    public void onSuccess(JSONObject response) {
        fetcher.waitingForGetShiftFromServer = false;
        boolean stale = fetcher.listener.hasPendingRequestsStartEndShift() || fetcher.listener.isOnShift() != wasOnShift;
        Shift shift = stale ? fetcher.listener.getShift() : fetcher.listener.parseAndSetShiftResult(response);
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

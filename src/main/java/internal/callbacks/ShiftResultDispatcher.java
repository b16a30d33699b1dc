package internal.callbacks;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import evlaria.shift.GetShiftResultCallback;
import evlaria.shift.Shift;
import evlaria.shift.ShiftsFetcher;

/**
 * Gives a shift-status result to the callback of the request and also to the callback that the
 * fetcher parked while this request was in flight (then clears it), so that it is not lost.
 */
public class ShiftResultDispatcher implements GetShiftResultCallback {
    @NonNull
    public final ShiftsFetcher fetcher;
    @NonNull
    public final GetShiftResultCallback callback;

    public ShiftResultDispatcher(@NonNull ShiftsFetcher fetcher, @NonNull GetShiftResultCallback callback) {
        this.fetcher = fetcher;
        this.callback = callback;
    }

    @Override
    public void onGetShiftStatusResult(@NonNull Shift currentShift) {
        callback.onGetShiftStatusResult(currentShift);
        GetShiftResultCallback pending = takePendingCallback();
        if (pending != null) {
            pending.onGetShiftStatusResult(currentShift);
        }
    }

    @Override
    public void onGetShiftStatusFailed(@Nullable Shift currentShift) {
        callback.onGetShiftStatusFailed(currentShift);
        GetShiftResultCallback pending = takePendingCallback();
        if (pending != null) {
            pending.onGetShiftStatusFailed(currentShift);
        }
    }

    @Nullable
    private GetShiftResultCallback takePendingCallback() {
        // The fetcher parks callbacks while holding its own lock.
        synchronized (fetcher) {
            GetShiftResultCallback pending = fetcher.pendingShiftCallback;
            fetcher.pendingShiftCallback = null;
            return pending;
        }
    }
}

package internal.callbacks;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import evlaria.shift.GetShiftResultCallback;
import evlaria.shift.Shift;
import evlaria.shift.ShiftStatusUpdater;

/**
 * Hands a shift-status result (already applied to the updater) to the caller's callback on the
 * main thread, like the updater's other callbacks.
 */
public class GetShiftStatusResponseCallback implements GetShiftResultCallback {
    @NonNull
    public final ShiftStatusUpdater updater;
    @NonNull
    public final GetShiftResultCallback callback;

    public GetShiftStatusResponseCallback(@NonNull ShiftStatusUpdater updater, @NonNull GetShiftResultCallback callback) {
        this.updater = updater;
        this.callback = callback;
    }

    @Override
    public void onGetShiftStatusResult(@NonNull Shift currentShift) {
        updater.executors.mainThread().execute(() -> callback.onGetShiftStatusResult(currentShift));
    }

    @Override
    public void onGetShiftStatusFailed(@Nullable Shift currentShift) {
        updater.executors.mainThread().execute(() -> callback.onGetShiftStatusFailed(currentShift));
    }
}

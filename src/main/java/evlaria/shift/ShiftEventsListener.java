package evlaria.shift;

import androidx.annotation.NonNull;

public interface ShiftEventsListener {
    /**
     * Called when remote ends a driver's shift.
     *
     * @param id     Ended shift ID
     * @param reason Reason for terminating the shift
     */
    void onShiftEndedFromRemote(long id, @NonNull String reason);
}

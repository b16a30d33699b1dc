/*
 * Receives a fetched shift status. On failure the current shift may be null.
 */
package evlaria.shift;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public interface GetShiftResultCallback {
    void onGetShiftStatusResult(@NonNull Shift currentShift);

    void onGetShiftStatusFailed(@Nullable Shift currentShift);
}

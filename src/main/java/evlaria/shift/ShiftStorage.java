/*
 * Contract for saving a shift and finding one by id.
 */
package evlaria.shift;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public interface ShiftStorage {
    void updateShift(@NonNull Shift shift);
    @Nullable
    Shift getShiftById(long shiftId);
}

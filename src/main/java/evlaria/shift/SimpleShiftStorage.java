/*
 * Stores a single shift in key-value storage as id, start time and end time, so saving any shift
 * overwrites the one saved before.
 */
package evlaria.shift;

import android.content.ContentValues;

import androidx.annotation.Nullable;

import evlaria.storage.kvs.KeyValueStorage;

import org.jetbrains.annotations.NotNull;

public class SimpleShiftStorage implements ShiftStorage {
    public KeyValueStorage keyValueStorage;

    public SimpleShiftStorage(KeyValueStorage keyValueStorage) {
        this.keyValueStorage = keyValueStorage;
    }

    @Override
    public void updateShift(@NotNull Shift shift) {
        // Keys are read from the shift's database serialization; the id entry must be present.
        ContentValues model = shift.serializeToDB();
        keyValueStorage.save("shift_storage_key_id", model.getAsLong("id").longValue());
        Long startTime;
        // A missing start time leaves the earlier saved value in place; a missing end time, as of
        // a running shift, clears the saved one.
        if ((startTime = model.getAsLong("start_time")) != null) {
            keyValueStorage.save("shift_storage_key_start_time", startTime.longValue());
        }
        Long endedAt;
        if ((endedAt = model.getAsLong("ended_at")) != null) {
            keyValueStorage.save("shift_storage_key_end_time", endedAt.longValue());
        } else {
            keyValueStorage.remove("shift_storage_key_end_time");
        }
    }

    @Nullable
    @Override
    public Shift getShiftById(long shiftId) {
        // Only the last saved id matches. Any other id returns null, and
        // ShiftStatusUpdater.getShift then falls back to a default Shift.
        if (shiftId == keyValueStorage.getLong("shift_storage_key_id")) {
            return new Shift(
                    shiftId,
                    keyValueStorage.getLong("shift_storage_key_start_time"),
                    keyValueStorage.getLong("shift_storage_key_end_time"),
                    0
            );
        }
        return null;
    }
}

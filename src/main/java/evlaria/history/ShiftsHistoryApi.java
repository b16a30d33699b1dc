package evlaria.history;

import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import evlaria.shift.Shift;

import java.util.List;

/**
 * Fetches the driver's past shifts from the server.
 */
public interface ShiftsHistoryApi {

    /**
     * Blocking; null when the request failed, as opposed to an empty history.
     */
    @WorkerThread
    @Nullable
    List<Shift> fetchShiftsHistory();
}

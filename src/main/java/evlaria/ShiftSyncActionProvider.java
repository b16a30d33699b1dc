package evlaria;

import androidx.annotation.NonNull;

import evlaria.content.ResultCallback;

/**
 * Brings the local shift state in line with the server's.
 */
public interface ShiftSyncActionProvider {
    /**
     * Asks the server for the shift state at once, past the request queue. The callback gets
     * null once synced, or the error.
     */
    void syncShiftStateWithServerForceBypassQueue(@NonNull ResultCallback<Throwable> callback);
}

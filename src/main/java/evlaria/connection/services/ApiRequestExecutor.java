package evlaria.connection.services;

import androidx.annotation.NonNull;
import androidx.annotation.WorkerThread;

import evlaria.connection.http.models.WrappedRequest;
import evlaria.connection.http.models.WrappedResponse;

/**
 * Sends a prepared request at once, on the calling worker thread; the request queue sends its
 * requests through it.
 */
public interface ApiRequestExecutor {
    @WorkerThread
    WrappedResponse sendSynchronizedRequest(@NonNull WrappedRequest request);
}

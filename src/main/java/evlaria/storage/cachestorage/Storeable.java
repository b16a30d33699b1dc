package evlaria.storage.cachestorage;

import androidx.annotation.NonNull;

import evlaria.connection.http.models.WrappedRequest;

import java.util.List;

/**
 * Persists the queued HTTP requests, so that requests still waiting survive a restart of the app.
 */
public interface Storeable {

    /** Stores the request, replacing an earlier stored copy of the same request (same id). */
    void add(@NonNull WrappedRequest request);

    void delete(@NonNull WrappedRequest request);

    void clear();

    /** Loads every stored request, in the order they were added, and hands them to the callback. */
    void getAllRequests(@NonNull StoredRequestsCallback callback);

    interface StoredRequestsCallback {
        void onRequestsLoaded(@NonNull List<WrappedRequest> requests);
    }
}

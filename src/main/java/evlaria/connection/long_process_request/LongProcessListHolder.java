/*
 * Holds the long-process requests being tracked, keyed by request id. Every method synchronizes on
 * the holder, so the monitor and the polling side can share one instance.
 */
package evlaria.connection.long_process_request;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import evlaria.connection.http.models.WrappedRequest;
import evlaria.logging.BringgLog;

import java.util.Collection;
import java.util.HashMap;

public class LongProcessListHolder {
    public HashMap<String, LongProcessRequest> requests;

    public LongProcessListHolder() {
        requests = new HashMap<>();
    }

    public synchronized void insert(@NonNull LongProcessRequest longProcessRequest) {
        // A second insert with the same id replaces the earlier entry and its callback.
        requests.put(longProcessRequest.getId(), longProcessRequest);
        BringgLog.info("LongProcessListHolder", "insert " + longProcessRequest.wrappedRequest);
    }

    public synchronized boolean exist(@NonNull String requestId) {
        return requests.containsKey(requestId);
    }

    @Nullable
    public synchronized LongProcessRequest remove(@NonNull String requestId) {
        return requests.remove(requestId);
    }

    public synchronized boolean isEmpty() {
        return requests.isEmpty();
    }

    public synchronized void clear() {
        requests.clear();
    }


    @NonNull
    public synchronized Collection<String> getIds() {
        // Returns the map's live key view, not a copy, so later inserts and removals show through
        // it.
        return requests.keySet();
    }

    /**
     * Pairs a sent request with the callback that should receive progress for it. The id always
     * comes from the request.
     */
    public static class LongProcessRequest {
        public WrappedRequest wrappedRequest;
        public LongProcessResponseCallback callback;

        public LongProcessRequest(@NonNull WrappedRequest wrappedRequest, @NonNull LongProcessResponseCallback httpResponseCallback) {
            this.wrappedRequest = wrappedRequest;
            this.callback = httpResponseCallback;
        }

        public String getId() {
            return wrappedRequest.getId();
        }
    }
}

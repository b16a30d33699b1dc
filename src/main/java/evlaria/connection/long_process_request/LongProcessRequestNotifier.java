/*
 * Keeps the callbacks for each request id and delivers progress responses to them. A DONE response
 * also tells the listener that the id is finished. All methods synchronize on the notifier.
 */
package evlaria.connection.long_process_request;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.collection.ArraySet;

import evlaria.logging.BringgLog;

import java.util.HashMap;

public class LongProcessRequestNotifier {
    public static final String TAG = "LongProcessRequestNotifier";
    @NonNull
    public final LongProcessRequestNotifierListener listener;

    /**
     * Each set holds distinct callbacks, so registering the same callback twice for an id keeps
     * only one entry.
     */
    public HashMap<String, ArraySet<LongProcessResponseCallback>> callbacksById = new HashMap<>();

    public LongProcessRequestNotifier(@NonNull LongProcessRequestNotifierListener listener) {
        this.listener = listener;
    }

    public synchronized void register(@NonNull String requestId, @NonNull final LongProcessResponseCallback longProcessResponseCallback) {
        ArraySet<LongProcessResponseCallback> callbacks = callbacksById.get(requestId);
        if (callbacks == null) {
            callbacks = new ArraySet<>();
            callbacksById.put(requestId, callbacks);
        }
        callbacks.add(longProcessResponseCallback);
    }

    public synchronized void unregister(@NonNull String requestId, @NonNull LongProcessResponseCallback longProcessResponseCallback) {
        ArraySet<LongProcessResponseCallback> callbacks = callbacksById.get(requestId);
        // Unregistering an unknown id is logged and otherwise ignored.
        if (callbacks == null) {
            BringgLog.error(TAG, "unregister, not contain key " + requestId);
            return;
        }
        callbacks.remove(longProcessResponseCallback);
        // An empty set is removed, so a map key always has at least one callback after unregister.
        if (callbacks.isEmpty()) {
            callbacksById.remove(requestId);
        }
    }

    @MainThread
    public synchronized void notifyProgress(@NonNull String id, @NonNull LongProcessResponse longProcessResponse) {
        ArraySet<LongProcessResponseCallback> callbacks = callbacksById.get(id);
        // Progress for an id with no callbacks is logged and dropped, and the listener is not told
        // of completion.
        if (callbacks == null) {
            BringgLog.error(TAG, "invoke, not contain key " + id);
            return;
        }

        for (LongProcessResponseCallback responseCallback : callbacks) {
            responseCallback.onProgressUpdate(longProcessResponse);
        }

        // Called only after every callback has run, so the listener's removal of the id does not
        // happen during the iteration over its callbacks.
        if (longProcessResponse.state == LongProcessResponse.DONE) {
            listener.onDone(id);
        }
    }

    public synchronized void clear() {
        callbacksById.clear();
    }

    public interface LongProcessRequestNotifierListener {
        void onDone(@NonNull String requestId);
    }
}

/*
 * Holds the state of the polling loop: the provider, the shared list holder, the listener for
 * results, the current thread and a running flag. The monitor sets the flag and replaces the
 * thread directly when it starts or stops polling.
 */
package evlaria.connection.long_process_request;

import androidx.annotation.NonNull;

import java.util.List;

public class LongProcessRequestPolling {
    public static final String TAG = "LongProcessRequestPolling";
    public final LongProcessRequestProvider provider;
    public final LongProcessListHolder listHolder;
    public final PollingResponseListener listener;
    public Thread thread;
    /**
     * Read through isRunning. Only the monitor's code changes it.
     */
    public boolean running;

    public LongProcessRequestPolling(@NonNull LongProcessRequestProvider provider, @NonNull LongProcessListHolder listHolder, @NonNull PollingResponseListener listener) {
        this.provider = provider;
        this.listHolder = listHolder;
        this.listener = listener;
    }

    public boolean isRunning() {
        return running;
    }

    public interface PollingResponseListener {
        void onLongProcessRequestPollingResponse(@NonNull List<LongProcessResponse> longProcessResponses);
    }
}

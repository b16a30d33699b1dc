package evlaria.executors;

import androidx.annotation.Nullable;

import java.util.concurrent.Future;
import java.util.concurrent.ScheduledThreadPoolExecutor;

/**
 * A one-thread scheduler whose cancelled tasks are dropped from its queue at once.
 */
public class CancellableSingleThreadExecutor extends ScheduledThreadPoolExecutor {

    public CancellableSingleThreadExecutor() {
        super(1);
        setRemoveOnCancelPolicy(true);
    }

    /**
     * Cancels future runs of a scheduled task; a run in progress finishes. Null is ignored.
     */
    public void cancel(@Nullable Future<?> future) {
        if (future != null) {
            future.cancel(false);
        }
    }
}

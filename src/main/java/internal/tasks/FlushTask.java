package internal.tasks;

import evlaria.util.BatchReporter;

import java.util.TimerTask;

/**
 * Timer task that sends whatever a {@link BatchReporter} has queued.
 */
public class FlushTask extends TimerTask {

    private final BatchReporter<?> batchReporter;

    public FlushTask(BatchReporter<?> batchReporter) {
        this.batchReporter = batchReporter;
    }

    @Override
    public void run() {
        batchReporter.flush();
    }
}

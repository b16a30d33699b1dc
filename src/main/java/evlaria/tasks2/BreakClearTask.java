/*
 * Runnable that, when run, clears breaks through the fetcher's break manager.
 */
package evlaria.tasks2;

import evlaria.content.polling.SdkTaskFetcher;

public final class BreakClearTask implements Runnable {
    public final SdkTaskFetcher fetcher;

    public BreakClearTask(SdkTaskFetcher fetcher) {
        this.fetcher = fetcher;
    }

    @Override
    public final void run() {
        fetcher.breakManager.clearBreaks();
    }
}

package evlaria.util;

import java.util.ArrayList;

/**
 * Receives the batches that {@link BatchReporter} collects.
 */
public interface Reporter<TItem> {
    void report(ArrayList<TItem> items);
}

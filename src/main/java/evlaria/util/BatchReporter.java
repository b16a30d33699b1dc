/*
 * Collects items in a synchronized list and hands them to a Reporter in batches, either as soon as
 * the list reaches batchSize or when a one-shot timer fires after flushIntervalMillis. The timer
 * is created lazily by an add that leaves the batch short, and it schedules a FlushTask built from
 * this reporter. flush drains the list atomically, so items added concurrently go into either this
 * batch or the next one.
 */
package evlaria.util;

import internal.tasks.FlushTask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;

public class BatchReporter<TItem> {

    public final int batchSize;
    public final long flushIntervalMillis;
    public final List<TItem> items;
    public final Reporter<TItem> reporter;
    public Timer timer;

    public BatchReporter(int batchSize, long flushIntervalInMilliseconds, Reporter<TItem> reporter) {
        this.items = Collections.synchronizedList(new LinkedList<TItem>());
        this.batchSize = batchSize;
        this.flushIntervalMillis = flushIntervalInMilliseconds;
        this.reporter = reporter;
    }

    public void cancelAndReport() {
        // Pending items are reported before the timer is cancelled.
        flush();

        if (timer != null) {
            timer.cancel();
        }
    }

    public int size() {
        return this.items.size();
    }

    public void add(TItem item) {
        items.add(item);

        if (items.size() >= batchSize) {
            flush();
        } else {
            // Only an add that leaves the batch short creates the timer, and only while none
            // exists; a full batch is flushed right away instead.
            if (timer == null) {
                timer = new Timer();
                timer.schedule(new FlushTask(this), flushIntervalMillis);
            }
        }
    }

    public final void flush() {
        if (items.isEmpty()) {
            return; //do not report - wait for more. This prevent empty batches from being reported
        }

        ArrayList<TItem> reportItems;
        // Copy and clear under the list's own lock so that an add from another thread can't slip
        // between the two and be lost; report then runs outside the lock.
        synchronized (items) {
            reportItems = new ArrayList<>(items);
            items.clear();
        }

        reporter.report(reportItems);
    }
}

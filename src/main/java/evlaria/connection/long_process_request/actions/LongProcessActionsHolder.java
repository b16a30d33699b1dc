/*
 * Keeps a first-in, first-out queue of pending actions backed by a concurrent queue, so several
 * threads can add, poll, remove and clear without extra locking. Callers enqueue with addAction
 * and drain with getNextActionAndRemove until it returns null.
 */
package evlaria.connection.long_process_request.actions;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class LongProcessActionsHolder {

    public final Queue<LongProcessAction> pendingActions;

    public LongProcessActionsHolder() {
        pendingActions = new ConcurrentLinkedQueue<>();
    }

    @Nullable
    public LongProcessAction getNextActionAndRemove() {
        // poll returns null on an empty queue instead of throwing, which is why the result is
        // nullable.
        return pendingActions.poll();
    }

    public void addAction(@NonNull LongProcessAction action) {
        pendingActions.offer(action);
    }

    public void clear() {
        pendingActions.clear();
    }

    public void remove(@NonNull LongProcessAction action) {
        // Removes only the first element equal to action, so an action added twice stays queued
        // once.
        this.pendingActions.remove(action);
    }
}

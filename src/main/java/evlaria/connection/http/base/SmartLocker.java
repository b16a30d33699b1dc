/*
 * Wait/notify gate on one monitor: lock clears notified and waits, and unlock notifies once and
 * ignores further calls until the next lock. Neither method synchronizes, so callers must hold
 * getLocker()'s monitor, or wait and notify throw IllegalMonitorStateException.
 */
package evlaria.connection.http.base;

import evlaria.logging.BringgLog;

public class SmartLocker {
    public final Object lock = new Object();
    public boolean notified = false;

    public void lock() throws InterruptedException {
        notified = false;
        BringgLog.debug("SmartLocker", "wait");
        lock.wait();
    }

    public void unlock() {
        if (!notified) {
            BringgLog.debug("SmartLocker", "notify");
            lock.notify();
            notified = true;
        } else {
            BringgLog.debug("SmartLocker", "try to release locker before again, but blocked.");
        }
    }

    public Object getLocker() {
        return lock;
    }
}

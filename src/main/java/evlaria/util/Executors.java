/*
 * One object holds four executors made once; each accessor returns the same instance every time.
 * The four-argument constructor accepts any executors, for example ones that run commands inline,
 * so code that receives an `Executors` need not know how its work is scheduled.
 */
package evlaria.util;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import java.util.concurrent.Executor;

/**
 * The SDK's thread pools: disk work runs one at a time in order, network work on a small pool,
 * computation on one thread per core, and mainThread posts to the main looper.
 */
public class Executors {

    /**
     * A fourth concurrent network task waits in the pool's queue until one of these three threads
     * is free.
     */
    private static final int NETWORK_THREAD_COUNT = 3;

    private final Executor disk;
    private final Executor network;
    private final Executor computation;
    private final Executor mainThread;

    public Executors() {
        // The computation pool has at least two threads: on a one-core device it gets max(2, 1) =
        // 2. Nothing in this class shuts the pools down.
        this(java.util.concurrent.Executors.newSingleThreadExecutor(),
                java.util.concurrent.Executors.newFixedThreadPool(NETWORK_THREAD_COUNT),
                java.util.concurrent.Executors.newFixedThreadPool(Math.max(2, Runtime.getRuntime().availableProcessors())),
                new MainThreadExecutor());
    }

    public Executors(@NonNull Executor disk, @NonNull Executor network, @NonNull Executor computation,
                     @NonNull Executor mainThread) {
        this.disk = disk;
        this.network = network;
        this.computation = computation;
        this.mainThread = mainThread;
    }

    @NonNull
    public Executor disk() {
        return disk;
    }

    @NonNull
    public Executor network() {
        return network;
    }

    @NonNull
    public Executor computation() {
        return computation;
    }

    @NonNull
    public Executor mainThread() {
        return mainThread;
    }

    private static class MainThreadExecutor implements Executor {
        /**
         * Bound to the main looper when the executor is created. `post` always queues the command,
         * so `execute` runs it later even when called from the main thread.
         */
        private final Handler mainThreadHandler = new Handler(Looper.getMainLooper());

        @Override
        public void execute(@NonNull Runnable command) {
            mainThreadHandler.post(command);
        }
    }
}

package evlaria.connection.services;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import evlaria.AsyncRequestCallback;
import evlaria.connection.http.base.RequestQueue;
import evlaria.connection.http.callbacks.HttpResponseCallback;
import evlaria.connection.http.models.WrappedRequest;
import evlaria.connection.http.models.WrappedResponse;
import evlaria.executors.CancellableSingleThreadExecutor;
import evlaria.storage.cachestorage.Storeable;

import java.util.concurrent.Executor;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * Runs the {@link RequestQueue} on one worker thread: queued requests are sent one at a time
 * through the {@link ApiRequestExecutor}, the next one right after a response, and a request that
 * waits for a retry holds the queue until its delay is over.
 */
public class RequestQueueExecutor implements ApiServiceCallback, RequestQueue.RequestQueueSchedulingCallback {

    @NonNull
    public final RequestQueue queue;
    public final CancellableSingleThreadExecutor worker = new CancellableSingleThreadExecutor();
    @Nullable
    public ApiRequestExecutor apiRequestExecutor;
    @Nullable
    public Future<?> scheduledRetry;

    public RequestQueueExecutor(@NonNull Storeable storage,
                                @NonNull AsyncRequestCallback asyncRequestCallback,
                                @NonNull Executor responseExecutor) {
        queue = new RequestQueue(this, this, storage, asyncRequestCallback, responseExecutor);
    }

    /**
     * Starts sending, through the executor that was built with this queue: loads the requests
     * stored by an earlier run first.
     */
    public void init(@NonNull ApiRequestExecutor apiRequestExecutor) {
        this.apiRequestExecutor = apiRequestExecutor;
        worker.execute(() -> queue.init(() -> worker.execute(this::executeNextIfIdle)));
    }

    /**
     * Queues the request; the callback, if any, gets its response.
     */
    public void addRequest(@NonNull WrappedRequest request, @Nullable HttpResponseCallback callback) {
        worker.execute(() -> {
            if (callback != null) {
                queue.add(request, callback);
            } else {
                queue.add(request);
            }
            executeNextIfIdle();
        });
    }

    /**
     * Called by the queue on the worker thread.
     */
    @Override
    public void sendRequest(@NonNull WrappedRequest wrappedRequest, @NonNull HttpResponseCallback callback) {
        WrappedResponse response = apiRequestExecutor.sendSynchronizedRequest(wrappedRequest);
        callback.onReceive(response);
        worker.execute(this::executeNextIfIdle);
    }

    @Override
    public void scheduleRetry(long schedule) {
        scheduledRetry = worker.schedule(queue::retry, schedule, TimeUnit.MILLISECONDS);
    }

    @Override
    public void cancelRetry() {
        worker.cancel(scheduledRetry);
        scheduledRetry = null;
    }

    /**
     * Sends the head of the queue unless a request is out, a retry is awaited or sending has not
     * started yet.
     */
    public void executeNextIfIdle() {
        if (apiRequestExecutor != null && !queue.ongoingRequest && !queue.wasRetryScheduled() && !queue.isEmpty()) {
            queue.executeNext();
        }
    }
}

/*
 * Serial, persistent queue of HTTP requests that runs the head request through executionCallback
 * and decides its fate when the response arrives. Success pops it and notifies its caller,
 * recoverable failures keep it queued and schedule a retry with growing backoff through
 * schedulingCallback, and other failures pop it. A request stays queued until pop, which also
 * clears its duplicate, pending, callback and stored entries. Writes to tasks or way points are
 * counted per task id, so executeNext moves task reads behind them and dispatchResponse answers
 * such reads with a synthetic 429. init restores stored requests, and executeNext, resume and
 * retry drive execution.
 */
package evlaria.connection.http.base;

import android.accounts.NetworkErrorException;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import evlaria.AsyncRequestCallback;
import evlaria.connection.http.api.ApiManager;
import evlaria.connection.http.callbacks.HttpResponseCallback;
import evlaria.connection.http.models.WrappedRequest;
import evlaria.connection.http.models.WrappedResponse;
import evlaria.connection.services.ApiServiceCallback;
import evlaria.logging.BringgLog;
import evlaria.storage.cachestorage.Storeable;
import evlaria.util.ext.StringExtensions;

import java.net.SocketTimeoutException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;

public class RequestQueue {

    /**
     * Backoff bounds: retries start 4000 ms apart, and the delay grows by a factor of about 1.5
     * per retry up to at most 240000 ms.
     */
    public static final long MAX_DELAY_INTERVAL_MILLIS = 240000;
    public static final long BASE_DELAY_INTERVAL_MILLIS = 4000;

    /**
     * Implemented by the owner to run retry() after the given delay in milliseconds;
     * resetRetryDelay calls cancelRetry every time it runs.
     */
    public interface RequestQueueSchedulingCallback {
        void scheduleRetry(long schedule);

        void cancelRetry();
    }

    /**
     * Invoked once restoreRequests has rebuilt the queue, including when storage held nothing.
     */
    public interface RequestsLoadedCallback {
        void onLoadingDone();
    }

    public final ApiServiceCallback executionCallback;
    public final RequestQueueSchedulingCallback schedulingCallback;
    /**
     * The head is the next request to run. executeNext only peeks, so the request stays queued
     * while in flight and through retries until pop removes it.
     */
    public final Queue<WrappedRequest> queue = new ConcurrentLinkedQueue<>();
    /**
     * URLs of queued requests that shouldBeUniqueInQueue marks as unique; add and restoreRequests
     * use it to refuse a second request with the same URL. The key is the URL alone, without the
     * method.
     */
    public final HashSet<String> uniqueUrls = new HashSet<>();
    /**
     * Pending writes whose task id is null or empty; they count toward hasPendingCalls() but never
     * delay task reads.
     */
    public final HashSet<WrappedRequest> untaggedPendingRequests = new HashSet<>();
    /**
     * Maps a task id to the number of queued pending writes for it. An entry is removed when its
     * count reaches zero, so containsKey means at least one write is outstanding.
     */
    public final Map<String, Integer> pendingTaskCounts = Collections.synchronizedMap(new HashMap<>());
    /**
     * Caller callbacks per request, relying on WrappedRequest equals and hashCode. Requests
     * restored from storage have none, so only asyncRequestCallback hears of their responses.
     */
    public final Map<WrappedRequest, HttpResponseCallback> responseCallbacks = Collections.synchronizedMap(new HashMap<>());
    /**
     * Delay passed to the next scheduleRetry; retryRequest grows it and resetRetryDelay sets it
     * back to the base.
     */
    public long retryDelayMillis = BASE_DELAY_INTERVAL_MILLIS;
    /**
     * Set by executeRequest and cleared when its response arrives; resume checks it so a second
     * request is not started while one is in flight.
     */
    public boolean ongoingRequest;
    /**
     * True while a scheduled retry is outstanding, so further failures only grow the delay instead
     * of scheduling again.
     */
    public boolean retryScheduled;
    public final Storeable storage;

    @NonNull
    public final AsyncRequestCallback asyncRequestCallback;

    @NonNull
    public final Executor responseExecutor;

    /**
     * Does not load stored requests; call init for that.
     */
    public RequestQueue(@NonNull ApiServiceCallback executionCallback,
                        @NonNull RequestQueueSchedulingCallback schedulingCallback,
                        @NonNull Storeable storeable,
                        @NonNull AsyncRequestCallback asyncRequestCallback,
                        @NonNull Executor responseExecutor) {
        this.executionCallback = executionCallback;
        this.schedulingCallback = schedulingCallback;
        this.storage = storeable;
        this.asyncRequestCallback = asyncRequestCallback;
        this.responseExecutor = responseExecutor;
    }

    /**
     * Marks non-GET requests on task or way point URLs as writes that task reads must wait for.
     * Example: POST .../tasks/42/checkin counts, GET .../tasks/42 does not.
     */
    public static boolean shouldBePendingRequest(@NonNull WrappedRequest wrappedRequest) {
        return !wrappedRequest.getMethod().equalsIgnoreCase("GET") &&
                (wrappedRequest.getUrl().contains("/tasks/") ||
                        wrappedRequest.getUrl().contains("/way_points/"));
    }

    /**
     * Checks that the request for a retry can be executed.
     *
     * @param wrappedRequest - The request to check if retry is allowed.
     * @return true if retry is allowed otherwise false.
     */
    public static boolean allowRetry(@NonNull WrappedRequest wrappedRequest) {
        // Refuses once the count reaches 4, logging a non-fatal error each time this check runs.
        if (wrappedRequest.getRetryCount() > 3) {
            String error = "request failed too many times (" + wrappedRequest.getRetryCount() + "), request will not retry again, request=" + wrappedRequest;
            BringgLog.nonFatal("RequestQueue", error, new NetworkErrorException(error));
            return false;
        }
        final String method = wrappedRequest.getMethod();
        final String url = wrappedRequest.getUrl();
        // A PUT at the /user endpoint is never retried
        return wrappedRequest.isAllowRetry() &&
                !(method.equalsIgnoreCase("PUT") && url.endsWith("/user"));
    }

    /**
     * True for failed responses whose HTTP error is not irrecoverable.
     */
    public static boolean shouldRetryRequestByHttpStatus(@NonNull WrappedResponse wrappedResponse) {
        return !wrappedResponse.success() && !wrappedResponse.irrecoverableHttpError();
    }

    /**
     * Checks whether the request error can be retried.
     *
     * @param wrappedResponse - A wrappedResponse object from the resulted request.
     * @return true if the error is transient and thus can be retried or false if the error
     * are not retryable.
     */
    public static boolean shouldRetryRequestByResponseData(@NonNull WrappedResponse wrappedResponse) {
        // An irrecoverable connection error rules out a retry even when the status alone would
        // allow one.
        return !wrappedResponse.irrecoverableConnectionError() && (shouldRetryRequestByHttpStatus(wrappedResponse) || wrappedResponse.hadConnectionError());
    }

    /**
     * Runs on responseExecutor for successful responses. If other requests are still queued and
     * this request is a task read whose tasks have pending writes, the caller gets a synthetic 429
     * with the reason instead of the real response. The 429 goes only to the caller; the queue is
     * not changed here.
     */
    private void dispatchResponse(WrappedRequest request, HttpResponseCallback httpResponseCallback, WrappedResponse wrappedResponse) {
        boolean denial = false;
        String denialMessage = null;
        if (!this.queue.isEmpty()) {
            if (ApiManager.isOpenTasksRequest(request) && hasPendingTaskCalls()) {
                denial = true;
                denialMessage = "got response when pending task requests found moving open tasks request to back of queue";
            } else if (ApiManager.isTaskBatchGetRequest(request)) {
                // Any id with pending writes triggers the denial. The loop does not stop at the
                // first one, so the message names the last such id.
                for (String taskId : ApiManager.getTaskIds(request)) {
                    if (!TextUtils.isEmpty(taskId)) {
                        if (hasPendingCalls(taskId)) {
                            denial = true;
                            denialMessage = "got response when pending task requests found moving batch get tasks request to back of queue, taskId=" + taskId;
                        }
                    }
                }
            } else if (ApiManager.isGetTaskByIdRequest(request)) {
                String taskId = request.getTaskId();
                if (hasPendingCalls(taskId)) {
                    denial = true;
                    denialMessage = "got response when pending task requests found moving batch get tasks request to back of queue, taskId=" + taskId;
                }
            }
            if (denial) {
                BringgLog.info("RequestQueue", denialMessage);
                httpResponseCallback.onReceive(new WrappedResponse(429, denialMessage));
            }
        }
        if (!denial) {
            httpResponseCallback.onReceive(wrappedResponse);
        }
    }

    /**
     * Clears the queue and refills it from storage in stored order. A unique-type request whose
     * URL was already restored is skipped, so the first stored one wins. Pending counts are
     * rebuilt from each restored request, and the loaded callback runs in every case.
     */
    private void restoreRequests(RequestsLoadedCallback requestsLoadedCallback, List<WrappedRequest> storedRequestList) {
        queue.clear();
        if (!storedRequestList.isEmpty()) {
            for (WrappedRequest storedRequest : storedRequestList) {
                final String url = storedRequest.getUrl();
                if (shouldBeUniqueInQueue(storedRequest.getMethod(), storedRequest.getUrl())) {
                    if (!uniqueUrls.add(url)) {
                        continue;
                    }
                }
                if (!queue.offer(storedRequest)) {
                    BringgLog.error("RequestQueue", "queue can't insert stored request=" + storedRequest + ", queue size=" + queue.size());
                }
                if (shouldBePendingRequest(storedRequest))
                    addPendingRequest(storedRequest);

                BringgLog.info("RequestQueue", "request queue loaded stored request " + storedRequest);
            }
        } else {
            BringgLog.info("RequestQueue", "request queue loaded, no stored requests");
        }
        requestsLoadedCallback.onLoadingDone();
    }

    @NonNull
    public final String describeRequest(@NonNull WrappedRequest wrappedRequest) {
        return wrappedRequest.getMethod() + " " + wrappedRequest.getUrl();
    }

    /**
     * Loading finishes when storage calls back, so wait for requestsLoadedCallback before relying
     * on the queue contents.
     */
    public void init(@NonNull RequestsLoadedCallback requestsLoadedCallback) {
        loadStoredRequests(requestsLoadedCallback);
    }

    /**
     * Null or empty ids report false; otherwise the result is true while at least one write for
     * that task is queued.
     */
    public boolean hasPendingCalls(@Nullable String taskId) {
        if (TextUtils.isEmpty(taskId)) {
            return false;
        }
        return pendingTaskCounts.containsKey(taskId);
    }

    /**
     * Counts both task-tagged and untagged pending writes.
     */
    public boolean hasPendingCalls() {
        return !untaggedPendingRequests.isEmpty() || !pendingTaskCounts.isEmpty();
    }

    /**
     * Ignores untagged writes; this is the check used before an open-tasks read.
     */
    public boolean hasPendingTaskCalls() {
        return !pendingTaskCounts.isEmpty();
    }

    public boolean isEmpty() {
        return queue.isEmpty();
    }

    public int size() {

        return queue.size();
    }

    /**
     * Returns the same value as getNextRetrySchedule.
     */
    public long getDelayTime() {
        return retryDelayMillis;
    }

    /**
     * Entry point for a scheduled retry. It clears the flag so a later failure can schedule again,
     * then runs the current head, which may not be the request that failed.
     */
    public void retry() {
        retryScheduled = false;
        executeNext();
    }

    /**
     * Appends a request, refusing duplicates of unique-type URLs. It registers the request as
     * pending when it is a task write and persists it unless it is a task read. Returns false for
     * null, for duplicates or when offer fails.
     */
    public boolean add(WrappedRequest wrappedRequest) {

        if (wrappedRequest == null) {
            Log.e("RequestQueue", "Request is null");
            return false;
        }

        final String method = wrappedRequest.getMethod();
        final String url = wrappedRequest.getUrl();

        if (shouldBeUniqueInQueue(method, url)) {
            final WrappedRequest head = queue.peek();
            // Compared before the URL set, so a request equal to the current head is refused even
            // if its URL is not in uniqueUrls.
            if (wrappedRequest.equals(head)) {
                return false;
            }
            if (uniqueUrls.contains(url)) {
                return false;
            } else {
                uniqueUrls.add(url);
            }
        }

        boolean added = queue.offer(wrappedRequest);
        if (!added) {
            BringgLog.error("RequestQueue", "queue can't insert request=" + wrappedRequest);
        }

        if (shouldBePendingRequest(wrappedRequest))
            addPendingRequest(wrappedRequest);

        // Task read requests are not persisted
        if (!(ApiManager.isOpenTasksRequest(wrappedRequest) || ApiManager.isTaskBatchGetRequest(wrappedRequest) || ApiManager.isGetTaskByIdRequest(wrappedRequest))) {
            storage.add(wrappedRequest);
        }
        return added;
    }

    /**
     * GET and DELETE are always unique, POST only when the URL contains one of the listed action
     * fragments, and any other method never. Example: POST .../tasks/7/checkin is unique, so a
     * second one is refused while the first is queued; POST .../tasks/7/notes is not unique.
     * Fragments such as missed match anywhere in the URL.
     */
    public boolean shouldBeUniqueInQueue(@NonNull String method, String url) {
        switch (method.toUpperCase()) {
            case "GET":
                return true;
            case "POST":
                return url.contains("/tokens") ||
                        url.contains("/accept") ||
                        url.contains("mass_accept") ||
                        url.contains("/start") ||
                        url.contains("/checkin") ||
                        url.contains("/checkout") ||
                        url.contains("/finish") ||
                        url.contains("mass_checkout") ||
                        url.contains("/notnow") ||
                        url.contains("/reject") ||
                        url.contains("mass_reject") ||
                        url.contains("/pause") ||
                        url.contains("/cancel") ||
                        url.contains("missed");
            case "DELETE":
                return true;
        }
        return false;
    }

    /**
     * Example: two writes for task 7 give pendingTaskCounts {7=2}; removePendingRequest for each
     * one brings the count to 1 and then deletes the entry.
     */
    public void addPendingRequest(@NonNull WrappedRequest wrappedRequest) {
        String taskId = wrappedRequest.getTaskId();
        if (taskId != null && StringExtensions.nonEmpty(taskId)) {
            Integer count = pendingTaskCounts.get(taskId);
            if (count == null) {
                count = 0;
            }
            pendingTaskCounts.put(taskId, ++count);
        } else {
            untaggedPendingRequests.add(wrappedRequest);
        }
    }

    /**
     * Unknown task ids are ignored, and an entry is deleted at zero, so every stored count is at
     * least one.
     */
    public void removePendingRequest(@NonNull WrappedRequest wrappedRequest) {
        String taskId = wrappedRequest.getTaskId();
        if (taskId != null && StringExtensions.nonEmpty(taskId)) {
            Integer count = pendingTaskCounts.get(taskId);
            if (count != null) {
                count = count - 1;
                if (count == 0) {
                    pendingTaskCounts.remove(taskId);
                } else {
                    pendingTaskCounts.put(taskId, count);
                }
            }
        } else {
            untaggedPendingRequests.remove(wrappedRequest);
        }
    }

    /**
     * The callback is stored before the duplicate checks and stays even when add returns false.
     */
    public boolean add(@NonNull WrappedRequest wrappedRequest, @NonNull HttpResponseCallback httpResponseCallback) {
        responseCallbacks.put(wrappedRequest, httpResponseCallback);
        return add(wrappedRequest);
    }

    /**
     * Final step for any request leaving the queue: drops it from the queue, pending counts, URL
     * set, callbacks and storage. Removing the URL frees it for a later add.
     */
    public void pop(@NonNull WrappedRequest request) {
        boolean removed = queue.remove(request);
        BringgLog.info("RequestQueue", "removed from queue=" + removed + ", queueSize=" + queue.size() + ", removed=" + request);
        removePendingRequest(request);
        uniqueUrls.remove(request.getUrl());
        responseCallbacks.remove(request);
        storage.delete(request);
    }

    /**
     * When more than one request is queued, a task read at the head is rotated to the back while
     * writes for its tasks are pending, and the method recurses on the new head. Example: [GET
     * tasks/5, POST tasks/5/checkin] becomes [POST, GET] and the POST runs. A single queued
     * request runs regardless.
     */
    @WorkerThread
    public void executeNext() {
        WrappedRequest peek = queue.peek(); // Make sure the queue is not empty
        if (null != peek) {
            final int queueSize = size();
            if (queueSize > 1) {
                Set<String> pendingIds = pendingTaskCounts.keySet();
                if (ApiManager.isOpenTasksRequest(peek)) {
                    // Any task-tagged pending write delays an open-tasks read, whatever its task.
                    if (!pendingIds.isEmpty()) {
                        BringgLog.info("RequestQueue", "moving request to the back of the queue, pendingIds=" + pendingIds + ", " + describeRequest(peek));
                        moveToBack(peek); // There are pending requests, make this request wait
                        executeNext();
                        return;
                    }
                } else if (ApiManager.isTaskBatchGetRequest(peek)) {
                    String[] taskId = ApiManager.getTaskIds(peek);
                    for (String id : taskId) {
                        if (!TextUtils.isEmpty(id)) {
                            if (hasPendingCalls(id)) {
                                BringgLog.info("RequestQueue", "moving batch get request to the back of the queue, pendingIds=" + pendingIds + ", " + describeRequest(peek));
                                moveToBack(peek);
                                executeNext();
                                return;
                            }
                        }
                    }
                } else if (ApiManager.isGetTaskByIdRequest(peek)) {
                    String taskId = peek.getTaskId();
                    if (hasPendingCalls(taskId)) {
                        BringgLog.info("RequestQueue", "moving get task by id request to back of queue, taskId=" + taskId + ", pendingCount=" + pendingTaskCounts.get(taskId) + ", size=" + queueSize + ", request=" + describeRequest(peek));
                        moveToBack(peek);
                        executeNext();
                        return;
                    }
                }
            }
        }
        // The head is sent but stays queued; pop removes it once the response has been handled.
        if (peek != null) {
            BringgLog.info("RequestQueue", "execute request=" + describeRequest(peek) + ", retryCount=" + peek.getRetryCount());
            executeRequest(peek);
        }
    }

    /**
     * A pending retry is cancelled and the backoff goes back to 4000 ms. The head then runs at
     * once unless a request is in flight.
     */
    public void resume() {
        if (retryScheduled) {
            resetRetryDelay();
        }

        if (ongoingRequest) {
            BringgLog.warn("RequestQueue", "RESUME - already ongoing");
            return;
        }
        if (!isEmpty()) {
            executeNext();
        }
    }

    /**
     * Only clears; the ongoing flag, retryScheduled and any in-flight request are left as they
     * are.
     */
    public void stopAndClear() {
        clear();
    }

    /**
     * Empties the queue and all bookkeeping, including stored requests, so a later init restores
     * nothing.
     */
    public void clear() {
        queue.clear();
        uniqueUrls.clear();
        responseCallbacks.clear();
        untaggedPendingRequests.clear();
        pendingTaskCounts.clear();
        storage.clear();
    }

    /**
     * restoreRequests runs whenever storage invokes the callback, on whatever thread storage uses.
     */
    public void loadStoredRequests(@NonNull RequestsLoadedCallback requestsLoadedCallback) {
        storage.getAllRequests((storedRequests) -> restoreRequests(requestsLoadedCallback, storedRequests));
    }

    /**
     * Sends a request and handles its response. Success pops it and resets backoff; throttling
     * retries it without telling the caller; a conflict pops it silently. Other failures tell the
     * caller when no retry will happen, then retry or pop the request. The callback is looked up
     * before any pop, so it is still there to notify. Nothing here starts the next request; that
     * happens through executeNext, resume or retry.
     */
    public void executeRequest(@NonNull final WrappedRequest wrappedRequest) {
        setOngoingRequest(true);
        executionCallback.sendRequest(wrappedRequest, wrappedResponse -> {
            // Check if response was error
            setOngoingRequest(false);
            HttpResponseCallback httpResponseCallback = responseCallbacks.get(wrappedRequest);
            if (wrappedResponse.success()) { // Success //
                if (httpResponseCallback != null) {
                    responseExecutor.execute(
                            () -> dispatchResponse(wrappedRequest, httpResponseCallback, wrappedResponse));
                }
                pop(wrappedRequest);
                resetRetryDelay();
            } else if (wrappedResponse.throttled()) {
                // Subject to allowRetry; if the retry is refused, the request is popped without
                // notifying the caller.
                retryRequest(wrappedRequest);
            } else if (wrappedResponse.isConflict()) {
                // A conflicting request is dropped without a retry
                pop(wrappedRequest);
            } else {
                // The caller hears of a failure once no retry is allowed or the failure is not
                // retryable. The request may still be popped below.
                if (!allowRetry(wrappedRequest) ||
                        !RequestQueue.shouldRetryRequestByResponseData(wrappedResponse) ||
                        wrappedRequest.getMethod().equalsIgnoreCase("GET")) {
                    if (httpResponseCallback != null) {
                        responseExecutor.execute(
                                () -> httpResponseCallback.onReceive(wrappedResponse));
                    }
                }
                // Only recoverable failures of non-GET requests are retried
                if (RequestQueue.shouldRetryRequestByResponseData(wrappedResponse) &&
                        !wrappedRequest.getMethod().equalsIgnoreCase("GET")) {

                    // A multipart upload that times out is moved to the back, the backoff is
                    // reset and a retry is scheduled from the base delay. Once its retry count
                    // exceeds 1 it is dropped.
                    if (wrappedRequest.hasMultipartData() &&
                            wrappedResponse.getException() instanceof SocketTimeoutException) {
                        if (wrappedRequest.getRetryCount() > 1) {
                            BringgLog.nonFatal("RequestQueue", "SocketTimeoutException - request failed  after " +
                                            wrappedRequest.getRetryCount() + " attempts, request=" + wrappedRequest,
                                    wrappedResponse.getException());
                            pop(wrappedRequest);
                            resetRetryDelay();
                        } else {
                            // Resetting first cancels any scheduled retry and clears the flag, so
                            // retryRequest schedules a fresh one at the 4000 ms base.
                            resetRetryDelay();
                            moveToBack(wrappedRequest);
                            retryRequest(wrappedRequest);
                        }
                        // Returns before asyncRequestCallback is told of this response.
                        return;
                    }
                    retryRequest(wrappedRequest);
                } else {
                    // GET failures also end here; the caller was already told of them above.
                    BringgLog.info("RequestQueue", "will not retry - " + wrappedRequest.getUrl());
                    pop(wrappedRequest);
                }
            }
            asyncRequestCallback.handleResponseFromAsyncRequest(wrappedRequest, wrappedResponse);
        });
    }

    /**
     * When allowed, marks the request as a retry, stores it again, schedules a retry only if none
     * is outstanding and then grows the delay. Example: a delay of 4000 schedules in 4000 ms and
     * becomes 6000 to 6396; a second failure before the retry fires only grows it again. When
     * refused, the request is popped.
     */
    public void retryRequest(@NonNull WrappedRequest wrappedRequest) {
        if (allowRetry(wrappedRequest)) {
            BringgLog.info("RequestQueue", "setting request for retry - " + wrappedRequest);
            wrappedRequest.setAsRetry();
            BringgLog.info("RequestQueue", "executing retry request=" + wrappedRequest);
            wrappedRequest.onRetry();
            storage.add(wrappedRequest);
            long scheduleTime = retryDelayMillis;
            if (!retryScheduled) {
                BringgLog.info("RequestQueue", "Scheduling a retry in " + (scheduleTime / 1000) + " seconds");
                retryScheduled = true;
                schedulingCallback.scheduleRetry(scheduleTime);
            }

            if (retryDelayMillis < MAX_DELAY_INTERVAL_MILLIS) {
                double rFactor = 1.5 + (new Random().nextInt(100) * 0.001);  // 1.5 <= x < 1.6 : backoff factor that grows the retry delay.
                // Example: 160000 × 1.55 gives 248000, which the next line caps at 240000; once at
                // the cap the delay stops changing.
                retryDelayMillis = (long) (rFactor * retryDelayMillis);
                retryDelayMillis = Math.min(retryDelayMillis, MAX_DELAY_INTERVAL_MILLIS);
            }
        } else {
            BringgLog.info("RequestQueue", "request dismissed, request=" + wrappedRequest);
            pop(wrappedRequest);
        }
    }

    /**
     * A request that is not found is still appended.
     */
    public void moveToBack(@NonNull WrappedRequest wrappedRequest) {
        queue.remove(wrappedRequest);
        queue.add(wrappedRequest);
    }

    public long getNextRetrySchedule() {
        return retryDelayMillis;
    }

    /**
     * Also cancels any scheduled retry and clears retryScheduled, so the next failure schedules
     * anew.
     */
    public void resetRetryDelay() {
        retryDelayMillis = BASE_DELAY_INTERVAL_MILLIS;
        schedulingCallback.cancelRetry();
        retryScheduled = false;
    }

    public boolean wasRetryScheduled() {
        return retryScheduled;
    }

    public void setOngoingRequest(boolean ongoing) {
        this.ongoingRequest = ongoing;
    }

    /**
     * Reports only unique-type requests, by URL; any other request returns false even when queued.
     */
    public boolean contains(@NonNull WrappedRequest wrappedRequest) {
        String url = wrappedRequest.getUrl();
        if (shouldBeUniqueInQueue(wrappedRequest.getMethod(), url)) {
            return uniqueUrls.contains(url);
        }
        return false;
    }
}

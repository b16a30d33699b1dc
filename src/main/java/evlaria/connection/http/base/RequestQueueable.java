/*
 * Operations to clear a request queue, offer requests, register pending requests and log the head.
 */
package evlaria.connection.http.base;

import evlaria.connection.http.models.WrappedRequest;

public interface RequestQueueable {
    void clearQueue();

    void offer(WrappedRequest wrappedRequest);

    void addPendingRequest(WrappedRequest wrappedRequest);

    void logHeadRequest(int size, String probTaskId);
}

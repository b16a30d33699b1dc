package evlaria;

import evlaria.connection.http.models.WrappedRequest;
import evlaria.connection.http.models.WrappedResponse;

/**
 * Told of every response to a queued request, after the queue has handled it.
 */
public interface AsyncRequestCallback {
    void handleResponseFromAsyncRequest(WrappedRequest request, WrappedResponse response);
}

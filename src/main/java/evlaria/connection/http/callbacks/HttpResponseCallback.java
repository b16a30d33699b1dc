package evlaria.connection.http.callbacks;

import evlaria.connection.http.models.WrappedResponse;

/**
 * Receives the raw response of a request, mostly one sent through the request queue.
 */
public interface HttpResponseCallback {
    void onReceive(WrappedResponse response);
}

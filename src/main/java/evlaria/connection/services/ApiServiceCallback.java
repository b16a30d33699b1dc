/*
 * Single-method contract: send a wrapped HTTP request and report the outcome through the given
 * response callback.
 */
package evlaria.connection.services;

import androidx.annotation.NonNull;

import evlaria.connection.http.callbacks.HttpResponseCallback;
import evlaria.connection.http.models.WrappedRequest;

public interface ApiServiceCallback {
    void sendRequest(@NonNull WrappedRequest wrappedRequest, @NonNull HttpResponseCallback callback);
}

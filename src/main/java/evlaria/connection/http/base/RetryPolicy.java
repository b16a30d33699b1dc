/*
 * Single-method contract that decides whether a given wrapped request should be retried.
 */
package evlaria.connection.http.base;

import evlaria.connection.http.models.WrappedRequest;

public interface RetryPolicy {
    boolean shouldRetry(WrappedRequest request);
}

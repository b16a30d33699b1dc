/*
 * Retry policy that refuses every request, so nothing is retried through it.
 */
package evlaria.connection.http.base;

import evlaria.connection.http.models.WrappedRequest;

public class DefaultRetryPolicy implements RetryPolicy {

    @Override
    public boolean shouldRetry(WrappedRequest request) {
        return false;
    }
}

/*
 * Decides whether a request counts as a long process by searching its URL for known fragments.
 */
package evlaria.connection.long_process_request;

import androidx.annotation.NonNull;

import evlaria.connection.http.models.WrappedRequest;

public class LongProcessRequestFilter {
    /**
     * Matched as plain substrings anywhere in the URL, not as patterns.
     */
    public static final String[] LONG_PROCESS_URL_FRAGMENTS = {"/tasks//create_group"};

    public boolean isLongProcess(@NonNull WrappedRequest wrappedRequest) {
        // The first fragment found ends the search with true. When no fragment is found, the
        // result is false.
        for (int i = 0; i < LONG_PROCESS_URL_FRAGMENTS.length; i++) {
            if (wrappedRequest.getUrl().contains(LONG_PROCESS_URL_FRAGMENTS[i])) {
                return true;
            }
        }
        return false;
    }
}

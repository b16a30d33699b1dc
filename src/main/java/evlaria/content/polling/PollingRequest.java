/*
 * Holds one poll's type and interval, fixed at construction and read through getters; toString
 * gives both for logs.
 */
package evlaria.content.polling;

import androidx.annotation.NonNull;

/**
 * One scheduled poll: its type and its repeat interval in millis (-1 for a one-shot request).
 */
public final class PollingRequest {
    @NonNull
    private final PollingRequestType requestType;
    /**
     * The constructor does not check this value, so any number is kept as given.
     */
    private final long pollingInterval;

    public PollingRequest(@NonNull PollingRequestType requestType, long pollingInterval) {
        this.requestType = requestType;
        this.pollingInterval = pollingInterval;
    }

    @NonNull
    public PollingRequestType getRequestType() {
        return requestType;
    }

    public long getPollingInterval() {
        return pollingInterval;
    }

    @NonNull
    @Override
    public String toString() {
        return "PollingRequest{type=" + requestType + ", interval=" + pollingInterval + "}";
    }
}

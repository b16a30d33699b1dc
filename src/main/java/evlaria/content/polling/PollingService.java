package evlaria.content.polling;

import androidx.annotation.NonNull;

/**
 * Schedules repeated server polls and tracks their requests and responses by type, so that polls
 * are neither sent while one is in flight nor too soon after the last response.
 */
public interface PollingService {

    /** Starts repeated polling; the interval depends on push registration and dispatch mode. */
    void start(@NonNull PollingRequestType requestType, boolean isRegisteredToPushService);

    /** Runs one poll after delay millis. */
    void scheduleDelayedRequest(@NonNull PollingRequestType requestType, long delay);

    /** True when no request is in flight and enough time passed since the last response. */
    boolean allowedPolling(@NonNull PollingRequestType requestType);

    boolean enoughTimePassedFromLastServerResponse(@NonNull PollingRequestType requestType);

    /** Millis until a new request is allowed after the last response; negative once it is. */
    long getTimeLeftForGetServerResponse(@NonNull PollingRequestType requestType);

    void onNetworkRequestStarted(@NonNull PollingRequestType requestType);

    void onNetworkRequestFailed(@NonNull PollingRequestType requestType);

    void onNetworkRequestSuccess(@NonNull PollingRequestType requestType);

    void stopPolling(@NonNull PollingRequestType requestType);

    void stopAll();
}

/*
 * Runs periodic open-task polling on this Handler's looper. start and scheduleDelayedRequest post
 * a message whose what is the request type id and whose obj is a PollingRequest; handleMessage
 * decides whether to fetch, then re-posts the message when its interval is positive. Three
 * timestamp maps, one entry per type, keep requests from overlapping: pendingRequestTimes is set
 * when a fetch is triggered, networkRequestStartTimes is set by onNetworkRequestStarted, and
 * lastResponseTimes is set on success. Nothing runs unless the user is authenticated and on shift.
 */
package evlaria.content.polling;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import androidx.annotation.NonNull;

import evlaria.models.configuration.Configuration;
import evlaria.providers.ConfigProvider;
import evlaria.providers.TaskFetcherProvider;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * A polling handler that executes the polling logic.
 */
public class PollingHandler extends Handler implements PollingService {

    /**
     * 15000 ms. A fetch needs strictly more than this since the last successful response.
     */
    public static final long serverResponseTimeout = TimeUnit.SECONDS.toMillis(15);
    /**
     * 30000 ms. After this long without a response, a started request no longer counts as in
     * flight.
     */
    public static final long networkRequestTimeout = TimeUnit.SECONDS.toMillis(30);

    @NonNull
    public final ConfigProvider configProvider;
    @NonNull
    public final PollingUserStateProvider userStateProvider;
    @NonNull
    public final TaskFetcherProvider taskFetcherProvider;
    /**
     * A missing key reads as 0 through getLastServerResponseTime.
     */
    public final Map<PollingRequestType, Long> lastResponseTimes = new HashMap<>();
    public final Map<PollingRequestType, Long> networkRequestStartTimes = new HashMap<>();
    /**
     * While a type has an entry here, shouldPoll returns false for it; only the success and
     * failure callbacks or stopPolling clear the entry.
     */
    public final Map<PollingRequestType, Long> pendingRequestTimes = new HashMap<>();

    /**
     * PollingHandler constructor
     * @param configProvider configuration provider.
     * @param userStateProvider the user state provider
     * @param taskFetcherProvider the task fetcher provider
     * @param looper the polling looper,
     */
    public PollingHandler(@NonNull ConfigProvider configProvider, @NonNull PollingUserStateProvider userStateProvider,
                          @NonNull TaskFetcherProvider taskFetcherProvider,
                          @NonNull Looper looper) {
        super(looper);
        this.configProvider = configProvider;
        this.userStateProvider = userStateProvider;
        this.taskFetcherProvider = taskFetcherProvider;
    }

    @Override
    public void handleMessage(@NonNull Message msg) {
        super.handleMessage(msg);

        // Returning here also skips the re-post below, so this type's chain ends until start is
        // called again.
        if (!userStateProvider.isAuthenticated() || !userStateProvider.isOnShift()) {
            return;
        }

        // Every message this class posts carries a PollingRequest; any other obj would throw
        // ClassCastException.
        PollingRequest pollingRequest = (PollingRequest) msg.obj;
        PollingRequestType requestType = pollingRequest.getRequestType();
        long pollingInterval = pollingRequest.getPollingInterval();

        // Only REQUEST_GET_OPEN_TASKS can trigger a fetch; other types go straight to
        // rescheduling.
        if (shouldPoll(requestType, pollingInterval)) {

            openTasks:
            if (requestType == PollingRequestType.REQUEST_GET_OPEN_TASKS) {
                // The real-time shortcut applies only after a first successful response, so the
                // first poll always reaches the fetch check.
                if (lastResponseTimes.containsKey(requestType)) {
                    boolean realTimeSubscribed = userStateProvider.isSubscribed();
                    long lastEventTimeDiff = System.currentTimeMillis() - userStateProvider.getLastEventTime();

                    if (realTimeSubscribed) {
                        // when realtime is subscribed- do not check for update IF
                        // last event time is within polling interval (i.e pollingInterval = 2 min, last event received less then two minutes ago)
                        // otherwise check for updates.
                        if (lastEventTimeDiff < pollingInterval) {
                            // Leaves the labelled block without fetching; the rescheduling below
                            // still runs.
                            break openTasks;
                        }
                    }
                }

                // A second guard after shouldPoll: with a 10000 ms interval, shouldPoll passes 11
                // s after a response, but nothing is fetched until more than 15 s have passed.
                if (enoughTimePassedFromLastServerResponse(requestType)) {
                    // update request time map.
                    pendingRequestTimes.put(requestType, System.currentTimeMillis());
                    taskFetcherProvider.getTaskFetcher().retrieveTasksIfAllowed();
                }
            }
        }

        // One-shot requests from scheduleDelayedRequest carry -1, so they are not re-posted.
        // Removing queued messages of the type first stops copies of the chain from piling up.
        if (pollingInterval > 0) {
            // schedule for the next request polling
            removeMessages(pollingRequest.getRequestType().getId());
            Message message = obtainMessage(pollingRequest.getRequestType().getId(), pollingRequest);
            sendMessageDelayed(message, pollingRequest.getPollingInterval());
        }
    }

    @Override
    public void start(@NonNull PollingRequestType requestType, boolean isRegisteredToPushService) {
        // Clears queued messages of this type, so calling start again replaces the chain instead
        // of adding a second one.
        removeMessages(requestType.getId());

        Configuration configuration = configProvider.getConfiguration();

        long intervalInSeconds;
        // The fast frequency is used unless the device is registered for push and auto-dispatch is
        // off. Being registered with auto-dispatch on still polls fast.
        if (!(isRegisteredToPushService && !configuration.isAutoDispatch())) {
            intervalInSeconds = configuration.getPollingFastFrequencySeconds();
        } else {
            intervalInSeconds = configuration.getPollingNormalFrequencySeconds();
        }

        long millis = TimeUnit.SECONDS.toMillis(intervalInSeconds);

        PollingRequest pollingRequest = new PollingRequest(requestType, millis);
        Message message = obtainMessage(requestType.getId(), pollingRequest);
        // The first poll always waits 4 minutes (240000 ms); the computed interval only spaces the
        // later re-posts.
        sendMessageDelayed(message, TimeUnit.MINUTES.toMillis(4));
    }

    @Override
    public void scheduleDelayedRequest(@NonNull PollingRequestType requestType, long delay) {
        // A -1 interval marks a one-shot request. A periodic re-post of the same type removes it
        // if it is still queued.
        PollingRequest pollingRequest = new PollingRequest(requestType, -1L);
        Message message = obtainMessage(requestType.getId(), pollingRequest);
        sendMessageDelayed(message, delay);
    }

    @Override
    public boolean allowedPolling(@NonNull PollingRequestType requestType) {
        return !isWaitingForResponse(requestType) && enoughTimePassedFromLastServerResponse(requestType);
    }

    @Override
    public boolean enoughTimePassedFromLastServerResponse(@NonNull PollingRequestType requestType) {
        long lastServerResponseTime = getLastServerResponseTime(requestType);
        return ((System.currentTimeMillis() - lastServerResponseTime) > serverResponseTimeout);
    }

    @Override
    public long getTimeLeftForGetServerResponse(@NonNull PollingRequestType requestType) {
        // Positive while the 15 s window is open: a response at T leaves 10000 ms at T+5 s. The
        // result turns negative after the window.
        return serverResponseTimeout + getLastServerResponseTime(requestType) - System.currentTimeMillis();
    }

    @Override
    public void onNetworkRequestStarted(@NonNull PollingRequestType requestType) {
        networkRequestStartTimes.put(requestType, System.currentTimeMillis());
    }

    @Override
    public void onNetworkRequestFailed(@NonNull PollingRequestType requestType) {
        // Failure leaves lastResponseTimes unchanged, so the next poll is spaced from the last
        // success.
        pendingRequestTimes.remove(requestType);
        networkRequestStartTimes.remove(requestType);
    }

    @Override
    public void onNetworkRequestSuccess(@NonNull PollingRequestType requestType) {
        pendingRequestTimes.remove(requestType);
        networkRequestStartTimes.remove(requestType);
        lastResponseTimes.put(requestType, System.currentTimeMillis());
    }

    @Override
    public void stopPolling(@NonNull PollingRequestType requestType) {
        // The clears affect every request type, not only requestType.
        removeMessages(requestType.getId());
        // With the map cleared, the next shouldPoll compares against 0 and passes on time alone.
        lastResponseTimes.clear();
        networkRequestStartTimes.clear();
        pendingRequestTimes.clear();
    }

    @Override
    public void stopAll() {
        // Drops every queued message of this handler but keeps the timestamp maps.
        removeCallbacksAndMessages(null);
    }

    /**
     * A poll needs all of these: online, no request in flight, no pending fetch, and more than the
     * interval since the last response. The interval doubles on low battery, so with 120000 ms,
     * 200000 ms after a response is still too early.
     */
    public final boolean shouldPoll(@NonNull PollingRequestType requestType, long pollingInterval) {
        boolean isOnline = userStateProvider.isConnectionStatusOnline();
        boolean isWaitingForResponse = isWaitingForResponse(requestType);
        boolean hasPendingPollingTask = pendingRequestTimes.containsKey(requestType);
        boolean shouldCheckForUpdate = false;
        if (isOnline && !isWaitingForResponse && !hasPendingPollingTask) {
            long lastResponseTime = getLastServerResponseTime(requestType);
            if (System.currentTimeMillis() - lastResponseTime > (pollingInterval * (userStateProvider.isLowBattery() ? 2 : 1))) {
                shouldCheckForUpdate = true;
            }
        }
        return shouldCheckForUpdate;
    }

    public final boolean isWaitingForResponse(@NonNull PollingRequestType requestType) {
        Long startTime = networkRequestStartTimes.get(requestType);
        if (startTime == null) {
            return false;
        }

        // A request started 31 s ago with no response no longer counts as in flight.
        return (startTime > getLastServerResponseTime(requestType))
                && ((System.currentTimeMillis() - startTime) < networkRequestTimeout);
    }

    public final long getLastServerResponseTime(@NonNull PollingRequestType pollingRequestType) {
        Long lastServerResponseTime = lastResponseTimes.get(pollingRequestType);
        if (lastServerResponseTime == null) {
            lastServerResponseTime = 0L;
        }
        return lastServerResponseTime;
    }
}

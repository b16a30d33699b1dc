package evlaria.content.polling;

/**
 * The user and connection state that decides whether, and how often, polling runs.
 */
public interface PollingUserStateProvider {
    boolean isAuthenticated();

    boolean isOnShift();

    /** Whether the realtime connection is subscribed, so its events may stand in for a poll. */
    boolean isSubscribed();

    /** Time (ms since the epoch) of the last realtime event. */
    long getLastEventTime();

    boolean isConnectionStatusOnline();

    /** A low battery doubles the polling interval. */
    boolean isLowBattery();
}

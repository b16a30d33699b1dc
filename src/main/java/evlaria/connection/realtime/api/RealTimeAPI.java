package evlaria.connection.realtime.api;

/**
 * Names of the realtime protocol.
 */
public final class RealTimeAPI {

    /**
     * Every server event the client listens for: the handshake replies, the keepalive reply "b",
     * and each event RealTimeEventDispatcher routes. Events not listed here are dropped by the
     * socket layer.
     */
    public static final String[] EVENTS = {
            "connect success",
            "subscribe success",
            "b",
            "tested",
            "complex tested",
            "configuration updated",
            "new task",
            "new task to grab",
            "broadcasted task to grab",
            "task update",
            "task removed",
            "task done",
            "mass remove",
            "request refresh",
            "waypoint added",
            "waypoint updated",
            "waypoint viewed",
            "new note",
            "employee announcement",
            "share logs",
            "shift ended",
            "ready to execute",
            "routeOptimization finished",
            "run updated",
            "customer update",
            "actual break updated"
    };

    /**
     * Waypoint fields whose changes the client asks to receive in "waypoint updated" events: the
     * fields a waypoint takes from such an event (WayPointUpdatedDataFromEvent).
     */
    public static final String[] REGISTERED_CHANGES = {
            "address",
            "lat",
            "lng",
            "scheduled_at",
            "no_earlier_than",
            "no_later_than",
            "eta",
            "has_to_leave_by",
            "find_me"
    };

    private RealTimeAPI() {
    }
}

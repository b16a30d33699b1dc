package evlaria.connection.realtime.api;

/**
 * Lifecycle of the realtime connection: socket open, re-opened, subscription confirmed by the
 * server, and socket lost.
 */
public interface RealTimeConnectionEventCallback {

    void onRealTimeConnected();

    void onRealTimeReconnected();

    void onRealTimeSubscribed();

    void onRealTimeDisconnected();
}

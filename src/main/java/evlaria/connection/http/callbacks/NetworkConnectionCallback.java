package evlaria.connection.http.callbacks;

/**
 * Told when the network goes online, goes offline or turns bad.
 */
public interface NetworkConnectionCallback {
    void onNetworkConnectionOnline();

    void onNetworkConnectionOffline();

    void onNetworkBadConnection();
}

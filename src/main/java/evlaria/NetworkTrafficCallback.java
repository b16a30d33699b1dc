package evlaria;

/**
 * Told of traffic that reached the device: 1 for a realtime event, 2 for an HTTP response.
 */
public interface NetworkTrafficCallback {
    void onNetworkEvents(int count);
}

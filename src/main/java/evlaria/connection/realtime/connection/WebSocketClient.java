/*
 * Callback contract for a realtime socket: connection lifecycle, keep-alive, network and named
 * events, nullable errors, and two connection checks.
 */
package evlaria.connection.realtime.connection;

import androidx.annotation.Nullable;

public interface WebSocketClient {
    void onConnect();

    void onDisconnect();

    void onReconnect();

    void onEvent(String event, Object... args);

    void onError(@Nullable Throwable tr);

    boolean isLocalUrl();

    boolean isConnectionAllowed();

    void onNetworkEvent();

    void onKeepAlive();
}

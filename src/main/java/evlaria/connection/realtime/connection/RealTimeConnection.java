package evlaria.connection.realtime.connection;

import androidx.annotation.Nullable;

/**
 * A realtime socket to the server at a settable URL.
 */
public interface RealTimeConnection {

    /**
     * Takes effect on the next connect or reconnect.
     */
    void setUrl(@Nullable String url);

    @Nullable
    String getUrl();

    void connect();

    /**
     * Drops the current socket, if any, and opens a new one.
     */
    void reconnect();

    void disconnect();

    boolean isConnecting();

    boolean isConnected();

    /**
     * Name of the socket client carrying the connection.
     */
    String getTransport();
}

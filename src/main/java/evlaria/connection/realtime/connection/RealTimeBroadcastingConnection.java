package evlaria.connection.realtime.connection;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONObject;

/**
 * A realtime connection that can send named events to the server.
 */
public interface RealTimeBroadcastingConnection extends RealTimeConnection {

    /**
     * Sends the event at once if the socket is open; otherwise it is dropped.
     */
    void broadcast(@NonNull String eventName, @Nullable JSONObject data);
}

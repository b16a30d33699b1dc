package evlaria.connection.realtime.api;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONObject;

/**
 * Sees every incoming realtime event before the dispatcher; returning true consumes the event.
 */
public interface RealTimeEventListener {

    boolean onEvent(@NonNull String eventName, @Nullable JSONObject payload);
}

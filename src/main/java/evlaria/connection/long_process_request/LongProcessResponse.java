/*
 * Immutable progress report for one long-process request, built from explicit values or from a
 * JSON object.
 */
package evlaria.connection.long_process_request;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONObject;

public class LongProcessResponse {
    public static final int TYPE_UNKNOWN = 0;
    public static final int TYPE_GROUP_TASK = 1;

    //state:
    public static final int IN_PROGRESS = 1;
    public static final int DONE = 2;
    public static final int FAILED = 3;


    public final int type;
    @Nullable
    public final String id;
    public final double progress;
    /**
     * Only DONE triggers completion handling in the notifier and in the callback wrapper.
     */
    public final int state; // 1 = in progress, 2 = done, 3 = failed
    @Nullable
    public final JSONObject data;

    public LongProcessResponse(int type, @Nullable String id, double progress, int state, @Nullable JSONObject data) {
        this.type = type;
        this.id = id;
        this.progress = progress;
        this.state = state;
        this.data = data;
    }

    /**
     * Missing keys fall back to the org.json defaults: 0 for type and state, "" for id, NaN for
     * progress and null for data. A state of 0 matches none of the constants.
     */
    public LongProcessResponse(@NonNull JSONObject jsonObject) {
        this(jsonObject.optInt("type"),
                jsonObject.optString("id"),
                jsonObject.optDouble("progress"),
                jsonObject.optInt("state"),
                jsonObject.optJSONObject("data"));
    }
}

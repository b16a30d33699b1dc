/*
 * Fetches breaks with a synchronous GET and reports a break's start or end with queued PUTs to the
 * same per-break path, all through a ConnectionExecutor. Unlike the other managers it does not
 * extend BaseApiManager, so failures are not routed to any error callback.
 */
package evlaria.connection.http.api;

import androidx.annotation.Nullable;

import com.google.gson.JsonObject;

import evlaria.connection.http.callbacks.ConnectionExecutor;
import evlaria.connection.http.models.WrappedResponse;
import evlaria.models.Break;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class BreaksApiManager implements BreaksApi {

    public static final String API_BREAKS = "/actual_breaks";

    public final ConnectionExecutor connectionExecutor;

    public BreaksApiManager(ConnectionExecutor connectionExecutor){
        this.connectionExecutor = connectionExecutor;
    }

    @Override
    @Nullable
    public List<Break> getBreaks() {
        WrappedResponse response = connectionExecutor.sendAPIGetRequest(API_BREAKS, 0L);
        // No response, no JSON, a false or missing success flag, or no actual_breaks array all
        // return null rather than an empty list; unlike isSuccessResponse, a missing success key
        // counts as failure.
        if (response != null && response.success()) {
            JSONObject jsonContent = response.getJsonContent();
            if (jsonContent == null) {
                return null;
            } else if (!jsonContent.optBoolean("success")) {
                return null;
            } else {
                JSONArray breaks = jsonContent.optJSONArray("actual_breaks");
                if (breaks == null) {
                    return null;
                } else {
                    List<Break> result = new ArrayList<>(breaks.length());
                    for (int i = 0; i < breaks.length(); i++) {
                        JSONObject breakItem = breaks.optJSONObject(i);
                        // Non-object entries are skipped, so the list may be shorter than the
                        // array.
                        if (breakItem != null) {
                            result.add(new Break(breakItem));
                        }
                    }
                    return result;
                }
            }
        } else {
            return null;
        }
    }

    @Override
    public void startBreak(long id, double latitude, double longitude, long time, int type) {
        JsonObject json = new JsonObject();
        json.addProperty("actual_start_lat", latitude);
        json.addProperty("actual_start_lng", longitude);
        json.addProperty("actual_start_time", time);
        json.addProperty("type", type);
        // For id 42 this PUTs to /actual_breaks/42; start and end differ only in the actual_start_
        // or actual_end_ key prefix, and no callback is given.
        connectionExecutor.sendAPIPutRequestByQueue(API_BREAKS + "/" + id, json, 0L, null);
    }

    @Override
    public void endBreak(long id, double latitude, double longitude, long time, int type) {
        JsonObject json = new JsonObject();
        json.addProperty("actual_end_lat", latitude);
        json.addProperty("actual_end_lng", longitude);
        json.addProperty("actual_end_time", time);
        json.addProperty("type", type);
        connectionExecutor.sendAPIPutRequestByQueue(API_BREAKS + "/" + id, json, 0L, null);
    }

}

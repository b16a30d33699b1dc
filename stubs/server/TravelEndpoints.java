// Test-time stand-in for the endpoint of the SDK's API server that tells how the user travels: a
// waypoint's ETA (WayPointApiManager.updateEta); the user's activity or transport type
// (ActivityApiManager) is kept by LocationEndpoints. ApiServer hands them the signed-in requests.
package server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.Instant;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import static server.ApiServer.body;
import static server.ApiServer.success;

/** Paths are under the API ("/api"). */
final class TravelEndpoints {

    private static final Pattern ETA = Pattern.compile("/way_points/(\\d+)/update_eta");

    private TravelEndpoints() {
    }

    /** The answer for the caller's session, null when the path is not one of these. */
    static MockResponse answer(Store store, String method, String path, RecordedRequest request, Store.Session session) {
        Matcher eta = ETA.matcher(path);
        if (eta.matches() && "PATCH".equals(method)) return updateEta(store, session.driver.id, Long.parseLong(eta.group(1)), body(request));
        return null;
    }

    /** PATCH /api/way_points/{id}/update_eta {eta: epoch millis}: the waypoint's "eta", as the server writes times. */
    private static MockResponse updateEta(Store store, long driverId, long waypointId, JsonObject body) {
        return store.changeTasks(tasks -> {
            for (JsonObject task : tasks.values()) {
                if (Store.number(task, "user_id") != driverId || !task.has("way_points")) continue;
                for (JsonElement element : task.getAsJsonArray("way_points")) {
                    JsonObject waypoint = element.getAsJsonObject();
                    if (Store.number(waypoint, "id") != waypointId) continue;
                    waypoint.addProperty("eta", Instant.ofEpochMilli(body.get("eta").getAsLong()).toString());
                    return ApiServer.json(200, success());
                }
            }
            JsonObject json = new JsonObject();
            json.addProperty("success", false);
            json.addProperty("message", "no waypoint " + waypointId);
            return ApiServer.json(404, json);
        });
    }


}

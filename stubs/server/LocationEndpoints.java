// Test-time stand-in: the API server's endpoints of a driver's location work during a shift (the
// location history, home, traffic, activity, parking, GPS state and region detection reports of
// ApiManager, UserApiManager, ActivityApiManager, ParkingApiManager and AnalyticsApiManager), and
// the waypoint arrive and leave (WayPointApiManager's checkin and checkout) that the hands-free
// geofences call. Joined to ApiServer's signed-in endpoints; it keeps every report it receives.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.mockwebserver.MockResponse;

public final class LocationEndpoints {

    /** One report as received: the driver, the path under /api and the body. */
    public static final class Report {
        public final long driverId;
        public final String path;
        public final JsonObject body;

        Report(long driverId, String path, JsonObject body) {
            this.driverId = driverId;
            this.path = path;
            this.body = body;
        }
    }

    private static final Set<String> REPORTS = new HashSet<>(Arrays.asList(
            "/user/update_location_history", "/user/got_home", "/user/left_home", "/user/traffic_detected",
            "/user/out_of_traffic", "/user/update_activity", "/user/start_parking", "/user/stop_parking",
            "/analytics/report_region_detection", "/analytics/report_location_event"));
    private static final Pattern WAYPOINT_ACTION = Pattern.compile("/tasks/(\\d+)/way_points/(\\d+)/(checkin|checkout)");

    private final Store store;
    private final List<Report> reports = new ArrayList<>();

    LocationEndpoints(Store store) {
        this.store = store;
    }

    /** The reports received at [path] (e.g. "/user/got_home"), oldest first. */
    public synchronized List<Report> reports(String path) {
        List<Report> found = new ArrayList<>();
        for (Report report : reports) if (report.path.equals(path)) found.add(report);
        return found;
    }

    /** The answer to a signed-in driver's request, or null when it is none of these endpoints. */
    synchronized MockResponse answer(long driverId, String method, String path, JsonObject body) {
        boolean post = "POST".equals(method);
        if (post && REPORTS.contains(path) || "PUT".equals(method) && path.equals("/user/update_mobile_configuration")) {
            reports.add(new Report(driverId, path, body));
            return ok();
        }
        Matcher waypoint = WAYPOINT_ACTION.matcher(path);
        if (post && waypoint.matches()) {
            return waypointAction(driverId, Long.parseLong(waypoint.group(1)), Long.parseLong(waypoint.group(2)),
                    waypoint.group(3), body);
        }
        return null;
    }

    /** checkin and checkout of the driver's own waypoint: its checkin_time / checkout_time, kept in the store. */
    private MockResponse waypointAction(long driverId, long taskId, long wayPointId, String action, JsonObject body) {
        JsonObject task = store.task(taskId);
        if (task == null || Store.number(task, "user_id") != driverId) return ApiServer.json(404, failure("no task " + taskId));
        for (JsonElement element : task.getAsJsonArray("way_points")) {
            JsonObject wayPoint = element.getAsJsonObject();
            if (Store.number(wayPoint, "id") != wayPointId) continue;
            wayPoint.addProperty(action + "_time", Store.now());
            reports.add(new Report(driverId, "/tasks/" + taskId + "/way_points/" + wayPointId + "/" + action, body));
            store.putTask(task);
            JsonObject json = ok(task);
            return ApiServer.json(200, json);
        }
        return ApiServer.json(404, failure("no waypoint " + wayPointId));
    }

    private static MockResponse ok() {
        return ApiServer.json(200, ok(null));
    }

    private static JsonObject ok(JsonObject task) {
        JsonObject json = new JsonObject();
        json.addProperty("success", true);
        if (task != null) json.add("task", task);
        return json;
    }

    private static JsonObject failure(String message) {
        JsonObject json = new JsonObject();
        json.addProperty("success", false);
        json.addProperty("message", message);
        return json;
    }
}

// Test-time stand-in: the API server's endpoints of a driver's location work during a shift (the
// location history, home, traffic, activity, parking, GPS state, beacon and region detection reports
// of ApiManager, UserApiManager, ActivityApiManager, ParkingApiManager and AnalyticsApiManager).
// Joined to ApiServer's signed-in endpoints; it keeps every report it receives.
package server;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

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
            "/analytics/report_region_detection", "/analytics/report_location_event", "/user/update_mobile_configuration",
            "/beacons/report"));

    private final List<Report> reports = new ArrayList<>();


    /** The reports received at [path] (e.g. "/user/got_home"), oldest first. */
    public synchronized List<Report> reports(String path) {
        List<Report> found = new ArrayList<>();
        for (Report report : reports) if (report.path.equals(path)) found.add(report);
        return found;
    }

    /** The answer to a signed-in driver's request, or null when it is none of these endpoints. */
    synchronized MockResponse answer(long driverId, String method, String path, RecordedRequest request) {
        if ("POST".equals(method) && REPORTS.contains(path)) {
            reports.add(new Report(driverId, path, ApiServer.body(request)));
            return ApiServer.json(200, ApiServer.success());
        }
        return null;
    }
}

/*
 * Allows one retry for certain reporting calls. A request qualifies only while its retry count is
 * 0 and its URL ends with one of the listed user, analytics, beacon or diagnostics paths.
 */
package evlaria.connection.http.base;

import evlaria.connection.http.models.WrappedRequest;

/**
 * Matching uses endsWith on the whole URL, so a query string or trailing slash after the path
 * prevents a match.
 */
public class BringgRetryPolicy implements RetryPolicy {

    /*
        The below are the endpoints that should be retried.
     */
    @Override
    public boolean shouldRetry(WrappedRequest request) {
        // Only a request that has not been retried yet gets a retry.
        return request.getRetryCount() == 0 && (request.getUrl().endsWith("/user/update_activity") ||
                request.getUrl().endsWith("/user/update_location_history") ||
                request.getUrl().endsWith("/user/out_of_traffic") ||
                request.getUrl().endsWith("/user/traffic_detected") ||
                request.getUrl().endsWith("/user/client_logs") ||
                request.getUrl().endsWith("/user/update_mobile_configuration") ||
                request.getUrl().endsWith("/analytics/report_region_detection") ||
                request.getUrl().endsWith("/analytics/report_network") ||
                request.getUrl().endsWith("/analytics/report_beacon_events") ||
                request.getUrl().endsWith("/beacons/report") ||
                request.getUrl().endsWith("/diagnostics")
            );
    }
}

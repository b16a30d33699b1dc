/*
 * Allows a retry only for a request not yet retried whose URL ends with one of the listed user,
 * analytics, beacon or diagnostics paths; any other request, or one already retried, is refused.
 */
package evlaria.connection.http.api;

import evlaria.connection.http.base.RetryPolicy;
import evlaria.connection.http.models.WrappedRequest;

public class BringgRetryPolicy implements RetryPolicy {

    /**
     * Matching uses endsWith on the whole URL, so a URL with a query string after the path, such
     * as .../diagnostics?x=1, is not retried.
     */
    @Override
    public boolean shouldRetry(WrappedRequest request) {
        //Only retry requests that were not already retried and target one of the listed paths
        return (request.getRetryCount() == 0 &&
                (request.getUrl().endsWith(ActivityApi.UPDATE_ACTIVITY_API_PATH)
                        || request.getUrl().endsWith("/user/update_location_history")
                        || request.getUrl().endsWith("/user/out_of_traffic")
                        || request.getUrl().endsWith("/user/traffic_detected")
                        || request.getUrl().endsWith("/user/client_logs")
                        || request.getUrl().endsWith("/user/update_mobile_configuration")
                        || request.getUrl().endsWith(AnalyticsApi.PATH_REPORT_REGION_DETECTION)
                        || request.getUrl().endsWith(AnalyticsApi.PATH_REPORT_EVENTS_COUNT)
                        || request.getUrl().endsWith(AnalyticsApi.PATH_REPORT_BEACON_EVENTS_ANALYTICS_API)
                        || request.getUrl().endsWith(AnalyticsApi.PATH_REPORT_BEACON_EVENT_BEACONS_API)
                        || request.getUrl().endsWith("/diagnostics")
                ));
        }
}

package evlaria.models.configuration;

import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * configuration that holds report specific instructions.
 */
public class LocationReportConfiguration {

    /**
     * param names:
     */
    private static final String PARAM_NAME_MAX_IDLE_TIME = "update_location_max_idle_time";
    /**
     * Keys read from the configuration JSON. A renamed key silently falls back to its default,
     * since the opt calls never fail when a key is absent.
     */
    private static final String PARAM_NAME_DISTANCE_THRESHOLD = "distance_threshold";
    private static final String PARAM_NAME_SPEED_THRESHOLD = "speed_threshold";
    private static final String PARAM_NAME_MIN_DISTANCE_TO_REPORT = "min_distance_to_report";
    private static final String PARAM_NAME_MAX_DISTANCE_TO_NOT_REPORT = "max_distance_to_not_report";
    private static final String PARAM_NAME_MIN_TIME_BETWEEN_REPORTS = "min_time_between_updates";
    private static final String PARAM_NAME_MAX_HISTORY_TIME = "max_history_time";

    /**
     * default values:
     */
    public static final long DEFAULT_MAX_TIME_BETWEEN_LOCATION_REPORTS_ALLOWED_MILLIS = TimeUnit.MINUTES.toMillis(4);
    public static final int DEFAULT_LOCATION_REPORT_INTERVAL_MILLIS = 10000;
    private static final int DEFAULT_SPEED_THRESHOLD = 4;
    private static final int DEFAULT_DISTANCE_THRESHOLD_IN_METERS = 15000;
    private static final int DEFAULT_MIN_DISTANCE_BETWEEN_REPORTS = 10;
    private static final int DEFAULT_MAX_DISTANCE_BETWEEN_REPORTS = 100;
    private static final int DEFAULT_MAX_LOCATION_HISTORY_TIME = 300;

    private final long reportsMaxIdleTime;
    private final int distanceThreshold;
    private final int speedThreshold;
    private final int minDistanceForReport;
    private final int maxDistanceForReport;
    private final int minTimeBetweenReports;
    private final int maxLocationHistorySize;

    /**
     * jsonConfiguration must not be null. Each absent key takes its default. All fields are final,
     * so this and the no-arg constructor must each assign every one of them.
     */
    public LocationReportConfiguration(JSONObject jsonConfiguration) {
        // Read as millis. The default is four minutes, 240000.
        reportsMaxIdleTime = jsonConfiguration.optLong(PARAM_NAME_MAX_IDLE_TIME, DEFAULT_MAX_TIME_BETWEEN_LOCATION_REPORTS_ALLOWED_MILLIS);
        // The key "min_time_between_updates" sets the minimum report gap in millis, default 10000.
        minTimeBetweenReports = jsonConfiguration.optInt(PARAM_NAME_MIN_TIME_BETWEEN_REPORTS, DEFAULT_LOCATION_REPORT_INTERVAL_MILLIS);
        distanceThreshold = jsonConfiguration.optInt(PARAM_NAME_DISTANCE_THRESHOLD, DEFAULT_DISTANCE_THRESHOLD_IN_METERS);
        speedThreshold = jsonConfiguration.optInt(PARAM_NAME_SPEED_THRESHOLD, DEFAULT_SPEED_THRESHOLD);
        minDistanceForReport = jsonConfiguration.optInt(PARAM_NAME_MIN_DISTANCE_TO_REPORT, DEFAULT_MIN_DISTANCE_BETWEEN_REPORTS);
        maxDistanceForReport = jsonConfiguration.optInt(PARAM_NAME_MAX_DISTANCE_TO_NOT_REPORT, DEFAULT_MAX_DISTANCE_BETWEEN_REPORTS);

        // The JSON history time is in seconds, so 300 becomes 300000 millis. Dividing by the
        // default location request interval turns the time window into an entry count, and integer
        // division drops any remainder.
        int maxLocationHistoryTimeProperty = jsonConfiguration.optInt(PARAM_NAME_MAX_HISTORY_TIME, DEFAULT_MAX_LOCATION_HISTORY_TIME);
        int maxLocationHistoryTimeMillis = maxLocationHistoryTimeProperty * 1000;

        maxLocationHistorySize = (int) (maxLocationHistoryTimeMillis / LocationFrequencyConfig.LOCATION_REQUEST_DEFAULT_INTERVAL_MILLIS);
    }

    /**
     * Uses defaults only. The history size must be computed exactly as in the JSON constructor so
     * both paths agree.
     */
    public LocationReportConfiguration() {
        reportsMaxIdleTime = DEFAULT_MAX_TIME_BETWEEN_LOCATION_REPORTS_ALLOWED_MILLIS;
        minTimeBetweenReports = DEFAULT_LOCATION_REPORT_INTERVAL_MILLIS;
        distanceThreshold = DEFAULT_DISTANCE_THRESHOLD_IN_METERS;
        speedThreshold = DEFAULT_SPEED_THRESHOLD;
        minDistanceForReport = DEFAULT_MIN_DISTANCE_BETWEEN_REPORTS;
        maxDistanceForReport = DEFAULT_MAX_DISTANCE_BETWEEN_REPORTS;
        int maxLocationHistoryTimeMillis = DEFAULT_MAX_LOCATION_HISTORY_TIME * 1000;

        maxLocationHistorySize = (int) (maxLocationHistoryTimeMillis / LocationFrequencyConfig.LOCATION_REQUEST_DEFAULT_INTERVAL_MILLIS);

    }

    /**
     * @return the number of millis after which a location report is sent even without a new report trigger.
     */
    public long getReportsMaxIdleTime() {
        return reportsMaxIdleTime;
    }


    /**
     * @return the distance threshold for deciding what is a valid full location fix from a light fix.
     */
    public int getDistanceThreshold() {
        return distanceThreshold;
    }

    /**
     * @return the speed threshold for deciding what is a moving user vs a non-moving user.
     */
    public int getSpeedThreshold() {
        return speedThreshold;
    }

    /**
     * @return minimum distance between the reported locations.
     */
    public int getMinDistanceForReport() {
        return minDistanceForReport;
    }

    /**
     * @return Greatest distance accepted between the reported locations.
     */
    public int getMaxDistanceForReport() {
        return maxDistanceForReport;
    }

    /**
     * @return minimum time in millis between the reported locations.
     */
    public int getMinTimeBetweenReports() {
        return minTimeBetweenReports;
    }

    /**
     * @return size of capped collection to hold location updates.
     */
    public int getMaxLocationHistorySize() {
        return maxLocationHistorySize;
    }
}

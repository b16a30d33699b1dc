/*
 * Holds location update intervals in milliseconds keyed by an integer driver status, built either
 * from fixed defaults or from a JSON object whose keys are status names (or "default") and whose
 * values are seconds. parseIntervals turns names into status codes and stores the two reserved
 * keys below for a fallback interval and for the smallest interval seen.
 * getUpdateIntervalMillisForStatus reads a status entry and, if there is none, falls back to the
 * "default" entry.
 */
package evlaria.models.configuration;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Configuration for the location update intervals (according to the current driver status).
 */
public class LocationUpdateConfiguration {

    /**
     * Both reserved keys sit at the bottom of the int range, far from the status codes used here
     * (-2 to 8), so they never clash with a status entry.
     */
    public static final int FASTEST_INTERVAL_STATUS_MAP_KEY = Integer.MIN_VALUE;
    public static final int DEFAULT_INTERVAL_STATUS_MAP_KEY = FASTEST_INTERVAL_STATUS_MAP_KEY + 1;

    private static final String JSON_KEY_DEFAULT_TIME_INTERVAL = "default";

    private static final String STATUS_FREE_KEY = "Free";
    private static final String STATUS_ASSIGNED_KEY = "Assigned";
    private static final String STATUS_STARTED_KEY = "Started";
    private static final String STATUS_CHECKED_IN_KEY = "Checked-In";
    private static final String STATUS_DONE_KEY = "Done";
    private static final String STATUS_ACCEPTED_KEY = "Accepted";
    private static final String STATUS_CANCELED_KEY = "Canceled";
    private static final String STATUS_REJECTED_KEY = "Rejected";
    private static final String STATUS_LATE_KEY = "Late";

    private static final long DEFAULT_FREE_INTERVAL = TimeUnit.MINUTES.toMillis(1);
    private static final long DEFAULT_ACCEPTED_INTERVAL = TimeUnit.SECONDS.toMillis(40);
    private static final long DEFAULT_ASSIGNED_INTERVAL = TimeUnit.SECONDS.toMillis(40);
    private static final long DEFAULT_STARTED_INTERVAL = TimeUnit.SECONDS.toMillis(10);
    private static final long DEFAULT_CHECKED_IN_INTERVAL = TimeUnit.MINUTES.toMillis(2);
    private static final long DEFAULT_LATE_INTERVAL = TimeUnit.SECONDS.toMillis(10);

    @NonNull
    private final Map<Integer, Long> intervals;

    public LocationUpdateConfiguration() {
        // The default map has no fastest or "default" entry, so on this path
        // getFastestIntervalMillis returns null and unknown statuses get null.
        intervals = createDefaultIntervals();
    }

    public LocationUpdateConfiguration(@Nullable JSONObject jsonLocationUpdateIntervals) {
        intervals = parseIntervals(jsonLocationUpdateIntervals);
    }

    @NonNull
    public static Map<Integer, Long> createDefaultIntervals() {
        Map<Integer, Long> retMap = new HashMap<>();
        retMap.put(0, DEFAULT_FREE_INTERVAL);
        retMap.put(6, DEFAULT_ACCEPTED_INTERVAL);
        retMap.put(1, DEFAULT_ASSIGNED_INTERVAL);
        retMap.put(2, DEFAULT_STARTED_INTERVAL);
        retMap.put(3, DEFAULT_CHECKED_IN_INTERVAL);
        retMap.put(-2, DEFAULT_LATE_INTERVAL);
        return retMap;
    }

    @Nullable
    public Long getFastestIntervalMillis() {
        return intervals.get(FASTEST_INTERVAL_STATUS_MAP_KEY);
    }

    @VisibleForTesting(otherwise=VisibleForTesting.PACKAGE_PRIVATE)
    @Nullable
    public Long getUpdateIntervalMillisForStatus(int driverStatus) {
        // Map.get gives null both for an absent key and for a key stored with a null value, and
        // either case falls through to the "default" entry, which may itself be absent.
        Long intervalMillis = intervals.get(driverStatus);
        if (intervalMillis == null) {
            intervalMillis = intervals.get(DEFAULT_INTERVAL_STATUS_MAP_KEY);
        }
        return intervalMillis;
    }

    @NonNull
    public Map<Integer, Long> getIntervals(){
        return intervals;
    }

    @NonNull
    public final Map<Integer,Long> parseIntervals(@Nullable JSONObject jsonLocationUpdateIntervals) {
        Map<Integer,Long> intervalsMap = new HashMap<>();

        // A null object yields an empty map, with no fastest, default or Assigned entry.
        if (jsonLocationUpdateIntervals == null) {
            return intervalsMap;
        }

        // Fastest Interval
        long minInterval = Long.MAX_VALUE;

        // Iterate intervals
        Iterator<String> intervalKeyIterator = jsonLocationUpdateIntervals.keys();
        while (intervalKeyIterator.hasNext()) {
            String key = intervalKeyIterator.next();
            // Values that are not numbers read as -1 and, like zero or negative values, are
            // skipped entirely and never count toward the fastest interval.
            int intervalSec = jsonLocationUpdateIntervals.optInt(key,-1);
            if (intervalSec <= 0) {
                continue;
            }
            long intervalMillis = TimeUnit.SECONDS.toMillis(intervalSec);
            if (JSON_KEY_DEFAULT_TIME_INTERVAL.equals(key)) {
                intervalsMap.put(DEFAULT_INTERVAL_STATUS_MAP_KEY,intervalMillis);
            } else {
                Integer statusIntervalKey;
                switch (key) {
                    case STATUS_FREE_KEY: {
                        statusIntervalKey = 0;
                        break;
                    }
                    case STATUS_ACCEPTED_KEY: {
                        statusIntervalKey = 6;
                        break;
                    }
                    case STATUS_ASSIGNED_KEY: {
                        statusIntervalKey = 1;
                        break;
                    }
                    case STATUS_STARTED_KEY: {
                        statusIntervalKey = 2;
                        break;
                    }
                    case STATUS_CHECKED_IN_KEY: {
                        statusIntervalKey = 3;
                        break;
                    }
                    case STATUS_CANCELED_KEY: {
                        statusIntervalKey = 7;
                        break;
                    }
                    case STATUS_REJECTED_KEY: {
                        statusIntervalKey = 8;
                        break;
                    }
                    case STATUS_DONE_KEY: {
                        statusIntervalKey = 4;
                        break;
                    }
                    case STATUS_LATE_KEY: {
                        statusIntervalKey = -2;
                        break;
                    }
                    default: {
                        // Unknown status names are not stored but still reach the minimum check
                        // below, as does the "default" key.
                        statusIntervalKey = -1;
                    }
                }
                if (statusIntervalKey != -1) {
                    intervalsMap.put(statusIntervalKey,intervalMillis);
                }
            }

            // Current interval lower then the min interval ?
            if (intervalMillis < minInterval) {
                // Example: {"Free":60,"Started":10,"Other":5} stores 0 to 60000 and 2 to 10000,
                // while the fastest interval becomes 5000 from the unknown key.
                minInterval = intervalMillis;
            }
        }

        // Set the minimum interval as fastest
        if (minInterval < Long.MAX_VALUE) {
            intervalsMap.put(FASTEST_INTERVAL_STATUS_MAP_KEY, minInterval);
        }

        // Assigned falls back to the Accepted interval when not configured
        if (intervalsMap.get(1) == null) {
            // Runs after the loop, so a configured Assigned value wins whatever the key order; if
            // Accepted is also absent, the entry for 1 holds null and lookups for that status fall
            // through to "default".
            intervalsMap.put(1, intervalsMap.get(6));
        }
        // The parsed map is read-only, so on this path callers of getIntervals cannot change it.
        return Collections.unmodifiableMap(intervalsMap);
    }

}

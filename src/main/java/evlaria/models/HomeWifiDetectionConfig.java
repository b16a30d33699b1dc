/*
 * Holds the tuning values for Wi-Fi based place learning and detection. They are read once from an
 * optional JSON object and then exposed read-only through the WifiDetectionConfig getters. With no
 * JSON, the constructor takes every built-in default. Otherwise it reads each key named by a
 * PARAM_NAME constant and falls back to the matching default when that key is missing. Percent
 * inputs are stored as fractions, and got-home detection is reported on only when a non-empty
 * network name regex was also supplied. All fields are final, so an instance does not change after
 * construction.
 */
package evlaria.models;

import android.text.TextUtils;

import androidx.annotation.Nullable;

import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class HomeWifiDetectionConfig implements WifiDetectionConfig {
    /**
     * Fallback values, in milliseconds for the time limits. They are used for the whole config
     * when no JSON is given and per key when a key is missing; for example, the place learning
     * interval defaults to 20000 ms and learned places expire after 180000 ms.
     */
    public static final boolean DEFAULT_WIFI_DETECTION_ENABLED                                = true;
    public static final long    DEFAULT_MAX_TIME_SINCE_NETWORK_WAS_SEEN_TO_CONSIDER_AS_PLACE_RELATED_FOR_LEARNING  = TimeUnit.MINUTES.toMillis(1);
    public static final long    DEFAULT_MAX_TIME_SINCE_LAST_SEEN_NETWORK_TO_CONSIDER_FOR_RESULT = TimeUnit.MINUTES.toMillis(1);
    public static final long    DEFAULT_MAX_TIME_SINCE_LAST_SEEN_CONNECTED_TO_NETWORK_TO_CONSIDER_STILL_CONNECTED_FOR_RESULT = TimeUnit.SECONDS.toMillis(30);
    /**
     * Percent defaults are whole numbers; the constructor divides them by 100, so 50 becomes 0.5f
     * and 20 becomes 0.2f.
     */
    public static final int     DEFAULT_MIN_IN_RANGE_NETWORKS_FOR_IN_RANGE_DETECTION          = 2;
    public static final int     DEFAULT_MAX_NETWORK_LEVEL_DIFFERENCE_IN_PERCENT               = 50;
    public static final int     DEFAULT_RATIO_BETWEEN_MAX_TIMES_SEEN_NETWORK_TO_VALID_TIMES_SEEN_NETWORK_IN_PERCENT = 20;
    public static final long    DEFAULT_TIME_BETWEEN_PLACE_LEARNING_INTERVAL_MILLIS = TimeUnit.SECONDS.toMillis(20);
    public static final long    DEFAULT_LEARN_PLACE_EXPIRATION_TIME_MILLIS = TimeUnit.MINUTES.toMillis(3);
    public static final boolean DEFAULT_USE_WIFI_TO_DETECT_GOT_HOME = false;
    public static final long    DEFAULT_TIME_BETWEEN_GOT_HOME_DETECTION_INTERVAL = TimeUnit.SECONDS.toMillis(10);
    /**
     * JSON keys read by the constructor; each key's text differs from its constant's name, so
     * renaming a constant leaves the expected JSON unchanged, but editing one of these strings
     * does not.
     */
    public static final String PARAM_NAME_WIFI_DETECTION_ENABLED = "enable_detection";
    public static final String PARAM_NAME_MAX_TIME_SINCE_NETWORK_WAS_SEEN_TO_CONSIDER_AS_PLACE_RELATED_FOR_DETECTION = "valid_time_diff_ms_for_learning";
    public static final String PARAM_NAME_MAX_TIME_SINCE_LAST_SEEN_NETWORK_TO_CONSIDER_FOR_RESULT = "valid_time_diff_ms_for_detection_result";
    public static final String PARAM_NAME_TIME_SINCE_LAST_SEEN_CONNECTED_TO_NETWORK_TO_CONSIDER_STILL_CONNECTED_FOR_RESULT = "connected_network_threshold_time_ms";
    public static final String PARAM_NAME_MIN_IN_RANGE_NETWORKS_FOR_IN_RANGE_DETECTION = "min_found_in_range_for_detection";
    public static final String PARAM_NAME_MAX_NETWORK_LEVEL_DIFFERENCE_IN_PERCENT = "max_level_diff_percent_for_detection";
    public static final String PARAM_NAME_RATIO_BETWEEN_MAX_TIMES_SEEN_NETWORK_TO_VALID_TIMES_SEEN_NETWORK_IN_PERCENT = "min_valid_seen_ratio_for_detection";
    public static final String PARAM_NAME_TIME_BETWEEN_PLACE_LEARNING_INTERVAL_MILLIS = "time_between_place_learning_interval_millis";
    public static final String PARAM_NAME_LEARN_PLACE_EXPIRATION_TIME_MILLIS = "learn_place_expiration_time_millis";
    public static final String PARAM_NAME_NETWORK_NAME_REGEX = "network_name_regex";
    public static final String PARAM_NAME_USE_WIFI_TO_DETECT_GOT_HOME = "use_wifi_to_detect_got_home";
    public static final String PARAM_NAME_TIME_BETWEEN_GOT_HOME_DETECTION_INTERVAL = "time_between_got_home_detection_interval_millis";
    private final boolean useWifiDetection;
    private final long    maxTimeDiffToConsiderAsPlaceNetworkForLearning;
    private final long    maxTimeMillisSinceLastSeenToConsiderValid;
    private final long    maxTimeFromLastWifiConnection;
    private final long    timeBetweenPlaceLearningInterval;
    private final long    learnPlaceExpirationTime;
    private final int     minInRangeNetworksForInRangeDetection;
    /**
     * Despite the InPercent names, these two hold fractions on a 0 to 1 scale for the defaults and
     * for any input from 0 to 100.
     */
    private final float   maxWifiNetworkLevelDiffInPercent;
    private final float   timesSeenMinValueRatioInPercent;
    /**
     * When no regex is configured, this holds an empty string rather than a regex, and
     * useWifiToDetectGotHome treats that as not configured.
     */
    @Nullable
    private final String  networkNameRegex;
    private final boolean useWifiToDetectGotHome;
    private final long timeBetweenGotHomeDetectionInterval;

    /**
     * A null argument is allowed and yields an all-defaults config; with JSON, a present key
     * overrides only its own field.
     */
    public HomeWifiDetectionConfig(@Nullable JSONObject json) {
        if (json == null) {
            useWifiDetection = DEFAULT_WIFI_DETECTION_ENABLED;
            maxTimeDiffToConsiderAsPlaceNetworkForLearning = DEFAULT_MAX_TIME_SINCE_NETWORK_WAS_SEEN_TO_CONSIDER_AS_PLACE_RELATED_FOR_LEARNING;
            maxTimeMillisSinceLastSeenToConsiderValid = DEFAULT_MAX_TIME_SINCE_NETWORK_WAS_SEEN_TO_CONSIDER_AS_PLACE_RELATED_FOR_LEARNING;
            timeBetweenPlaceLearningInterval = DEFAULT_TIME_BETWEEN_PLACE_LEARNING_INTERVAL_MILLIS;
            learnPlaceExpirationTime = DEFAULT_LEARN_PLACE_EXPIRATION_TIME_MILLIS;
            maxTimeFromLastWifiConnection = DEFAULT_MAX_TIME_SINCE_LAST_SEEN_CONNECTED_TO_NETWORK_TO_CONSIDER_STILL_CONNECTED_FOR_RESULT;
            minInRangeNetworksForInRangeDetection = DEFAULT_MIN_IN_RANGE_NETWORKS_FOR_IN_RANGE_DETECTION;
            // Float division by 100f keeps the fraction; integer division would turn 50 into 0.
            maxWifiNetworkLevelDiffInPercent = DEFAULT_MAX_NETWORK_LEVEL_DIFFERENCE_IN_PERCENT / 100f;
            timesSeenMinValueRatioInPercent = DEFAULT_RATIO_BETWEEN_MAX_TIMES_SEEN_NETWORK_TO_VALID_TIMES_SEEN_NETWORK_IN_PERCENT / 100f;
            // With no JSON there is no regex, so useWifiToDetectGotHome reports false here
            // regardless of DEFAULT_USE_WIFI_TO_DETECT_GOT_HOME.
            networkNameRegex = "";
            useWifiToDetectGotHome = DEFAULT_USE_WIFI_TO_DETECT_GOT_HOME;
            timeBetweenGotHomeDetectionInterval = DEFAULT_TIME_BETWEEN_GOT_HOME_DETECTION_INTERVAL;
        } else {
            useWifiDetection = json.optBoolean(PARAM_NAME_WIFI_DETECTION_ENABLED, DEFAULT_WIFI_DETECTION_ENABLED);
            maxTimeDiffToConsiderAsPlaceNetworkForLearning = json.optLong(PARAM_NAME_MAX_TIME_SINCE_NETWORK_WAS_SEEN_TO_CONSIDER_AS_PLACE_RELATED_FOR_DETECTION, DEFAULT_MAX_TIME_SINCE_NETWORK_WAS_SEEN_TO_CONSIDER_AS_PLACE_RELATED_FOR_LEARNING);
            maxTimeMillisSinceLastSeenToConsiderValid = json.optLong(PARAM_NAME_MAX_TIME_SINCE_LAST_SEEN_NETWORK_TO_CONSIDER_FOR_RESULT, DEFAULT_MAX_TIME_SINCE_LAST_SEEN_NETWORK_TO_CONSIDER_FOR_RESULT);
            maxTimeFromLastWifiConnection = json.optLong(PARAM_NAME_TIME_SINCE_LAST_SEEN_CONNECTED_TO_NETWORK_TO_CONSIDER_STILL_CONNECTED_FOR_RESULT, DEFAULT_MAX_TIME_SINCE_LAST_SEEN_CONNECTED_TO_NETWORK_TO_CONSIDER_STILL_CONNECTED_FOR_RESULT);
            timeBetweenPlaceLearningInterval = json.optLong(PARAM_NAME_TIME_BETWEEN_PLACE_LEARNING_INTERVAL_MILLIS, DEFAULT_TIME_BETWEEN_PLACE_LEARNING_INTERVAL_MILLIS);
            learnPlaceExpirationTime = json.optLong(PARAM_NAME_LEARN_PLACE_EXPIRATION_TIME_MILLIS, DEFAULT_LEARN_PLACE_EXPIRATION_TIME_MILLIS);
            minInRangeNetworksForInRangeDetection = json.optInt(PARAM_NAME_MIN_IN_RANGE_NETWORKS_FOR_IN_RANGE_DETECTION, DEFAULT_MIN_IN_RANGE_NETWORKS_FOR_IN_RANGE_DETECTION);
            // optInt reads a whole percent and the division converts it, so a configured 75 is
            // stored as 0.75f and 33 as 0.33f.
            maxWifiNetworkLevelDiffInPercent = json.optInt(PARAM_NAME_MAX_NETWORK_LEVEL_DIFFERENCE_IN_PERCENT, DEFAULT_MAX_NETWORK_LEVEL_DIFFERENCE_IN_PERCENT) / 100f;
            timesSeenMinValueRatioInPercent = json.optInt(PARAM_NAME_RATIO_BETWEEN_MAX_TIMES_SEEN_NETWORK_TO_VALID_TIMES_SEEN_NETWORK_IN_PERCENT, DEFAULT_RATIO_BETWEEN_MAX_TIMES_SEEN_NETWORK_TO_VALID_TIMES_SEEN_NETWORK_IN_PERCENT) / 100f;
            // optString without a fallback yields an empty string when the key is absent, which
            // keeps the got-home check below off.
            networkNameRegex = json.optString(PARAM_NAME_NETWORK_NAME_REGEX);
            useWifiToDetectGotHome = json.optBoolean(PARAM_NAME_USE_WIFI_TO_DETECT_GOT_HOME, DEFAULT_USE_WIFI_TO_DETECT_GOT_HOME);
            timeBetweenGotHomeDetectionInterval = json.optLong(PARAM_NAME_TIME_BETWEEN_GOT_HOME_DETECTION_INTERVAL, DEFAULT_TIME_BETWEEN_GOT_HOME_DETECTION_INTERVAL);
        }
    }

    @Override
    public boolean useWifiDetection() {
        return useWifiDetection;
    }

    @Override
    public long getMaxTimeDiffToConsiderAsPlaceNetworkForLearning() {
        return maxTimeDiffToConsiderAsPlaceNetworkForLearning;
    }

    @Override
    public long getMaxTimeMillisSinceLastSeenToConsiderValid() {
        return maxTimeMillisSinceLastSeenToConsiderValid;
    }

    @Override
    public long getTimeBetweenPlaceLearningInterval() {
        return timeBetweenPlaceLearningInterval;
    }

    @Override
    public long getLearnPlaceExpirationTime() {
        return learnPlaceExpirationTime;
    }

    @Override
    public long getMaxTimeFromLastWifiConnection() {
        return maxTimeFromLastWifiConnection;
    }

    @Override
    public int getMinInRangeNetworksForInRangeDetection() {
        return minInRangeNetworksForInRangeDetection;
    }

    /**
     * Returns the stored fraction, for example 0.5f for the default 50 percent, not a value from 0
     * to 100.
     */
    @Override
    public float getMaxWifiNetworkLevelDiffInPercent() {
        return maxWifiNetworkLevelDiffInPercent;
    }

    /**
     * Also a fraction: the default 20 percent comes back as 0.2f.
     */
    @Override
    public float getTimesSeenMinValueRatioInPercent() {
        return timesSeenMinValueRatioInPercent;
    }

    /**
     * Returns the raw configured string, empty when the key was missing; it is not compiled or
     * validated here.
     */
    @Override
    @Nullable
    public String getNetworkNameRegex() {
        return networkNameRegex;
    }

    /**
     * Both the flag and a non-empty regex are needed, so a config with the flag true but no
     * network_name_regex key returns false. TextUtils.isEmpty also treats null as empty.
     */
    @Override
    public boolean useWifiToDetectGotHome() {
        return useWifiToDetectGotHome && !TextUtils.isEmpty(networkNameRegex);
    }

    /**
     * Returned as configured even when useWifiToDetectGotHome is false; defaults to 10000 ms.
     */
    @Override
    public long getTimeBetweenGotHomeDetectionInterval() {
        return timeBetweenGotHomeDetectionInterval;
    }
}

/*
 * Stores clustering settings read once from JSON: on/off, radius, cluster type, a time threshold
 * in seconds, and three flags for list hiding, mandatory finish and task display. A null JSON,
 * which the no-arg constructor passes, gives all defaults. Otherwise each key falls back to its
 * default on its own. All fields are final, and the threshold is exposed only in milliseconds.
 */
package evlaria.models.configuration;

import androidx.annotation.Nullable;

import org.json.JSONObject;

public class ClusterMode {

    private static final String PARAM_KEY_ENABLED = "enabled";

    private static final String PARAM_KEY_RADIUS = "radius";
    private static final String PARAM_TIME_THRESHOLD = "scheduled_at_time_threshold";

    private static final String PARAM_KEY_CLUSTER_TYPE = "type";
    private static final String PARAM_KEY_MANDATORY_CLUSTER_FINISH = "mandatory_cluster_finish";
    private static final String PARAM_KEY_HIDE_LIST = "hide_list_on_cluster";
    public static final String PARAM_DISPLAY_CLUSTER_AS_TASK = "display_cluster_as_task";


    /**
     * These are the expected values for the "type" key. The constructor does not validate them, so
     * getType can return other integers.
     */
    public static final int CLUSTER_TYPE_WAY_POINT = 1;
    public static final int CLUSTER_TYPE_INVENTORY_PICKUP = 2;
    public static final int CLUSTER_TYPE_INVENTORY_DROP_OFF = 3;
    public static final int CLUSTER_TYPE_INVENTORY_PICKUP_DROP_OFF = 4;

    private static final boolean DEFAULT_PICKUP_MODE_STATE = false;
    private static final int DEFAULT_CLUSTER_RADIUS = 500;
    private static final int DEFAULT_CLUSTER_TIME_THRESHOLD_SECONDS = 10;

    private static final int DEFAULT_PICKUP_MODE_CLUSTER_TYPE = CLUSTER_TYPE_WAY_POINT;
    private static final boolean DEFAULT_MANDATORY_CLUSTER_FINISH = false;
    private static final boolean DEFAULT_HIDE_LIST = true;
    public static final boolean DEFAULT_DISPLAY_CLUSTER_AS_TASK = false;

    /**
     * PICKUP is 1 and DROP_OFF is 1 << 4 = 16, two distinct bits, so OR-ing them gives 17. NONE is
     * 0.
     */
    public static final int PICKUP = 1;
    public static final int DROP_OFF = PICKUP << 4;
    public static final int NONE = 0;
    public static final int MIN_CLUSTER_SIZE = 2;

    private final boolean on;
    private final int radius;

    private final int type;

    private final int clusterTimeThresholdSeconds;
    private final boolean mandatoryClusterFinish;

    private final boolean hideListOnCluster;

    private final boolean shouldDisplayClusterAsTask;

    /**
     * Because every field is final, each branch must assign all seven fields exactly once; the
     * order of the assignments does not matter.
     */
    public ClusterMode(@Nullable JSONObject jsonObject) {
        if (jsonObject == null) {
            this.on = DEFAULT_PICKUP_MODE_STATE;
            radius = DEFAULT_CLUSTER_RADIUS;
            type = DEFAULT_PICKUP_MODE_CLUSTER_TYPE;
            mandatoryClusterFinish = DEFAULT_MANDATORY_CLUSTER_FINISH;
            hideListOnCluster = DEFAULT_HIDE_LIST;
            shouldDisplayClusterAsTask = DEFAULT_DISPLAY_CLUSTER_AS_TASK;
            clusterTimeThresholdSeconds = DEFAULT_CLUSTER_TIME_THRESHOLD_SECONDS;
        } else {
            // A key that is missing or has the wrong type falls back to its own default only, so
            // {"enabled": true} turns clustering on with radius 500 and a threshold of 10 s.
            on = jsonObject.optBoolean(PARAM_KEY_ENABLED, DEFAULT_PICKUP_MODE_STATE);
            radius = jsonObject.optInt(PARAM_KEY_RADIUS, DEFAULT_CLUSTER_RADIUS);
            clusterTimeThresholdSeconds = jsonObject.optInt(PARAM_TIME_THRESHOLD, DEFAULT_CLUSTER_TIME_THRESHOLD_SECONDS);
            type = jsonObject.optInt(PARAM_KEY_CLUSTER_TYPE, DEFAULT_PICKUP_MODE_CLUSTER_TYPE);
            hideListOnCluster = jsonObject.optBoolean(PARAM_KEY_HIDE_LIST, DEFAULT_HIDE_LIST);
            mandatoryClusterFinish = jsonObject.optBoolean(PARAM_KEY_MANDATORY_CLUSTER_FINISH, DEFAULT_MANDATORY_CLUSTER_FINISH);
            shouldDisplayClusterAsTask = jsonObject.optBoolean(PARAM_DISPLAY_CLUSTER_AS_TASK, DEFAULT_DISPLAY_CLUSTER_AS_TASK);
        }
    }

    public ClusterMode() {
        // Delegates to the null branch, so the no-arg and null-JSON defaults cannot drift apart.
        this(null);
    }

    public boolean isOn() {
        return on;
    }

    public int getType() {
        return type;
    }

    public int getRadius() {
        return radius;
    }

    public long getClusterTimeThresholdMillis() {
        // The 1000L multiplier makes the product a long. The default 10 gives 10000 ms, and a
        // threshold of 3,000,000 s gives 3,000,000,000 ms without the int overflow an int product
        // would cause.
        return clusterTimeThresholdSeconds * 1000L;
    }

    public boolean isMandatoryClusterFinish() {
        return mandatoryClusterFinish;
    }

    public boolean isHideListOnCluster() {
        return hideListOnCluster;
    }

    public boolean isDisplayClusterAsTask() {
        return shouldDisplayClusterAsTask;
    }
}

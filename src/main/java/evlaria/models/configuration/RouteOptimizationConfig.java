package evlaria.models.configuration;

import androidx.annotation.NonNull;

import org.json.JSONObject;

/**
 * optimization config params.
 */
public class RouteOptimizationConfig {

    public static final int TYPE_INTERNAL = 2;
    public static final boolean DEFAULT_ENABLED = false;
    public static final int DEFAULT_WAY_POINTS_ALLOWED_MID_WAY = 8;
    public static final int DEFAULT_TYPE = TYPE_INTERNAL;


    public static final String PARAM_NAME_ALLOW_ROUTE_OPTIMIZATION = "allow_route_optimization";
    public static final String PARAM_NAME_ALLOWED_POINTS = "max_optimization_points_via_engine";
    public static final String PARAM_NAME_TYPE = "route_optimization_type";


    /**
     * true - mean the route optimization is allowed.
     */
    private final boolean enabled;

    /**
     * max amount of way points a task can have and be sent to optimisation.
     */
    private final int wayPointAllowedMidWay;

    /**
     * total number of way points a tasks can have and be sent to optimisation
     * (one more than {@link #wayPointAllowedMidWay}).
     */
    private final int maxTasksAllowedTotal;

    /**
     * route optimization type:
     */
    private int type;

    /**
     * Absent keys take the DEFAULT_ values. json must not be null.
     */
    public RouteOptimizationConfig(@NonNull JSONObject json) {
        enabled = json.optBoolean(PARAM_NAME_ALLOW_ROUTE_OPTIMIZATION, DEFAULT_ENABLED);
        wayPointAllowedMidWay = json.optInt(PARAM_NAME_ALLOWED_POINTS, DEFAULT_WAY_POINTS_ALLOWED_MID_WAY);
        // Defaults to TYPE_INTERNAL (2) when the key is absent.
        type = json.optInt(PARAM_NAME_TYPE, DEFAULT_TYPE);
        // The total counts one point beyond the mid-way ones, so 8 allowed mid-way gives 9.
        maxTasksAllowedTotal = wayPointAllowedMidWay + 1;
    }

    public RouteOptimizationConfig() {
        enabled = DEFAULT_ENABLED;
        wayPointAllowedMidWay = DEFAULT_WAY_POINTS_ALLOWED_MID_WAY;
        type = DEFAULT_TYPE;
        // Must keep the same +1 rule as the JSON constructor.
        maxTasksAllowedTotal = DEFAULT_WAY_POINTS_ALLOWED_MID_WAY + 1;
    }


    /**
     * get the max amount of way points a task can have and be sent to optimisation.
     */
    public int getWayPointAllowedMidWay() {
        return wayPointAllowedMidWay;
    }

    /**
     * get total number of way points a tasks can have and be sent to optimisation (one more than {@link #getWayPointAllowedMidWay()}).
     */
    public int getMaxTasksAllowedTotal() {
        return maxTasksAllowedTotal;
    }

    /**
     *
     * @return true - mean the route optimization is allowed.
     * false - otherwise.
     */
    public boolean isEnabled() {
        return enabled;
    }


    /**
     * get which algorithm will be used in the route optimization.
     */
    public int getType() {
        return type;
    }



}

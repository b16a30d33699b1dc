/*
 * Turns a route-optimization response into a status code and a map of steps keyed by task id. The
 * JSON constructor reads status_code and then passes the tasks_info object to TaskRouteInfo, which
 * builds one Step per key. If that parsing fails, the status becomes RESULT_FAILED_PARSING_ERROR
 * instead. The int constructor carries only a status, so getTaskRouteInfo returns null for it.
 */
package evlaria.routeoptimization;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class RouteOptimizationResult {

    public static final int RESULT_SUCCESS = 0;
    public static final int RESULT_FAILED_NO_ACCEPTED_TASKS = 1;
    public static final int RESULT_FAILED_ONLY_ONE_TASK = 2;
    public static final int RESULT_FAILED_OVER_QUOTA = 3;
    public static final int RESULT_IN_PROGRESS = 4;
    public static final int RESULT_FAILED_NO_RESULT = 5;
    public static final int RESULT_FAILED_SERVICE_UNAVAILABLE = 6;

    public static final int RESULT_FAILED_CONNECTION_ERROR = -1;
    public static final int RESULT_FAILED_UNKNOWN_ERROR = 100;
    public static final int RESULT_FAILED_PARSING_ERROR = 200;

    public int statusCode;
    public TaskRouteInfo taskRouteInfo;

    public RouteOptimizationResult(int errorStatus) {
        statusCode = errorStatus;
    }

    public RouteOptimizationResult(JSONObject routeOptimizationResult) {
        if (routeOptimizationResult == null) {
            statusCode = RESULT_FAILED_UNKNOWN_ERROR;
            return;
        }

        // A missing or non-numeric status_code falls back to RESULT_FAILED_UNKNOWN_ERROR, which is
        // 100.
        statusCode = routeOptimizationResult.optInt("status_code", RESULT_FAILED_UNKNOWN_ERROR);

        JSONObject tasksInfo = routeOptimizationResult.optJSONObject("tasks_info");
        if (tasksInfo != null) {
            try {
                // A key that is not a number, or a value that is not an object, throws before the
                // assignment. taskRouteInfo then stays null and the status becomes 200 whatever
                // status_code said. For example, {"abc":{}} gives status 200 and no map.
                taskRouteInfo = new TaskRouteInfo(tasksInfo);
            } catch (JSONException | NumberFormatException e) {
                e.printStackTrace();
                statusCode = RESULT_FAILED_PARSING_ERROR;
            }
        }
    }

    public int getResultStatus() {
        return statusCode;
    }

    public HashMap<Long, Step> getTaskRouteInfo() {
        return taskRouteInfo != null ? taskRouteInfo.stepInfoByTaskId : null;
    }

    public static class TaskRouteInfo {
        public final HashMap<Long, Step> stepInfoByTaskId = new HashMap<>();

        /**
         * Each key is a task id written as decimal text. {"42":{"eta":100,"etl":200,"priority":1}}
         * maps 42L to a Step holding 100, 200 and 1. A null object gives an empty map.
         */
        public TaskRouteInfo(JSONObject routeResult) throws JSONException {
            if (routeResult == null) return;

            @SuppressWarnings("ConstantConditions")
            Iterator<String> iter = routeResult.keys();
            while (iter.hasNext()) {
                String key = iter.next();
                JSONObject stepInfo = routeResult.getJSONObject(key);
                stepInfoByTaskId.put(Long.valueOf(key), new Step(stepInfo));
            }
        }
    }

    public static class Step {
        public final long eta;
        public final long etl;
        public final int priority;

        /**
         * Any missing field reads as 0.
         */
        public Step(JSONObject stepJson) {
            eta = stepJson.optLong("eta");
            etl = stepJson.optLong("etl");
            priority = stepJson.optInt("priority");
        }
    }
}

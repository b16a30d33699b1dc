/*
 * Reads from JSON whether the user may pick an activity type for the next waypoint and, if so, the
 * allowed integer activity types. The JSON constructor loads the types only when the flag is true.
 * The flag getter reports true only when a non-empty type array was also loaded.
 */
package evlaria.models.configuration;

import androidx.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONObject;

public class ActivityConfig {
    private static final String PARAM_ALLOW_CHOOSE_ACTIVITY_TYPE_FOR_NEXT_WAYPOINT = "allow_choose_activity_type_for_next_waypoint";
    private static final String PARAM_USER_ACTIVITY_TYPES = "user_activity_types";
    public static final boolean DEFAULT_ALLOW_CHOOSE_ACTIVITY_TYPE_FOR_NEXT_WAYPOINT = false;

    public boolean allowChooseActivityTypeForNextWaypoint;
    public int [] userActivityTypes;

    public ActivityConfig(JSONObject jsonObject) {
        allowChooseActivityTypeForNextWaypoint = jsonObject.optBoolean(PARAM_ALLOW_CHOOSE_ACTIVITY_TYPE_FOR_NEXT_WAYPOINT, DEFAULT_ALLOW_CHOOSE_ACTIVITY_TYPE_FOR_NEXT_WAYPOINT);
        // When the flag is false, the types array is never read, so userActivityTypes stays null
        // even if the JSON contains it.
        if (allowChooseActivityTypeForNextWaypoint) {
            loadUserActivityTypes(jsonObject);
        }
    }

    public ActivityConfig () {
        allowChooseActivityTypeForNextWaypoint = DEFAULT_ALLOW_CHOOSE_ACTIVITY_TYPE_FOR_NEXT_WAYPOINT;
        userActivityTypes = null;
    }

    public boolean getAllowChooseActivityTypeForNextWaypoint() {
        // Combines the raw flag with the loaded list. For example, a flag of true with
        // "user_activity_types" absent leaves the array null, and the result is false. An empty
        // JSON array gives length 0 and also returns false.
        return allowChooseActivityTypeForNextWaypoint && userActivityTypes != null && userActivityTypes.length > 0;
    }

    @Nullable
    public int[] getUserActivityTypes() {
        return userActivityTypes;
    }

    /**
     * If the key is missing or is not an array, the method returns without touching the current
     * userActivityTypes. Entries that are not numbers are stored as 0 by optInt.
     */
    public final void loadUserActivityTypes(JSONObject jsonObject) {
        JSONArray array = jsonObject.optJSONArray(PARAM_USER_ACTIVITY_TYPES);
        if (array == null)
            return;
        userActivityTypes = new int [array.length()];
        for (int i=0;i<userActivityTypes.length;++i)
            userActivityTypes[i] = array.optInt(i);
    }
}

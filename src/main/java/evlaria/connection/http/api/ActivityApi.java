/*
 * Declares the endpoint path and the call that reports an activity-type change.
 */
package evlaria.connection.http.api;

import androidx.annotation.Nullable;

import org.json.JSONObject;

public interface ActivityApi {
    String UPDATE_ACTIVITY_API_PATH = "/user/update_activity";

    @Nullable
    JSONObject updateActivityChange(int activityType);
}

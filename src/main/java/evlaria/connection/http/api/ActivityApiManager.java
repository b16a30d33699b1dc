/*
 * Reports an activity-type change by posting it synchronously to the update-activity path and
 * returning the reply through the base class's shared response handling.
 */
package evlaria.connection.http.api;

import androidx.annotation.NonNull;

import com.google.gson.JsonObject;

import evlaria.ErrorCallback;
import evlaria.connection.http.base.HttpConnectionManager;
import evlaria.connection.http.models.WrappedResponse;
import evlaria.controllers.LastLocationProvider;
import evlaria.models.ResponseData;

import org.json.JSONObject;

public class ActivityApiManager extends BaseApiManager implements ActivityApi {

    public ActivityApiManager(@NonNull HttpConnectionManager connection,
                              LastLocationProvider locationProvider, @NonNull ErrorCallback errorCallback) {
        super(connection, locationProvider, errorCallback);
    }

    @Override
    public JSONObject updateActivityChange(int activityType) {
        JsonObject json = new JsonObject();
        json.addProperty("activity", String.valueOf(activityType));
        // The type is sent as a string, e.g. 3 becomes "activity":"3".
        WrappedResponse response = connection.sendAPIPostRequest(UPDATE_ACTIVITY_API_PATH, json, 0L);
        // No required key and no callback are given, so any successful content is returned, while
        // failures go to errorCallback and yield null.
        return handleGeneralResponse(new ResponseData(response, UPDATE_ACTIVITY_API_PATH, null), null);
    }

}

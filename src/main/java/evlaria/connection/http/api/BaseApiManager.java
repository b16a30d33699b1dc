/*
 * Holds the connection, location source and error callback shared by the API managers, and gives
 * them common helpers: reading success, result codes and messages out of reply JSON, stamping the
 * last known location into request bodies, and handleGeneralResponse, which turns a reply into
 * either returned content or routed errors. Subclasses build a body, send it through connection,
 * wrap the reply in ResponseData and pass it to handleGeneralResponse.
 */
package evlaria.connection.http.api;

import android.location.Location;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.JsonObject;

import evlaria.ErrorCallback;
import evlaria.connection.http.base.HttpConnectionManager;
import evlaria.connection.http.callbacks.ResponseCallback;
import evlaria.connection.http.models.WrappedResponse;
import evlaria.controllers.LastLocationProvider;
import evlaria.logging.BringgLog;
import evlaria.models.ResponseData;

import org.json.JSONObject;

/**
 * Base class for implementors of platform's api
 */
public abstract class BaseApiManager {

    @NonNull
    public final HttpConnectionManager connection;

    @NonNull
    public final LastLocationProvider lastLocationProvider;

    @NonNull
    public final ErrorCallback errorCallback;

    public BaseApiManager(@NonNull HttpConnectionManager connection, @NonNull LastLocationProvider lastLocationProvider,
                   @NonNull ErrorCallback errorCallback) {
        this.connection = connection;
        this.lastLocationProvider = lastLocationProvider;
        this.errorCallback = errorCallback;
    }

    /**
     * A success key decides first, then rc equal to 0, and a body with neither counts as success;
     * null content is a failure. E.g. {"rc":3} gives false, {} gives true.
     */
    public boolean isSuccessResponse(JSONObject content) {
        boolean result = false;

        if (content != null) {
            if (content.has("success")) {
                result = content.optBoolean("success");
            } else if (content.has("rc")) {
                result = (content.optInt("rc") == 0);
            } else {
                result = true;
            }
        }

        return result;
    }

    /**
     * Missing content or message yields an empty string rather than null.
     */
    public String getErrorMessage(JSONObject content) {
        String errorMessage = "";
        if(content != null) {
            errorMessage = content.optString("message", "");
        }
        return errorMessage;
    }

    /**
     * -1 stands for no rc, whether the content is null or lacks the key.
     */
    public int getResultCode(JSONObject content){
        int result = -1;
        if(content != null){
            result = content.optInt("rc", -1);
        }
        return result;
    }

    /**
     * 0 stands for no response at all.
     */
    public int getStatusCode(WrappedResponse response) {
        return response != null ? response.getStatusCode() : 0;
    }

    /**
     * Writes original_lat and original_lng only, without accuracy, and logs the location even when
     * it is null.
     */
    public void addOriginalLocation(@NonNull JsonObject json) {
        Location lastLocation = lastLocationProvider.getLastLocation();
        if (lastLocation != null) {
            json.addProperty("original_lat", lastLocation.getLatitude());
            json.addProperty("original_lng", lastLocation.getLongitude());
        }
        BringgLog.info("current location", "last location=" + lastLocation);
    }
    public void addCurrentLocation(@NonNull JsonObject json) {
        Location lastLocation = lastLocationProvider.getLastLocation();
        if (lastLocation != null) {
            json.addProperty("lat", lastLocation.getLatitude());
            json.addProperty("lng", lastLocation.getLongitude());
            // An accuracy the caller already set is kept rather than overwritten.
            if (!json.has("accuracy")) {
                json.addProperty("accuracy", lastLocation.getAccuracy());
            }
        }
        BringgLog.info("current location", "last location=" + lastLocation);
    }

    /**
     * Returns content only when the body signals success and holds keyInJson if one is given;
     * every other path returns null, and a null responseData does nothing.
     */
    @Nullable
    public JSONObject handleGeneralResponse(@Nullable ResponseData responseData, @Nullable ResponseCallback callback) {
        if (responseData != null) {
            WrappedResponse response = responseData.getResponse();
            String keyInJson = responseData.getKeyInJson();

            if (response != null) {
                JSONObject jsonContent = response.getJsonContent();
                boolean success = isSuccessResponse(jsonContent);

                if (success && (keyInJson == null || jsonContent.has(keyInJson))) {
                    if (callback != null) {
                        callback.onSuccess(jsonContent);
                    }
                    return jsonContent;
                } else if (response.throttled()) {
                    if (responseData.getResponse().getJsonContent() != null)
                        errorCallback.onApiError(responseData);

                    if (callback != null) {
                        callback.onError(getStatusCode(response), getResultCode(jsonContent), getErrorMessage(jsonContent));
                    }
                } else if (response.accessNotAllowed()) {
                    errorCallback.onAccessNotAllowed(responseData);
                } else {
                    errorCallback.onApiError(responseData);

                    if (callback != null) {
                        callback.onError(getStatusCode(response), getResultCode(jsonContent), getErrorMessage(jsonContent));
                    }
                }
            } else {
                // With no response the callback receives the fallback values 0, -1 and an empty
                // message, and errorCallback is not called.
                if (callback != null) {
                    callback.onError(getStatusCode(null), getResultCode(null), getErrorMessage(null));
                }
            }
        }

        return null;
    }

}
